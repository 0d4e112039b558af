/*
 * Renders a deposit order held in a JSONObject: a heading row with the amount and status always
 * shows, and the transfer details appear only while the status is pending. The copy buttons pass
 * the raw pay_amount or address string to onCopy, so what copying does is up to the caller. The
 * check button calls onCheck and is disabled while working is true. Fields are read from p on each
 * recomposition, so the card changes only when the caller supplies new data.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

/**
 * 充值订单卡:金额头行(金额 + 状态标签);待支付时另显示 USDT 数额、复制金额按钮、
 * QR、地址(12sp 等宽)、复制地址按钮、截止说明与检查按钮。
 */
@Composable
fun PaymentCardContent(p: JSONObject, onCopy: (String) -> Unit, onCheck: () -> Unit, working: Boolean) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // A missing or non-numeric amount reaches usd as NaN through optDouble.
            Text(L("{0} 充值", usd(p.optDouble("amount"))), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Pill(status(p.str("status")))
        }
        // Any other status value, finished or unknown, shows only the heading row.
        if (p.str("status") in listOf("waiting", "paying", "confirming")) {
            Eyebrow("USDT · ${p.str("network")}")
            Text(p.str("pay_amount") + " USDT", fontSize = 26.sp, fontWeight = FontWeight.Medium)
            TextButton(onClick = { onCopy(p.str("pay_amount")) }) { Text(L("复制金额"), color = Ink, fontSize = 12.sp) }
            PaymentQr(p.str("address"))
            Text(p.str("address"), fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 20.sp)
            OutlinedButton(onClick = { onCopy(p.str("address")) }, shape = RoundedCornerShape(12.dp)) { Text(L("复制地址"), color = Ink, fontSize = 12.sp) }
            // expires is taken as epoch seconds and shown in the device time zone. A missing key
            // gives 0 through optLong, which still formats as the epoch start rather than falling
            // back. Only an instant out of range throws, and runCatching then switches to the
            // fallback text.
            val expires = runCatching { Instant.ofEpochSecond(p.optLong("expires")).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm")) }
            Text(
                L("截止 {0} · 仅支持上述网络\n金额不足、错误网络或过期转账请联系客服。", expires.getOrDefault(L("见订单"))),
                color = Muted, fontSize = 11.sp, lineHeight = 19.sp,
            )
            // working disables only this button; both copy buttons stay active during a check.
            TextButton(onClick = onCheck, enabled = !working) { Text(L("我已转账，立即检查"), color = Ink, fontSize = 12.sp) }
        }
    }
}
