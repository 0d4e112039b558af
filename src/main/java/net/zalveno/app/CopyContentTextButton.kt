/*
 * RowScope composable content: a single Text showing the copy-content label, passed through L.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val CopyContentTextButton: @Composable RowScope.() -> Unit = {
   Text(L("复制内容 ↗"))
}
