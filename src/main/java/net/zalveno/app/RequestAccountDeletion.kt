/*
 * Posts the typed password to account/deletion with working held true throughout; success clears
 * the password and sets sent, and failure shows the error in a snackbar.
 */
package net.zalveno.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun requestAccountDeletion(
    api: Api,
    working: MutableState<Boolean>,
    password: MutableState<String>,
    sent: MutableState<Boolean>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
) {
    working.value = true
    try {
        api.call("account/deletion", JSONObject().put("password", password.value))
        // The password is cleared only after the call returns, so a failed request keeps it in the
        // field.
        password.value = ""
        sent.value = true
    } catch (e: Exception) {
        toast(scope, snack, e.message ?: L("申请失败"))
    } finally {
        working.value = false
    }
}
