/*
 * Renders a button that submits a payment order for the typed amount, tagged with the request id,
 * through the api's payment/create call. The click runs in a coroutine on the given scope. On
 * success it clears the recharge flag, reloads the account states and shows a notice. On any
 * exception it shows the error text instead.
 */
package net.zalveno.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class PaymentButtonContent(
  private val scope: CoroutineScope,
  private val api: Api,
  private val requestId: String,
  private val tabState: MutableState<Int>,
  private val workingState: MutableState<Boolean>,
  private val amountState: MutableState<String>,
  private val rechargeState: MutableState<Boolean>,
  private val loadingState: MutableState<Boolean>,
  private val errorState: MutableState<String>,
  private val userState: MutableState<JSONObject?>,
  private val ordersState: MutableState<List<JSONObject>>,
  private val lineState: MutableState<JSONObject?>,
  private val walletState: MutableState<JSONObject?>,
  private val playEnabledState: MutableState<Boolean>,
  private val messagesState: MutableState<List<JSONObject>>,
  private val snack: SnackbarHostState,
) {
  @Composable
  operator fun invoke() {
    // Only amounts from 5 to 500 can be submitted, and not while a request is running
    val paymentValid = !isWorking(workingState) && amountOf(amountState).toDoubleOrNull().let { v -> v != null && v in 5.0..500.0 }
    // The amount is read when the click runs, not when the lambda is built, so it does not need to
    // be a remember key.
    val onClick = remember(scope, api, requestId, tabState) { {
      scope.launch {
          setWorking(workingState, true)
          try {
            val payment = JSONObject()
                .put("amount", amountOf(amountState).toDouble())
                .put("request_id", requestId)
            api.call("payment/create", payment)
            // This is reached only when the call returned without throwing.
            setRecharge(rechargeState, false)
            loadAccount(scope, api, loadingState, errorState, userState, tabState, ordersState, lineState, walletState, playEnabledState, messagesState)
            toast(scope, snack, L("支付订单已生成"))
          } catch (e: Exception) {
            toast(scope, snack, e.message ?: L("生成失败"))
          } finally {
            // This runs on success and failure alike, so the working flag is reset either way.
            setWorking(workingState, false)
          }
        }
    } }
    TextButton({ onClick() }, enabled = paymentValid) {
      Text(if (isWorking(workingState)) L("正在生成…") else L("生成支付订单 ↗"))
    }
  }
}
