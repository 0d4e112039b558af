/*
 * UI tests that run the whole app under Robolectric against a BackendStub that is started fresh
 * for each test. They cover registration, sign-in, buying a line, the lines and inbox tabs,
 * account links, deletion, session loss and system back. The Backend rule is chained outside the
 * compose rule, so the server is up before the activity starts its loading and stops only after
 * the activity is gone. Answers arrive on other threads, so the tests wait for screens with
 * awaitText. Opened links are read from the next started activity, and copied text from the system
 * clipboard.
 */
package net.zalveno.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.OffsetDateTime

private const val EMAIL = "ann@zalveno.test"

// Every text on screen (all windows).
private fun ComposeTestRule.texts(): List<String> = onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
    .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

// Buys the first card (telegram, $1.20) as the signed-in user and returns the new line's number.
private fun ComposeTestRule.buy(): String {
    // The first 购买 button belongs to the first card. The checks below also prove that confirm
    // stays disabled until the agreement line is clicked.
    awaitText("购买")
    onAllNodesWithText("购买").onFirst().performClick()
    awaitText("确认获取 · $1.20")
    onNodeWithText("确认获取 · $1.20").assertIsNotEnabled()
    onNodeWithText("我已了解：", substring = true).performClick()
    onNodeWithText("确认获取 · $1.20").assertIsEnabled().performClick()
    awaitText("复制手机号")
    // matches needs the whole text to fit, so only a text that is exactly +1 followed by ten
    // digits is taken, not a label that merely contains the number.
    return texts().first { it.matches(Regex("""\+1\d{10}""")) }
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val backend = Backend()
    private val compose = appRule()

    /**
     * The backend is the outer rule, so it starts before the activity launches and is stopped
     * after the activity closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Robolectric records started activities, and nextStartedActivity takes the oldest one off
     * that record, so successive calls read links in the order they were opened.
     */
    private fun opened() = shadowOf(compose.activity).nextStartedActivity?.data?.toString()

    /**
     * Back is sent through the activity's dispatcher on the UI thread, which is where the app's
     * BackHandler is registered.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun account() {
        compose.onNodeWithTag("tab3").performClick()
        compose.awaitText("账户。")
    }

    @Test
    fun registerNeedsTheAgreement() {
        compose.onNodeWithText("登录").performClick()
        compose.onNodeWithText("还没有账户？注册").performClick()
        compose.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput("new@zalveno.test")
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret123")
        // Both fields are filled, but register stays disabled until the agreement is checked. A
        // new account then shows $0.00 and holds zero on the backend.
        compose.onNodeWithText("创建账户").assertIsNotEnabled()
        // onNode needs exactly one match, so this also proves the agreement box is the only toggle
        // inside the dialog.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("创建账户").assertIsEnabled().performClick()
        compose.awaitText("$0.00")
        assertEquals(0.0, backend.stub.balance("new@zalveno.test"), 0.0)
    }

    @Test
    fun signInShowsTheServerErrorAndLinksToPasswordReset() {
        backend.stub.seedUser(EMAIL, "secret123", 10.0)
        compose.onNodeWithText("登录").performClick()
        compose.onNodeWithText("忘记密码").performClick()
        // The app passes the bare reset link, and the opened intent also carries the language
        // query.
        assertEquals("https://numbers.example/reset?lang=zh-CN", opened())
        compose.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput(EMAIL)
        val password = compose.onNode(hasSetTextAction() and hasText("密码"))
        password.performTextInput("wrong")
        // Matching inside the dialog skips the header's own 登录 text, which is on screen too.
        compose.onNode(hasText("登录") and hasAnyAncestor(isDialog())).performClick()
        compose.awaitText("Wrong email or password.")
        // After the error the dialog stays open with the email kept, so only the password is
        // replaced.
        compose.onNodeWithText("欢迎回来").assertExists()
        password.performTextClearance()
        password.performTextInput("secret123")
        compose.onNode(hasText("登录") and hasAnyAncestor(isDialog())).performClick()
        compose.awaitText("$10.00")
    }

    @Test
    fun buyingPaysFromTheBalanceAndShowsTheLine() {
        compose.signIn(backend.stub)
        val phone = compose.buy()
        // The balance was seeded at 10.00 and the card costs 1.20, so 8.80 is left on the backend.
        // The header shows $8.80 once the account reload arrives.
        assertEquals(8.8, backend.stub.balance(EMAIL), 1e-9)
        compose.onNodeWithText("我的号码。").assertExists()
        compose.onNodeWithText(phone).assertExists()
        compose.awaitText("$8.80")
    }

    @Test
    fun linesAndInboxListTheOrder() {
        compose.signIn(backend.stub)
        val phone = compose.buy()
        compose.onNodeWithText("复制手机号").performClick()
        assertEquals(phone, compose.activity.clip())
        compose.onNodeWithTag("tab2").performClick()
        compose.awaitText("私有收件箱。")
        compose.awaitText(phone)
        // Clicking 立即续期 on the new line's card opens that line's inbox, marked PRIVATE INBOX.
        compose.onNodeWithText("立即续期").performClick()
        compose.awaitText("PRIVATE INBOX")
        compose.onNodeWithText(phone).assertExists()
    }

    @Test
    fun aLineReadsExpiredOnlyOnceItsTimeIsPast() {
        // A remainder of 30 minutes still reads as about 1 hour rather than zero, and one minute
        // past the end reads as expired.
        assertEquals("剩余约 1 小时", remaining(OffsetDateTime.now().plusMinutes(30).toString()))
        assertEquals("已到期", remaining(OffsetDateTime.now().minusMinutes(1).toString()))
    }

    @Test
    fun guestsOnLinesAndInboxGetTheSignInPrompt() {
        // Without a session both tabs show a prompt instead of a list, and the prompt's button
        // opens the same sign-in dialog as the header.
        compose.onNodeWithTag("tab2").performClick()
        compose.awaitText("只属于你的消息。")
        compose.onNodeWithTag("tab1").performClick()
        compose.awaitText("你的号码，\n在这里集合。")
        compose.onNodeWithText("登录 / 注册 ↗").performClick()
        compose.awaitText("欢迎回来")
    }

    @Test
    fun aLineShowsItsSms() {
        compose.signIn(backend.stub)
        val phone = compose.buy()
        compose.onNodeWithText("立即续期").performClick()
        compose.awaitText("收件箱还很安静。")
        // The SMS is delivered after the inbox has loaded, so it appears only once the refresh
        // button is clicked.
        backend.stub.deliverSms(phone, "Telegram", "Your code 12345")
        compose.onNodeWithText("刷新短信 ↻").performClick()
        compose.awaitText("Your code 12345")
        compose.onNodeWithText("Telegram").assertExists()
        // The received time is shown as yyyy-MM-dd HH:mm:ss, possibly followed by more text.
        assertTrue(compose.texts().any { it.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d.*""")) })
        // Several 复制号码 nodes are on screen; onLast takes the last one in tree order.
        compose.onAllNodesWithText("复制号码").onLast().performClick()
        assertEquals(phone, compose.activity.clip())
        compose.onNodeWithText("复制内容 ↗").performClick()
        assertEquals("Your code 12345", compose.activity.clip())
        compose.onNodeWithText("← 返回").performClick()
        compose.awaitText("我的号码。")
        compose.onNodeWithText("PRIVATE INBOX").assertDoesNotExist()
    }

    @Test
    fun accountTabShowsWalletLinksAndSignsOut() {
        compose.signIn(backend.stub)
        compose.buy()
        account()
        compose.awaitText("RECENT ACTIVITY")
        compose.onAllNodesWithText("$8.80").assertCountEquals(2) // header and wallet block
        compose.onNodeWithText("购买号码").assertExists()
        // The purchase shows in recent activity as a negative amount, $-1.20.
        compose.onNodeWithText("$-1.20").assertExists()
        compose.onNodeWithText("联系客服").performClick()
        assertEquals("https://t.me/support_example", opened())
        // 打开 opens the matching page and closes the dialog, so the loop can click the next policy
        // name.
        for ((name, page) in listOf("使用条款" to "terms", "隐私政策" to "privacy")) {
            compose.onNodeWithText(name).performClick()
            compose.onNode(hasText(name) and hasAnyAncestor(isDialog())).assertExists()
            compose.onNodeWithText("打开").performClick()
            assertEquals("https://numbers.example/$page?lang=zh-CN", opened())
        }
        // Seeding the same user again sets the balance to 25.00 on the backend, and the screen
        // shows it only after 刷新账户. tap is used because a snackbar may be covering the button.
        backend.stub.seedUser(EMAIL, "secret123", 25.0)
        compose.onNodeWithText("刷新账户").tap()
        compose.awaitText("$25.00")
        compose.onNodeWithText("退出登录").tap()
        compose.awaitText("私人空间，\n从这里开始。")
        compose.onNodeWithText("登录").assertExists()
    }

    @Test
    fun accountDeletionNeedsThePassword() {
        compose.signIn(backend.stub)
        account()
        compose.onNodeWithText("删除账户与数据").performClick()
        val password = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        password.performTextInput("wrong")
        // A wrong password keeps the dialog open with the server's message and records no request.
        // The right password switches the title to 已提交删除申请, and the backend then holds the
        // request.
        compose.onNodeWithText("提交删除申请").performClick()
        compose.awaitText("Wrong password.")
        compose.onNodeWithText("删除账号").assertExists()
        assertFalse(backend.stub.deletionRequested(EMAIL))
        password.performTextClearance()
        password.performTextInput("secret123")
        compose.onNodeWithText("提交删除申请").performClick()
        compose.awaitText("已提交删除申请")
        assertTrue(backend.stub.deletionRequested(EMAIL))
    }

    @Test
    fun aLostSessionSignsOutOnRefresh() {
        compose.signIn(backend.stub)
        account()
        // After expireSessions the refresh's request is rejected, which signs the user out with
        // the expired-session message and brings back the guest header.
        backend.stub.expireSessions()
        compose.onNodeWithText("刷新账户").tap()
        compose.awaitText("登录已过期，请重新登录。")
        compose.onNodeWithText("私人空间，\n从这里开始。").assertExists()
        compose.onNodeWithText("登录").assertExists()
    }

    @Test
    fun systemBackClosesTheLineThenReturnsToTheCatalogue() {
        compose.signIn(backend.stub)
        compose.buy()
        compose.onNodeWithText("立即续期").performClick()
        compose.awaitText("PRIVATE INBOX")
        // The first back closes the open inbox and leaves tab 1 showing. The second returns to the
        // catalog, in the same order the BackHandler checks.
        back()
        compose.awaitText("我的号码。")
        compose.onNodeWithText("PRIVATE INBOX").assertDoesNotExist()
        back()
        compose.awaitText("CATALOG / 主页")
    }
}
