/*
 * RowScope composable content: a single Text showing the copy-number label through L, with its
 * font size fixed at 12 sp.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val CopyNumberOutlinedButton: @Composable RowScope.() -> Unit = {
    Text(L("复制号码"), fontSize = 12.sp)
}
