/*
 * Builds the body lambda that the Scaffold calls with its inner padding, wiring many shared
 * MutableState holders into a header row, an optional error banner and an animated page area.
 * Every state is owned by the caller and only read or written here, or passed on unchanged to the
 * loaders and TabPagesContent. The retry button picks a loader from the current tab and line
 * values, so whichever loader runs writes its results back into the same states this layout reads.
 */
package net.zalveno.app

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope

/**
 * Contenu principal du Scaffold : en-tête, bandeau d'erreur avec relance, puis onglets animés.
 */
@Composable
internal fun ZalvenoScaffoldContent(
    tab: MutableState<Int>, products: MutableState<List<Product>>, user: MutableState<JSONObject?>,
    orders: MutableState<List<JSONObject>>, lastSync: MutableState<String>, catalogCached: MutableState<Boolean>,
    messages: MutableState<List<JSONObject>>, auth: MutableState<Boolean>, selected: MutableState<Product?>,
    query: MutableState<String>, onlyStock: MutableState<Boolean>, onlyFavorites: MutableState<Boolean>,
    favorites: MutableState<Set<String>>, priceSort: MutableState<Boolean>, working: MutableState<Boolean>,
    wallet: MutableState<JSONObject?>, line: MutableState<JSONObject?>, playEnabled: MutableState<Boolean>,
    playRecharge: MutableState<Boolean>, recharge: MutableState<Boolean>, policy: MutableState<String?>,
    deleteRequest: MutableState<Boolean>, loading: MutableState<Boolean>, error: MutableState<String>,
    billing: PlayBilling?, clipboard: ClipboardManager, snack: SnackbarHostState, scope: CoroutineScope,
    context: Context, api: Api,
): @Composable (PaddingValues) -> Unit {
    // The returned lambda reads the state values during composition, so any change a loader makes
    // to them recomposes this content.
    return { inset ->
        Column(Modifier.fillMaxSize().padding(inset).statusBarsPadding()) {
            // Barre haute : marque, sélecteur de langue, compte.
            Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.ic_launcher), "ZalveNo SMS", Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)))
                Text("ZalveNo SMS", Modifier.padding(start = 9.dp), fontWeight = FontWeight.Bold, fontFamily = DisplayFont, fontSize = 19.sp, letterSpacing = (-.5).sp)
                // The weighted spacer takes all free width, pushing the language menu and account
                // button to the row's end.
                Spacer(Modifier.weight(1f))
                LanguageMenu()
                // With no user object the button only raises the auth flag; with a user it
                // switches the tab value to 3.
                TextButton({ if (user.value == null) auth.value = true else tab.value = 3 }, contentPadding = PaddingValues(horizontal = 12.dp)) { ZalvenoSignInLabel(user) }
            }
            // The banner exists only while the error string is non-empty, so clearing it to an
            // empty string hides the banner.
            if (error.value.isNotEmpty()) Row(
                Modifier.fillMaxWidth().background(Color(0xFFFFF0E5)).padding(horizontal = 22.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted message fills the space left of the retry button, so a long message
                // wraps instead of pushing the button off the row.
                Text(L(error.value), Modifier.weight(1f), color = Color(0xFF8A3D17), fontSize = 12.sp)
                TextButton({
                    // Branch order matters: tab 0 always reloads the catalog even if a line is
                    // set; on any other tab a set line reloads SMS (tab 2 with a line calls
                    // loadSms), otherwise the account reload runs.
                    when {
                        tab.value == 0 -> loadCatalog(scope, api, context, loading, error, products, catalogCached, lastSync, user, orders, messages, wallet, line)
                        // The non-null assertion relies on the branch condition that just checked
                        // line.value.
                        line.value != null -> loadSms(scope, line, messages, api, loading, error, user, orders, wallet, line.value!!)
                        else -> loadAccount(scope, api, loading, error, user, tab, orders, line, wallet, playEnabled, messages)
                    }
                }) { Text(L("Retry")) }
            }
            // Keyed on tab.value; each child composes with its own `current`, so a page leaving
            // during the transition keeps showing its previous tab while the new one enters.
            AnimatedContent(tab.value, Modifier.weight(1f), label = "navigation") { current ->
                TabPagesContent(scope, api, context, clipboard, tab, products, query, onlyStock, onlyFavorites, favorites, priceSort,
                    loading, error, catalogCached, lastSync, user, orders, messages, wallet, line, auth, selected, working, snack,
                    playEnabled, billing, playRecharge, recharge, policy, deleteRequest)(this, current)
            }
        }
    }
}
