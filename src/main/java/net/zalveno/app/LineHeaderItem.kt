/*
 * Draws the header of the open line as a lazy-list item, reading the shared line state on each
 * recomposition and writing the line and messages states when the user goes back.
 */
package net.zalveno.app

// Header of the open line: back button, title, remaining time and a button copying the phone number.
class LineHeaderItem(private val line: androidx.compose.runtime.MutableState<org.json.JSONObject?>, private val messages: androidx.compose.runtime.MutableState<List<org.json.JSONObject>>, private val clipboard: androidx.compose.ui.platform.ClipboardManager, private val scope: kotlinx.coroutines.CoroutineScope, private val snack: androidx.compose.material3.SnackbarHostState) {
    @androidx.compose.runtime.Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        // Going back sets line to null and empties messages together, so no stale messages remain
        // once the next line opens.
        androidx.compose.material3.TextButton(onClick = {
            line.value = null
            messages.value = emptyList()
        }, content = { androidx.compose.material3.Text(L("← 返回")) })
        // Each line.value!! throws when line is null, so this item must only be composed while a
        // line is open.
        PageTitle("PRIVATE INBOX", ServiceName(str(line.value!!, "project_name")), str(line.value!!, "phone"))
        androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Pill(remaining(str(line.value!!, "expires_at")))
            // The weighted spacer takes all free width, pushing the copy button to the far end and
            // keeping the pill at the start.
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.weight(1f))
            androidx.compose.material3.TextButton(onClick = { copy(clipboard, scope, snack, str(line.value!!, "phone")) }, content = CopyNumberTextButton)
        }
    }
}
