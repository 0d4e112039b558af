/*
 * RowScope composable content: a single Text showing the copy-number label through L, at the
 * default size.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val CopyNumberTextButton: @Composable RowScope.() -> Unit = {
   Text(L("复制号码"))
}
