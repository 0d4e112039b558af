package net.zalveno.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import net.zalveno.stubs.BackendStub
import org.junit.rules.ExternalResource

// Runs the backend stand-in from stubs/ where the api_base setting points, for one test.
class Backend : ExternalResource() {
    lateinit var stub: BackendStub

    override fun before() { stub = BackendStub.start(18080) }

    override fun after() = stub.stop()
}

// Lets the main looper run (the backend answers on other threads) until the text shows.
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) {
    repeat(150) {
        waitForIdle()
        if (onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()) return
        Thread.sleep(50)
    }
    throw AssertionError("\"$text\" never showed")
}
