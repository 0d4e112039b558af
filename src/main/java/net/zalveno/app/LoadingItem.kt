/*
 * Lazy-list item content that passes Loading a single label, wrapped in L.
 */
package net.zalveno.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

val LoadingItem: @Composable LazyItemScope.() -> Unit = {
    Loading(L("正在读取私人空间"))
}
