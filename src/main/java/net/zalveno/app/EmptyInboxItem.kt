/*
 * Lazy-list item content that passes Empty a title and a two-line hint, each through L.
 */
package net.zalveno.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

val EmptyInboxItem: @Composable LazyItemScope.() -> Unit = {
    Empty(
        L("收件箱还很安静。"),
        L("请在所购业务中请求新的验证码，\n然后刷新查看。历史短信不会导入。")
    )
}
