/*
 * Runs the account page's two suspending actions and draws its balance block. checkPayment and
 * signOut both raise the shared working flag before their backend call and lower it in finally, so
 * it is cleared on success and failure alike. Each ends with a snackbar toast launched in the
 * given scope. checkPayment refreshes every account state through loadAccount, while signOut
 * resets them itself.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Asks the backend whether the transfer has arrived, then reloads the account so the payment's
 * status, the balance and the ledger show the answer.
 */
suspend fun checkPayment(
    api: Api,
    payment: JSONObject,
    working: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    user: MutableState<JSONObject?>,
    tab: MutableState<Int>,
    orders: MutableState<List<JSONObject>>,
    line: MutableState<JSONObject?>,
    wallet: MutableState<JSONObject?>,
    playEnabled: MutableState<Boolean>,
    messages: MutableState<List<JSONObject>>,
    snack: SnackbarHostState,
) {
    setWorking(working, true)
    try {
        // Sends only the payment's id. An answer without a "payment" object makes getJSONObject
        // throw, and that lands in the catch below like a network failure or an ApiError.
        val checked = api.call("payment/check", JSONObject().put("id", payment.str("id"))).getJSONObject("payment")
        // The reload runs only after the check has returned. The toast text comes from the checked
        // payment's status, not from the reloaded data.
        loadAccount(api, loading, error, user, tab, orders, line, wallet, playEnabled, messages)
        toast(scope, snack, status(checked.str("status")))
    } catch (e: Exception) {
        toast(scope, snack, e.message ?: L("请求异常"))
    } finally {
        setWorking(working, false)
    }
}

/**
 * Ends the session on the backend, then drops it and every account state here, even when the
 * backend can't be reached.
 */
suspend fun signOut(
    api: Api,
    working: MutableState<Boolean>,
    user: MutableState<JSONObject?>,
    wallet: MutableState<JSONObject?>,
    orders: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    line: MutableState<JSONObject?>,
    scope: CoroutineScope,
    snack: SnackbarHostState,
) {
    setWorking(working, true)
    try {
        // Any failure here is swallowed, so a user who can't reach the backend is still signed out
        // locally.
        api.call("logout", JSONObject())
    } catch (e: Exception) {
    } finally {
        // Removing the token means later Api calls go out without an Authorization header.
        api.clear(); user.value = null; wallet.value = null; orders.value = emptyList(); messages.value = emptyList(); line.value = null
        setWorking(working, false)
    }
    toast(scope, snack, L("已退出登录"))
}

/**
 * The wallet block on the account page: the balance, from the wallet once loaded, else the user.
 */
@Composable
fun BalanceBlockContent(wallet: MutableState<JSONObject?>, user: MutableState<JSONObject?>) {
    // The user's balance is used only while wallet.value is null. optDouble without a default
    // never returns null, so a loaded wallet always supplies the figure. With neither loaded, the
    // balance is 0.0.
    val balance = wallet.value?.optDouble("balance") ?: user.value?.optDouble("balance", 0.0) ?: 0.0
    Column(Modifier.padding(22.dp)) {
        Eyebrow("BALANCE")
        Text(usd(balance), Modifier.padding(top = 10.dp), color = Color.White, fontFamily = DisplayFont, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Text(L("余额用于购买指定业务的美国移动号码。"), color = Color.White.copy(alpha = .62f), fontSize = 12.sp)
    }
}
