/*
 * Renders the Google Play recharge sheet: one button per fixed credit amount, each tied to a
 * product ID whose localized price is looked up in playPrices. A tap closes the sheet by clearing
 * playRecharge, then asks billing to launch that product for the signed-in user's id. When prices
 * arrive in playPrices, the buttons recompose and become enabled.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Draws the Google Play recharge options. `billing` may be null, in which case the buttons do
 * nothing.
 */
internal class GooglePlaySheetContent(
    private val billing: PlayBilling?,
    private val playPrices: MutableState<Map<String, String>>,
    private val playRecharge: MutableState<Boolean>,
    private val user: MutableState<JSONObject?>,
) {
    /**
     * Declared as a ColumnScope extension, so it must be invoked with a ColumnScope receiver, such
     * as inside a sheet's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                PageTitle("GOOGLE PLAY", L("充值到私人空间。"), L("余额用于购买指定业务的美国移动号码。"))
                // Product IDs follow the pattern `zalveno_credit_<amount>`, so each amount here
                // needs a matching key in `playPrices`.
                listOf(5, 10, 25, 50).forEach { amount ->
                    val productId = "zalveno_credit_$amount"
                    // playPrices.value is read during composition, so a new price map redraws
                    // these buttons. A product missing from the map gives null here.
                    val localizedPrice = playPrices.value[productId]
                    // A button stays disabled until its product has a non-blank localized price,
                    // so purchases can't start before prices load.
                    val productReady = !localizedPrice.isNullOrBlank()
                    // The sheet is closed before billing is asked to launch, so when billing is
                    // null a tap only closes it.
                    OutlinedButton(
                        onClick = {
                            playRecharge.value = false
                            billing?.launch(productId, str(user.value!!, "id"))
                        },
                        modifier = Modifier.fillMaxWidth().height(55.dp),
                        enabled = productReady,
                        shape = RoundedCornerShape(15.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The bonus uses integer division, so 25 shows "$25 + $2" and 5 shows
                            // "$5 + $0".
                            Text("$$amount + $${amount / 10}", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            // The weighted spacer pushes the price to the end of the row.
                            Spacer(Modifier.weight(1f))
                            // A null price shows the loading text and a blank one shows empty.
                            // Either way it is drawn in Muted while the button is disabled.
                            Text(
                                localizedPrice ?: L("加载中"),
                                fontWeight = FontWeight.Bold,
                                fontSize = 15.sp,
                                color = if (productReady) Mint else Muted,
                            )
                        }
                    }
                }
                Text(
                    L("付款由 Google Play 处理。付款完成后由服务器核验，重复恢复不会重复增加余额。"),
                    color = Muted,
                    fontSize = 11.sp,
                    lineHeight = 19.sp,
                )
            }
    }
}
