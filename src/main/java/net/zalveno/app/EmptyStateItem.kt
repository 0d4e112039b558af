/*
 * Shows an empty-state prompt whose action sets the shared tab state to 0, switching the screen to
 * page index 0.
 */
package net.zalveno.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class EmptyStateItem(
    private val tab: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content() {
        Empty(
            L("第一条连接，\n从选择业务开始。"),
            L("获得号码后，可查看准确到期时间和私有短信。"),
            L("浏览业务 ↗")
        ) { tab.value = 0 }
    }
}
