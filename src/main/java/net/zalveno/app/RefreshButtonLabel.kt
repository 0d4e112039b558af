/*
 * Picks the refresh button's text from the loading state, passing either label through L before
 * display.
 */
package net.zalveno.app

class RefreshButtonLabel(private val loading: androidx.compose.runtime.MutableState<Boolean>) {
    @androidx.compose.runtime.Composable
    operator fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
        androidx.compose.material3.Text(text = if (loading.value) L("正在读取…") else L("刷新短信 ↻"))
    }
}
