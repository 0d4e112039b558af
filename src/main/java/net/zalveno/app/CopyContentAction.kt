/*
 * Wraps one message JSON object as a no-argument function that passes its "content" string to
 * copy.
 */
package net.zalveno.app

class CopyContentAction(private val m: org.json.JSONObject, private val clipboard: androidx.compose.ui.platform.ClipboardManager, private val scope: kotlinx.coroutines.CoroutineScope, private val snack: androidx.compose.material3.SnackbarHostState) : () -> Unit {
    override fun invoke() {
        copy(clipboard, scope, snack, str(m, "content"))
    }
}
