/*
 * Renders one active line item from a JSON object as a card: a header row with the project brand,
 * service name and a remaining-time pill, then the phone number or a status fallback, and the
 * expiry. When a phone is present, two buttons hand the item to PhoneCopyAction and SmsLoadAction.
 * The caller's state holders are passed through to SmsLoadAction and are not read here.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Each MutableState parameter from lineState onward is only forwarded to SmsLoadAction, which can
 * update the caller's screen state.
 */
@Composable
fun ActiveLineContent(
    item: JSONObject,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    api: Api,
    snackbarHostState: SnackbarHostState,
    lineState: MutableState<JSONObject?>,
    messagesState: MutableState<List<JSONObject>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    userState: MutableState<JSONObject?>,
    ordersState: MutableState<List<JSONObject>>,
    walletState: MutableState<JSONObject?>
) {
    Column(Modifier.padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // optInt returns 0 when project_id is missing or not numeric, so Brand then receives
            // 0.
            Brand(item.optInt("project_id"))
            Spacer(Modifier.width(12.dp))
            Text(ServiceName(str(item, "project_name")), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Pill(remaining(str(item, "expires_at")))
        }
        // Falls back to the status text while no phone number is assigned
        val line = str(item, "phone").ifBlank { status(str(item, "status")) }
        Text(line, modifier = Modifier.padding(top = 18.dp, bottom = 8.dp), fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
        Text(L("到期 · {0}", expiry(str(item, "expires_at"))), color = Muted, fontSize = 12.sp)
        // Uses the same blank-phone test as the fallback above, so the buttons appear only when a
        // real number is shown.
        if (str(item, "phone").isNotBlank()) {
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // remember rebuilds this click handler only when clipboard, scope or item changes,
                // so recompositions with the same item reuse it.
                OutlinedButton(onClick = remember(clipboard, scope, item) { PhoneCopyAction(item, clipboard, scope, snackbarHostState) }, shape = RoundedCornerShape(12.dp)) { Text(L("复制手机号")) }
                Button(onClick = remember(scope, api, item) { SmsLoadAction(item, scope, lineState, messagesState, api, loadingState, errorState, userState, ordersState, walletState) }, shape = RoundedCornerShape(12.dp)) { Text(L("立即续期")) }
            }
        }
        // Exact, case-sensitive match on the status string; any other value shows no notice.
        if (str(item, "status") == "review") Text(L("结果核对期间请勿重复购买。"), modifier = Modifier.padding(top = 8.dp), color = Muted, fontSize = 12.sp)
    }
}
