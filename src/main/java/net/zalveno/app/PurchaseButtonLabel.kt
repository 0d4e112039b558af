/*
 * Shows a bold purchase-button label whose text depends on the shared working flag.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.PurchaseButtonLabel(product: Product, working: MutableState<Boolean>) {
  // Reading working.value here makes the label recompose whenever the flag flips.
  Text(
    if (working.value) L("正在分配，请稍候…") else L("确认获取 · {0}", usd(product.price)),
    fontWeight = FontWeight.Bold,
  )
}
