/*
 * Asks the server to verify a Google Play purchase, refreshes the user, reloads account data when
 * tab 3 is selected, and reports the outcome in a snackbar; the finally block removes the token
 * from verifying whether or not verification threw.
 */
package net.zalveno.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun verifyGooglePurchase(
    api: Api,
    purchase: Purchase,
    verifying: MutableSet<String>,
    user: MutableState<JSONObject?>,
    tab: MutableState<Int>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    orders: MutableState<List<JSONObject>>,
    line: MutableState<JSONObject?>,
    wallet: MutableState<JSONObject?>,
    playEnabled: MutableState<Boolean>,
    messages: MutableState<List<JSONObject>>,
    snack: SnackbarHostState,
) {
    try {
        // singleOrNull gives null when the purchase lists zero or several products, and orEmpty
        // then sends an empty product id instead of failing here.
        api.call("play/verify", JSONObject().put("product_id", purchase.products.singleOrNull().orEmpty()).put("purchase_token", purchase.purchaseToken))
        refreshUser(api, user)
        if (tab.value == 3) {
            loadAccount(scope, api, loading, error, user, tab, orders, line, wallet, playEnabled, messages)
        }
        toast(scope, snack, L("Google Play 付款已核验，余额已更新。"))
    } catch (e: Exception) {
        toast(
            scope,
            snack,
            e.message ?: L("付款核验待恢复，请稍后重试。"),
        )
    } finally {
        verifying.remove(purchase.purchaseToken)
    }
}
