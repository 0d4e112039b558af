/*
 * Renders a cancel button that clears the recharge flag and is disabled while the working flag is
 * set.
 */
package net.zalveno.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RechargeCancelContent(
  private val recharge: MutableState<Boolean>,
  private val working: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // With no keys, the remembered lambda keeps the first recharge state it captured across
    // recompositions.
    val onClick = remember { { setRecharge(recharge, false) } }
    TextButton(onClick, enabled = !isWorking(working)) {
      Text(L("取消"))
    }
  }
}
