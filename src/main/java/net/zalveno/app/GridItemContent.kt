/*
 * Renders one product card of a lazy grid by index and wires its favorite and buy actions to the
 * shared state holders it is given. The card reads and changes that state but does not own it.
 */
package net.zalveno.app

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class GridItemContent(
    private val items: List<Product>,
    private val context: Context,
    private val favorites: MutableState<Set<String>>,
    private val user: MutableState<JSONObject?>,
    private val auth: MutableState<Boolean>,
    private val selected: MutableState<Product?>,
    private val catalogCached: MutableState<Boolean>,
    private val working: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Favorites store ids as strings, so the product id is converted before the lookup.
        val favorite = favorites.value.contains(item.id.toString())
        // Keyed on item and context so that recomposition reuses the same action object instead of
        // building a new one.
        val onFavorite = remember(item, context) { ProductFavoriteAction(item, context, favorites) }
        val onBuy = remember(item) {
            ProductBuyAction(
                item,
                user,
                auth,
                selected
            )
        }
        Surface(shape = Shape, color = Color.White, border = BorderStroke(1.dp, Line)) {
            // The second argument is true only when neither catalogCached nor working is set.
            ProductCardContent(
                item,
                !catalogCached.value && !working.value,
                onBuy,
                onFavorite,
                favorite
            )
        }
    }
}
