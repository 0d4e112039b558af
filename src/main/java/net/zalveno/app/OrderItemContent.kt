/*
 * Renders one order row in a lazy list. The index picks a JSONObject from items, and a white
 * surface with the shared Shape and a one-dp Line border frames it. Inside, ActiveLineContent
 * draws the order using the clipboard, scope, api, snackbar and account states handed in at
 * construction. The order list builds a new instance for each row and passes its filtered order
 * list as items.
 */
package net.zalveno.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Same framing as SmsItemContent, but renders ActiveLineContent.
 */
internal class OrderItemContent(
    private val items: List<JSONObject>,
    private val clipboard: ClipboardManager,
    private val coroutineScope: CoroutineScope,
    private val api: Api,
    private val snackbarHostState: SnackbarHostState,
    private val line: MutableState<JSONObject?>,
    private val messages: MutableState<List<JSONObject>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val orders: MutableState<List<JSONObject>>,
    private val wallet: MutableState<JSONObject?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. The lazy list passes positions in the same list this
        // instance was given.
        val item = items[index]
        Surface(
            shape = Shape,
            color = Color.White,
            border = BorderStroke(
                1.dp,
                Line
            )
        ) {
            // Receives api and the shared states as they are; this class itself never reads or
            // writes any of them.
            ActiveLineContent(
                item,
                clipboard,
                coroutineScope,
                api,
                snackbarHostState,
                line,
                messages,
                loading,
                error,
                user,
                orders,
                wallet
            )
        }
    }
}
