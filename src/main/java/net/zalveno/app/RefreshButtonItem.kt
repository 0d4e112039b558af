/*
 * Shows a full-width button that reloads the open line's messages by handing loadSms every shared
 * state plus the current line.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.dp

class RefreshButtonItem(private val scope: kotlinx.coroutines.CoroutineScope, private val api: Api, private val loading: androidx.compose.runtime.MutableState<Boolean>, private val line: androidx.compose.runtime.MutableState<org.json.JSONObject?>, private val messages: androidx.compose.runtime.MutableState<List<org.json.JSONObject>>, private val error: androidx.compose.runtime.MutableState<String>, private val user: androidx.compose.runtime.MutableState<org.json.JSONObject?>, private val orders: androidx.compose.runtime.MutableState<List<org.json.JSONObject>>, private val wallet: androidx.compose.runtime.MutableState<org.json.JSONObject?>) {
    @androidx.compose.runtime.Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        // Disabled while loading is true, so repeated taps cannot start overlapping loads;
        // line.value!! throws if tapped with no open line.
        androidx.compose.material3.Button(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp), onClick = { loadSms(scope, line, messages, api, loading, error, user, orders, wallet, line.value!!) }, enabled = !loading.value, content = {
            RefreshButtonLabel(loading)(this)
        })
    }
}
