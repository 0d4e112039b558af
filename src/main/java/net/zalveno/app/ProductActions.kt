/*
 * Click handlers for a catalogue product card, written as function objects so each can be passed
 * wherever a () -> Unit is expected. Both only change shared states and the favourites preference;
 * nothing here calls the backend.
 */
package net.zalveno.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Toggles the product in the favourites, kept in the "catalog" preferences. A new set is written
 * each time, so the state change is seen and the stored set is never modified in place.
 */
class ProductFavoriteAction(
    private val item: Product,
    private val context: Context,
    private val favorites: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val key = item.id.toString()
        // Keys are the product id as text. For example, id 42 toggles "42" into and out of the
        // set.
        val next = if (key in favorites.value) favorites.value - key else favorites.value + key
        favorites.value = next
        context.getSharedPreferences("catalog", Context.MODE_PRIVATE).edit().putStringSet("favorites", next).apply()
    }
}

/**
 * A guest gets the sign-in dialog; a signed-in user the purchase sheet for this product.
 */
class ProductBuyAction(
    private val item: Product,
    private val user: MutableState<JSONObject?>,
    private val auth: MutableState<Boolean>,
    private val selected: MutableState<Product?>,
) : () -> Unit {
    override fun invoke() {
        if (user.value == null) auth.value = true else selected.value = item
    }
}
