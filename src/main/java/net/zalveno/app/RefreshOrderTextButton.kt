/*
 * RowScope composable content: a single Text showing the refresh-order label, passed through L.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val RefreshOrderTextButton: @Composable RowScope.() -> Unit = {
   Text(L("刷新订单 ↻"))
}
