/*
 * Refreshes the signed-in account and the data of the open tab. The suspend form sets loading and
 * clears the error, then refreshes the user and, by the tab number, fetches either the order list
 * or the wallet into the shared state holders. Any exception is passed to failed with all of those
 * holders, and the finally block clears loading on every path. The plain form only launches the
 * suspend form in the caller's scope.
 */
package net.zalveno.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun loadAccount(
    api: Api,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    user: MutableState<JSONObject?>,
    tab: MutableState<Int>,
    orders: MutableState<List<JSONObject>>,
    line: MutableState<JSONObject?>,
    wallet: MutableState<JSONObject?>,
    playEnabled: MutableState<Boolean>,
    messages: MutableState<List<JSONObject>>
) {
    setLoading(loading, true)
    setError(error, "")
    try {
        refreshUser(api, user)
        // Stopping here still runs the finally block, so loading is cleared even when no user
        // comes back.
        if (readUser(user) == null) return
        // tabs 1 and 2 show orders, tab 3 shows the wallet
        when (readTab(tab)) {
            1, 2 -> {
                val o = api.call("orders")
                val list = o.optJSONArray("items")?.objects() ?: emptyList()
                setOrders(orders, list)
                // Re-picks the open line from the fresh list by id, so it shows the updated
                // object; if an open line with id "7" is no longer in the list, line becomes null.
                line.value?.let { current -> setLine(line, readOrders(orders).firstOrNull { it.str("id") == current.str("id") }) }
            }
            3 -> {
                val o = api.call("wallet")
                setWallet(wallet, o)
                // Copies the wallet balance onto the user object; optDouble gives NaN if the key
                // is absent.
                readUser(user)?.put("balance", readWallet(wallet)!!.optDouble("balance"))
            }
            else -> Unit
        }
    } catch (e: Exception) {
        failed(api, user, orders, messages, wallet, line, error, e)
    } finally { setLoading(loading, false) }
}

/**
 * The form the screen calls: launches the load in the screen's scope and returns at once.
 */
fun loadAccount(
    scope: CoroutineScope,
    api: Api,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    user: MutableState<JSONObject?>,
    tab: MutableState<Int>,
    orders: MutableState<List<JSONObject>>,
    line: MutableState<JSONObject?>,
    wallet: MutableState<JSONObject?>,
    playEnabled: MutableState<Boolean>,
    messages: MutableState<List<JSONObject>>,
) {
    scope.launch { loadAccount(api, loading, error, user, tab, orders, line, wallet, playEnabled, messages) }
}
