/*
 * Runs startup in two steps: it tries to refresh the signed-in user, then loads the catalog. The
 * shared state holders are handed to loadCatalog so it can fill products, the cache flag, the sync
 * time and the account lists.
 */
package net.zalveno.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun ZalvenoStartup(
    api: Api,
    user: MutableState<JSONObject?>,
    scope: CoroutineScope,
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    products: MutableState<List<Product>>,
    catalogFromCache: MutableState<Boolean>,
    lastSync: MutableState<String>,
    orders: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    fundsWallet: MutableState<JSONObject?>,
    lineConnection: MutableState<JSONObject?>,
) {
    // A failed user refresh must not block loading the catalog.
    try {
        refreshUser(api, user)
    } catch (e: Exception) {
    }
    // Called only after the refresh has finished or thrown, so user holds either the refreshed
    // value or whatever it held before.
    loadCatalog(
        scope = scope,
        api = api,
        context = context,
        loading = loading,
        error = error,
        products = products,
        catalogFromCache = catalogFromCache,
        lastSync = lastSync,
        user = user,
        orders = orders,
        messages = messages,
        fundsWallet = fundsWallet,
        lineConnection = lineConnection,
    )
}
