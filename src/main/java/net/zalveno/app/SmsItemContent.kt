/*
 * Renders one SMS row in a lazy list. The index picks the message object, a framed Surface holds
 * it, and SmsDetail draws its content, built from that object with the clipboard, scope and
 * snackbar. The message list is passed whole at construction and only read.
 */
package net.zalveno.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Frames each JSON item in a white surface with the shared Shape and a one-dp Line border.
 */
internal class SmsItemContent(
    private val items: List<JSONObject>,
    private val clipboard: ClipboardManager,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws before anything is drawn.
        val item = items[index]
        Surface(
            shape = Shape,
            color = Color.White,
            border = BorderStroke(
                1.dp,
                Line
            )
        ) {
            // A new SmsDetail is built on each recomposition of the row, and its Content is drawn.
            SmsDetail(
                item,
                clipboard,
                coroutineScope,
                snackbarHostState
            ).Content()
        }
    }
}
