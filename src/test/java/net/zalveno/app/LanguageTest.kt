/*
 * Switches the interface language from the header menu and checks that the catalogue screen's
 * texts change. It also checks that the choice outlives an activity recreation, and how lookups
 * behave when a key has no translation. The After method sets the shared LocaleState back to
 * Chinese for the tests that follow.
 */
package net.zalveno.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    private val backend = Backend()
    private val compose = appRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    // LocaleState is a process-wide object: leave it as the other tests expect it, and let Compose
    // apply the write before the looper is reset (a dropped apply request stalls later tests).
    @After
    fun chinese() {
        LocaleState.language = "zh-CN"
        compose.waitForIdle()
    }

    @Test
    fun englishFromTheMenuTranslatesTheCatalogueAndSurvivesARestart() {
        compose.awaitText("telegram")
        compose.onNodeWithText("号码市场").assertExists()
        // The menu label is the globe followed by the current language tag, so it reads "🌐 en"
        // once English is picked.
        compose.onNodeWithText("🌐 zh-CN").performClick()
        compose.onNodeWithText("English").performClick()
        compose.awaitText("Number market")
        compose.onNodeWithText("Search services").assertExists()
        compose.onNodeWithText("号码市场").assertDoesNotExist()
        compose.onNodeWithText("🌐 en").assertExists()

        compose.activityRule.scenario.recreate()
        compose.awaitText("Number market")
        compose.onNodeWithText("🌐 en").assertExists()
        // The empty-result message is checked after recreation as well, so translated screen text
        // still comes out in English then, not only the header.
        compose.onNode(hasSetTextAction()).performTextReplacement("xyz")
        compose.onNodeWithText("Nothing found.").assertExists()
        // No translation: the key itself; arguments fill {0} either way.
        assertEquals("没有这个键", L("没有这个键"))
        assertEquals("About 3 hours left", LocaleState.text("剩余约 {0} 小时", 3))
        assertEquals("还剩 3 个", L("还剩 {0} 个", 3))
    }
}
