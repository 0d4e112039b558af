/*
 * Packages copying an item's phone field as a () -> Unit that can be passed directly as onClick;
 * each invoke reads phone again and passes it to copy.
 */
package net.zalveno.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class PhoneCopyAction(
    private val item: JSONObject,
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        copy(clipboard, scope, snack, item.str("phone"))
    }
}
