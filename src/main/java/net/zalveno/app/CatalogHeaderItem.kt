/*
 * Draws the catalog grid's header row: a bold title, the size of the filtered product list, and a
 * refresh button at the far end. The class keeps no state of its own. The button passes the scope,
 * api, context and all ten state holders unchanged to loadCatalog, and its label is built from the
 * loading and catalogCached states.
 */
package net.zalveno.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the screen's shared states only so the button can hand them to loadCatalog; this
 * class creates none of them.
 */
class CatalogHeaderItem(
    private val filtered: List<Product>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val products: MutableState<List<Product>>,
    private val catalogCached: MutableState<Boolean>,
    private val lastSync: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val orders: MutableState<List<JSONObject>>,
    private val messages: MutableState<List<JSONObject>>,
    private val wallet: MutableState<JSONObject?>,
    private val line: MutableState<JSONObject?>,
) {
    /**
     * As an extension on LazyGridItemScope, Header can be called only where such a scope is the
     * receiver, such as inside an item block of a lazy grid.
     */
    @Composable
    fun LazyGridItemScope.Header() {
        Row(Modifier.padding(bottom = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(L("号码市场"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The leading space separates the count from the title, so 12 filtered products appear
            // as the title followed by " 12".
            Text(" ${filtered.size}", color = Muted, fontSize = 12.sp)
            // The weighted spacer takes up all the leftover width, which pushes the button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // Reloads the catalog together with the account data
            TextButton(onClick = { loadCatalog(scope, api, context, loading, error, products, catalogCached, lastSync, user, orders, messages, wallet, line) }) { LoadingLabel(loading, catalogCached).run { Label() } }
        }
    }
}
