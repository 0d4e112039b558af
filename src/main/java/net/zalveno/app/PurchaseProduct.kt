/*
 * Places an order for one product, then refreshes the account screens through loadAccount and
 * reports the result in a snackbar, keeping the shared working flag raised for the whole call.
 */
package net.zalveno.app

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun purchaseProduct(
  api: Api,
  product: Product,
  requestId: String,
  working: MutableState<Boolean>,
  selected: MutableState<Product?>,
  tab: MutableState<Int>,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  error: MutableState<String>,
  user: MutableState<JSONObject?>,
  orders: MutableState<List<JSONObject>>,
  line: MutableState<JSONObject?>,
  wallet: MutableState<JSONObject?>,
  playEnabled: MutableState<Boolean>,
  messages: MutableState<List<JSONObject>>,
  snack: SnackbarHostState
) {
  working.value = true
  try {
    val res = api.call("purchase", JSONObject().put("project_id", product.id).put("request_id", requestId).put("price", product.price).put("agreement", true))
    // A reply without an order object makes getJSONObject throw, landing in the catch before the
    // selection or tab change.
    val order = res.getJSONObject("order")
    selected.value = null
    tab.value = 1
    loadAccount(scope, api, loading, error, user, tab, orders, line, wallet, playEnabled, messages)
    toast(scope, snack, status(order.str("status")))
  } catch (e: Exception) {
    // A missing exception message falls back to a generic text, and the suffix asks the user to
    // check orders.
    toast(scope, snack, (e.message ?: L("请求异常")) + L("；请查看订单后再操作。"))
  } finally {
    working.value = false
  }
}
