/*
 * Exercises the wallet against BackendStub. A USDT top-up is credited only after the stub marks
 * the transfer paid. Google Play purchases are handed straight to the activity's billing listener
 * and checked by the stub's play/verify route. Balances read from the stub by email are compared
 * with the dollar amounts in the header and wallet, starting from $10.00.
 */
package net.zalveno.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * BackendStub.balance and lastPaymentId look the user up by this email after trimming and
 * lower-casing it. Both throw IllegalArgumentException when the user is unknown.
 */
private const val EMAIL = "ann@zalveno.test"

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    private val backend = Backend()
    private val compose = appRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun accountPage() {
        compose.signIn(backend.stub)
        compose.onNodeWithTag("tab3").performClick()
        // The assertion throws until the button is enabled, and runCatching turns that into a true
        // or false the wait can poll.
        compose.awaitThat("the wallet enables the top-up") { runCatching { compose.onNodeWithText("USDT 充值").assertIsEnabled() }.isSuccess }
    }

    @Test
    fun usdtTopUpIsCreditedOnceTheTransferArrives() {
        accountPage()
        compose.onNodeWithText("USDT 充值").performClick()
        compose.awaitText("充值")
        val amount = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        amount.assert(hasText("10"))
        val confirm = compose.onNodeWithText("生成支付订单 ↗")
        // Just outside the range the stub accepts, 5 to 500 USDT, which it would refuse with a
        // 400. The confirm button must already be disabled for both values.
        for (outOfRange in listOf("4", "501")) {
            amount.performTextReplacement(outOfRange)
            confirm.assertIsNotEnabled()
        }
        amount.performTextReplacement("10")
        confirm.performClick()
        // The stub formats pay_amount as cents / 100 with six decimals, so 1000 cents gives
        // "10.000000". The first copy button puts the same text on the clipboard.
        compose.awaitText("10.000000 USDT")
        compose.onNodeWithText("$10.00 充值").assertExists()
        compose.onNodeWithText("等待付款").assertExists()
        compose.onNodeWithText("复制金额").tap()
        assertEquals("10.000000", compose.activity.clip())
        compose.onNodeWithText("复制地址").tap()
        // The address is random on every run, so the test finds it through what the copy button
        // put on the clipboard.
        compose.onNodeWithText(compose.activity.clip()).assertExists()

        // Not paid yet: the check answers "waiting" (as a toast too) and credits nothing.
        compose.onNodeWithText("我已转账，立即检查").tap()
        compose.awaitThat("the check's toast") { count("等待付款") == 2 }
        assertEquals(10.0, backend.stub.balance(EMAIL), 0.0)
        compose.onAllNodesWithText("$10.00").assertCountEquals(2) // header and wallet

        // Only now does the stub's payment/check credit the payment. It sets the status to paid
        // and adds 1000 cents, taking 10.00 to 20.00. A payment that is already paid is not
        // credited again.
        backend.stub.markPaymentPaid(backend.stub.lastPaymentId(EMAIL))
        compose.onNodeWithText("我已转账，立即检查").tap()
        compose.awaitText("已到账")
        compose.awaitThat("the new balance in header and wallet") { count("$20.00") == 2 }
        assertEquals(20.0, backend.stub.balance(EMAIL), 0.0)
        // One ledger line, beside the button of the same name; a paid card has nothing left to check.
        compose.onAllNodesWithText("USDT 充值").assertCountEquals(2)
        compose.onAllNodesWithText("$10.00").assertCountEquals(1)
        compose.onNodeWithText("我已转账，立即检查").assertDoesNotExist()
    }

    private fun deliverPlayPurchase(token: String, times: Int = 1) {
        val purchase = Purchase(
            """{"orderId":"GPA.1","packageName":"net.zalveno.app","productId":"zalveno_credit_10","purchaseTime":1,""" +
                """"purchaseState":0,"purchaseToken":"$token","quantity":1,"acknowledged":false}""",
            "sig",
        )
        // These checks confirm that the billing library reads the hand-written JSON as intended:
        // purchaseState 0 becomes PURCHASED and productId becomes the single product.
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.purchaseState)
        assertEquals(listOf("zalveno_credit_10"), purchase.products)
        // Reaches the listener through MainActivity's private billing field by reflection, so no
        // Play connection is involved. Deliveries run on the UI thread.
        val billing = MainActivity::class.java.getDeclaredField("billing").apply { isAccessible = true }.get(compose.activity) as PlayBilling
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        compose.runOnUiThread { repeat(times) { billing.onPurchasesUpdated(ok, mutableListOf(purchase)) } }
    }

    @Test
    fun googlePlayPurchaseIsVerifiedAndCreditedOnce() {
        compose.signIn(backend.stub)
        // Marking the token paid makes play/verify accept it. The purchase is delivered twice, but
        // the stub credits a token once: 10 + 10 / 10 = 11 dollars, so $10.00 becomes $21.00.
        backend.stub.markPlayTokenPaid("tok-1", "zalveno_credit_10")
        deliverPlayPurchase("tok-1", times = 2)
        compose.awaitThat("the verification's toast") { count("Google Play 付款已核验，余额已更新。") == 1 }
        compose.awaitText("$21.00")
        assertEquals(21.0, backend.stub.balance(EMAIL), 0.0)
    }

    @Test
    fun unpaidGooglePlayTokenIsRefusedAndTheSheetWaitsForPrices() {
        accountPage()
        // tok-2 is never marked paid, so play/verify answers 402 with the message counted below,
        // and the balance stays at $10.00.
        deliverPlayPurchase("tok-2")
        compose.awaitThat("the server's refusal") { count("Google Play purchase not confirmed.") == 1 }
        assertEquals(10.0, backend.stub.balance(EMAIL), 0.0)
        compose.onAllNodesWithText("$10.00").assertCountEquals(2)

        compose.onNodeWithText("Google Play").performClick()
        compose.awaitText("充值到私人空间。")
        compose.onNodeWithText("$10 + $1").assertIsNotEnabled()
        compose.onAllNodesWithText("加载中").assertCountEquals(4)
    }
}
