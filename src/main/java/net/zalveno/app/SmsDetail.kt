/*
 * Renders one SMS message as a padded column: a sender heading, the body, the received time and
 * two copy buttons. Fields are read from the message JSONObject on each recomposition. Both
 * buttons share clipboard, scope and snack, so either copy goes through the same snackbar host.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class SmsDetail(
    private val message: JSONObject,
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState
) {
    @Composable
    fun Content() {
        Column(Modifier.padding(20.dp)) {
            Eyebrow(
                message.str("sender").ifBlank { L("短信") }
            )
            Text(
                message.str("content"),
                Modifier.padding(vertical = 14.dp),
                fontSize = 16.sp,
                lineHeight = 26.sp
            )
            Text(
                expiry(message.str("received_at")),
                color = Muted,
                fontSize = 11.sp
            )
            TextButton(
                onClick = { copy(clipboard, scope, snack, message.str("phone")) }
            ) {
                Text(L("复制号码"), fontWeight = FontWeight.Black)
            }
            TextButton(onClick = CopyContentAction(message, clipboard, scope, snack), content = CopyContentTextButton)
        }
    }
}
