/*
 * Shows a tappable row with a checkbox and agreement text, both bound to the caller's agreed
 * state. Both are disabled while working is true, so the choice cannot change during a request.
 */
package net.zalveno.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun ZalvenoAgreementRow(
    agreed: MutableState<Boolean>,
    working: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.clickable(enabled = !working.value) {
            agreed.value = !agreed.value
        }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = agreed.value,
            onCheckedChange = { agreed.value = it },
            enabled = !working.value,
        )
        Text(
            L("我已了解：成功分配后不退款，不保证第三方验证成功，当前不提供在线续费。"),
            fontSize = 12.sp,
            lineHeight = 20.sp,
            modifier = Modifier.weight(1f),
        )
    }
}
