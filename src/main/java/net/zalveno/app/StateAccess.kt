/*
 * Thin accessors, each reading or assigning one MutableState's value, so loaders and actions can
 * change the screen state without touching .value themselves. Every setter replaces the value
 * whole; none merges with the old value.
 */
package net.zalveno.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Reads and writes of the screen's shared states, as the loaders and actions call them.
fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setError(state: MutableState<String>, value: String) { state.value = value }
fun readUser(state: MutableState<JSONObject?>) = state.value
fun readTab(state: MutableState<Int>) = state.value
fun setOrders(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
fun readOrders(state: MutableState<List<JSONObject>>) = state.value
fun setLine(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
fun setWallet(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
fun readWallet(state: MutableState<JSONObject?>) = state.value
fun setProducts(state: MutableState<List<Product>>, value: List<Product>) { state.value = value }
fun readProducts(state: MutableState<List<Product>>) = state.value
fun setCatalogCached(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setLastSync(state: MutableState<String>, value: String) { state.value = value }
fun setMessages(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
fun isWorking(state: MutableState<Boolean>) = state.value
/**
 * Writes the busy flag that checkPayment and signOut raise around their backend calls.
 */
fun setWorking(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Returns the amount text exactly as held, with no parsing or trimming.
 */
fun amountOf(state: MutableState<String>) = state.value
fun setRecharge(state: MutableState<Boolean>, value: Boolean) { state.value = value }
