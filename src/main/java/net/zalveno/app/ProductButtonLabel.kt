/*
 * Picks the product button label from stock: available above zero gives the get-number text, and
 * zero or below gives the restock text.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ProductButtonLabel(p: Product) {
    Text(
        if (p.available > 0) L("获取号码 ↗") else L("等待补货"),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
