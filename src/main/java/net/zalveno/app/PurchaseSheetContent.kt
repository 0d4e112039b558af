/*
 * Renders the body of a purchase sheet for one product: brand and name, the price in dollars, a
 * note built through L, an agreement row and a full-width buy button. The agreement row and the
 * button both depend on agreedState and workingState, so a change to either recomposes the
 * button's enabled flag. A click launches purchaseProduct in the caller's coroutine scope and
 * passes it the same state holders the caller gave this class.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the caller's state holders rather than copies, so every write made here or in purchaseProduct
 * shows up directly in the caller's UI.
 */
internal class PurchaseSheetContent(
    private val product: Product,
    private val scope: CoroutineScope,
    private val api: Api,
    private val requestId: String,
    private val tabState: MutableState<Int>,
    private val agreedState: MutableState<Boolean>,
    private val workingState: MutableState<Boolean>,
    private val selectedState: MutableState<Product?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val userState: MutableState<JSONObject?>,
    private val ordersState: MutableState<List<JSONObject>>,
    private val lineState: MutableState<JSONObject?>,
    private val walletState: MutableState<JSONObject?>,
    private val playEnabledState: MutableState<Boolean>,
    private val messagesState: MutableState<List<JSONObject>>,
    private val snack: SnackbarHostState,
) {
    /**
     * This is a member extension and is not marked operator, so a caller needs this object in
     * scope (for example through with) and must call invoke() inside a ColumnScope, such as
     * another Column's content.
     */
    @Composable
    fun ColumnScope.invoke() {
        // The horizontal 24dp and bottom 28dp paddings stack. spacedBy puts 16dp between each pair
        // of the five children, but not before the first or after the last.
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Product title.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The brand mark is picked from product.id. The title and the note below both pass
                // product.name through ServiceName, so the two texts show the same service label.
                Brand(product.id); Spacer(Modifier.width(12.dp))
                Text(text = ServiceName(product.name), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            // Big price.
            Text(text = usd(product.price), fontSize = 38.sp, fontWeight = FontWeight.Medium)
            // Country + expiry note.
            Text(
                L("美国移动 SIM · 仅用于 {0}\n实际到期时间将在分配后显示。各号码租期不同，项目标称有效期不等于剩余天数。", ServiceName(product.name)),
                color = Muted, fontSize = 14.sp, lineHeight = 23.sp,
            )
            // Agreement row.
            Surface(shape = RoundedCornerShape(14.dp), color = Color.White) { ZalvenoAgreementRow(agreedState, workingState) }
            // Purchase button.
            val canBuy = agreedState.value && !workingState.value
            // The click lambda is rebuilt only when one of these keys changes. The other states
            // are read through .value when purchaseProduct runs, so it sees their current values. The
            // purchase runs in the caller's scope, so its lifetime follows that scope, not this
            // sheet.
            val purchase = remember(scope, api, product, requestId, tabState) {
                { scope.launch { purchaseProduct(api, product, requestId, workingState, selectedState, tabState, scope, loadingState, errorState, userState, ordersState, lineState, walletState, playEnabledState, messagesState, snack) }; Unit }
            }
            // canBuy reads agreedState.value and workingState.value during composition. So the
            // button stays disabled until agreedState is true, and again whenever workingState is
            // true, which blocks repeated taps while that flag stays set.
            Button(
                onClick = purchase,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = canBuy, shape = RoundedCornerShape(15.dp),
            ) { PurchaseButtonLabel(product, workingState) }
        }
    }

    /**
     * The holders arrive as parameters, and the parameter named product shadows the field, so here
     * it is the selection holder, not the Product. After a call the selection is null and the tab
     * index is 1.
     */
    private fun closeSheet(product: MutableState<Product?>, tab: MutableState<Int>) {
        product.value = null
        tab.value = 1
    }

}
