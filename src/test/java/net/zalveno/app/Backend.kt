/*
 * Shared test helpers. A JUnit rule runs a BackendStub on port 18080 for each test, and a compose
 * rule launches MainActivity with its effects on the main thread. The waits pump Robolectric's
 * paused main looper until the screen shows what is expected. signIn chains these to log in
 * through the app's own dialog.
 */
package net.zalveno.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import net.zalveno.stubs.BackendStub
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

// MainActivity, its effects run on the main thread as on a device (the test's own dispatcher would
// resume the backend's answers on other threads).
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

// Runs the backend stand-in from stubs/ where the api_base setting points, for one test.
class Backend : ExternalResource() {
    // Set in before; reading it before the rule has run throws.
    lateinit var stub: BackendStub

    // A new stub is started for every test on the fixed port 18080. after stops it, and
    // BackendTest also stops it early to make the server unreachable.
    override fun before() { stub = BackendStub.start(18080) }

    override fun after() = stub.stop()
}

// Lets the main looper run (the backend answers on other threads) until the condition holds, long
// enough for queued snackbars (4 s each) to take their turn.
fun ComposeTestRule.awaitThat(what: String, condition: () -> Boolean) {
    // 400 rounds advance the main looper by 50 ms each, up to 20 s of looper time plus 4 s of real
    // sleep. That is room for five queued 4 s snackbars before the AssertionError.
    repeat(400) {
        waitForIdle()
        if (condition()) return
        // The real sleep gives the backend's threads time to post their answers before the looper
        // advances.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    throw AssertionError("never: $what")
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    awaitThat("\"$text\" shows") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

// Snackbars near the bottom take touches, so this runs the node's own click action.
fun SemanticsNodeInteraction.tap() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

/**
 * Reads the first item of the primary clip; the !! throws if nothing has been copied.
 */
fun Activity.clip() = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

// Signs in through the header's dialog as a user the stand-in holds with this balance.
fun ComposeTestRule.signIn(stub: BackendStub, email: String = "ann@zalveno.test", balance: Double = 10.0) {
    // The password is always secret123. The wait is for the balance as usd formats it, so a
    // balance of 10.0 waits for "$10.00".
    stub.seedUser(email, "secret123", balance)
    onNodeWithText("登录").performClick()
    onNode(hasSetTextAction() and hasText("邮箱")).performTextInput(email)
    onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret123")
    onNode(hasText("登录") and hasAnyAncestor(isDialog())).performClick()
    awaitText(usd(balance))
}
