/*
 * Captures one line item and all the shared screen state so that a tap can call loadSms for that
 * item, as a () -> Unit usable as onClick. Every state holder is forwarded unchanged, and item is
 * passed last in the argument list.
 */
package net.zalveno.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SmsLoadAction(
    private val item: JSONObject,
    private val scope: CoroutineScope,
    private val line: MutableState<JSONObject?>,
    private val messages: MutableState<List<JSONObject>>,
    private val api: Api,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val orders: MutableState<List<JSONObject>>,
    private val wallet: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        loadSms(
            scope, line, messages, api, loading, error,
            user, orders, wallet, item
        )
    }
}
