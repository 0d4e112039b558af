/*
 * Sends email, password and the agreement flag to the api as a register or login call. On success
 * it stores the returned user, hides the auth view and shows a welcome toast. Any failure is
 * reported as a toast instead.
 */
package net.zalveno.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun ZalvenoLogin(
    api: Api,
    register: Boolean,
    email: String,
    password: String,
    agreed: Boolean,
    working: MutableState<Boolean>,
    user: MutableState<JSONObject?>,
    authVisible: MutableState<Boolean>,
    tabIndex: MutableState<Int>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    orders: MutableState<List<JSONObject>>,
    lineConnection: MutableState<JSONObject?>,
    fundsWallet: MutableState<JSONObject?>,
    playEnabled: MutableState<Boolean>,
    messages: MutableState<List<JSONObject>>,
    snackbarHost: SnackbarHostState,
) {
    // Set before the request and cleared in finally, so the form stays disabled for the whole
    // call.
    working.value = true
    try {
        val response = api.call(
            if (register) "register" else "login",
            JSONObject().put("email", email).put("password", password).put("agreement", agreed),
        )
        // getJSONObject throws if the response lacks a user object, which goes to the catch and
        // shows the error toast.
        user.value = response.getJSONObject("user")
        authVisible.value = false
        // Account data is reloaded here only when a tab other than index 0 is open.
        if (tabIndex.value != 0) loadAccount(scope, api, loading, error, user, tabIndex, orders, lineConnection, fundsWallet, playEnabled, messages)
        toast(scope, snackbarHost, L("欢迎回到私人空间"))
    } catch (e: Exception) {
        // Shows a fixed fallback message when the exception carries none.
        toast(scope, snackbarHost, e.message ?: L("登录失败"))
    } finally {
        working.value = false
    }
}
