/*
 * Fetches the product catalog, keeps a copy on the device, and falls back to that copy when the
 * fetch fails. The suspend form sets loading and clears the error. On success it publishes the
 * products, marks them as live, stores the raw response under the "catalog" preferences, and
 * records the sync time. On failure it calls failed with the shared state and may restore the
 * cached products; loading is cleared in finally. The plain form launches this in the given scope.
 */
package net.zalveno.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun loadCatalog(
    api: Api,
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    productsState: MutableState<List<Product>>,
    catalogCached: MutableState<Boolean>,
    lastSync: MutableState<String>,
    user: MutableState<JSONObject?>,
    orders: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    wallet: MutableState<JSONObject?>,
    line: MutableState<JSONObject?>
) {
    setLoading(loading, true)
    setError(error, "")
    try {
        val obj = api.call("catalog")
        setProducts(productsState, obj.products())
        setCatalogCached(catalogCached, false)
        // Stores the whole response text so a later failed load can rebuild the list; apply writes
        // it in the background.
        context.getSharedPreferences("catalog", Context.MODE_PRIVATE).edit().putString("cache", obj.toString()).apply()
        // Local wall-clock time in 24-hour form, such as 14:05.
        setLastSync(lastSync, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")))
    } catch (e: Exception) {
        // An exception thrown while parsing the products or writing the cache also ends up here,
        // not only a failed call.
        failed(api, user, orders, messages, wallet, line, error, e)
        // The cache is used only when nothing is shown yet, so a failed refresh leaves an already
        // loaded list in place.
        if (readProducts(productsState).isEmpty()) {
            val raw = context.getSharedPreferences("catalog", Context.MODE_PRIVATE).getString("cache", null)
            if (raw != null) {
                // A cache that cannot be parsed gives an empty list, and the flag below is still
                // set to true.
                setProducts(productsState, runCatching { JSONObject(raw).products() }.getOrDefault(emptyList()))
                setCatalogCached(catalogCached, true)
            }
        }
    } finally { setLoading(loading, false) }
}

/**
 * The form the screen calls: launches the load in the screen's scope and returns at once.
 */
fun loadCatalog(
    scope: CoroutineScope,
    api: Api,
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    products: MutableState<List<Product>>,
    catalogFromCache: MutableState<Boolean>,
    lastSync: MutableState<String>,
    user: MutableState<JSONObject?>,
    orders: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    fundsWallet: MutableState<JSONObject?>,
    lineConnection: MutableState<JSONObject?>,
) {
    scope.launch { loadCatalog(api, context, loading, error, products, catalogFromCache, lastSync, user, orders, messages, fundsWallet, lineConnection) }
}
