/*
 * Loads the SMS messages received for one order's line. The plain form first makes the order the
 * open line and empties the message list, then launches the suspend form. That form sets loading,
 * asks the server for messages filtered by the order id, and publishes the items, or an empty list
 * if there are none. Errors go to failed with the shared state, and loading is cleared in finally.
 */
package net.zalveno.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun loadSms(
    api: Api,
    order: JSONObject,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    messages: MutableState<List<JSONObject>>,
    user: MutableState<JSONObject?>,
    orders: MutableState<List<JSONObject>>,
    wallet: MutableState<JSONObject?>,
    line: MutableState<JSONObject?>
) {
    setLoading(loading, true); setError(error, "")
    try {
        // The id is URL-encoded so characters such as a space or "&" cannot break the query; "a b"
        // becomes "a%20b".
        val o = api.call("sms?order=" + Uri.encode(order.str("id")))
        setMessages(messages, o.optJSONArray("items")?.objects() ?: emptyList())
    } catch (e: Exception) {
        failed(api, user, orders, messages, wallet, line, error, e)
    } finally { setLoading(loading, false) }
}

/**
 * Opens the line (its old messages cleared, so another line's SMS never shows) and launches the
 * load of its messages in the screen's scope.
 */
fun loadSms(
    scope: CoroutineScope,
    line: MutableState<JSONObject?>,
    messages: MutableState<List<JSONObject>>,
    api: Api,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    user: MutableState<JSONObject?>,
    orders: MutableState<List<JSONObject>>,
    wallet: MutableState<JSONObject?>,
    order: JSONObject,
) {
    line.value = order
    messages.value = emptyList()
    scope.launch { loadSms(api, order, loading, error, messages, user, orders, wallet, line) }
}
