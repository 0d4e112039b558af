/*
 * Drives the catalogue screen through Robolectric and Compose semantics: each test waits for the
 * loaded list, then works the search field, filter chips, sort chip and favourite buttons and
 * checks the visible text. The backend rule is chained outside the compose rule, so its setup runs
 * before the activity launches and its teardown after. The offline test stops BackendStub and
 * restarts it to move between live and cached data.
 */
package net.zalveno.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import net.zalveno.stubs.BackendStub
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val backend = Backend()
    private val compose = appRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * onNode needs exactly one match, so this relies on the search box being the only node on
     * screen that accepts text.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * Top edge in root coordinates, where a smaller value is higher on screen; the sort test
     * compares rows this way.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun startShowsHeaderSearchChipsCardsAndLastSync() {
        compose.awaitText("telegram")
        // These are exact-text matches, so " 10" needs its leading space. The same node reads " 1"
        // once a search or the favourites filter leaves a single service.
        listOf("号码市场", " 10", "库存 ↻", "搜索服务", "仅库存", "★ 仅自选", "默认排序", "有货 · 40", "$1.20")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onAllNodesWithText("购买").onFirst().assertIsEnabled()
        // The list composes only rows near the viewport, so the sync line must be scrolled into
        // existence before it can be found.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("上次同步", substring = true))
        val sync = compose.onNodeWithText("上次同步", substring = true).fetchSemanticsNode()
            .config.getOrNull(SemanticsProperties.Text)!!.joinToString()
        // The whole text must match, with a two-digit hour and minute such as "上次同步 · 09:05". The
        // actual text is the failure message.
        assertTrue(sync, Regex("上次同步 · \\d\\d:\\d\\d").matches(sync))
    }

    @Test
    fun offlineStartShowsCachedCatalogAndRetryReloads() {
        compose.awaitText("库存 ↻")
        // With the server stopped, recreating the activity makes it load again. It then shows
        // cached entries, disables buying and displays the connection error.
        backend.stub.stop()
        compose.activityRule.scenario.recreate()
        compose.awaitText("离线目录 · 刷新")
        compose.onNodeWithText("telegram").assertExists()
        compose.onAllNodesWithText("购买").onFirst().assertIsNotEnabled()
        compose.onNodeWithText("Connection refused", substring = true).assertExists()

        // A fresh BackendStub on the same port, with new in-memory state. Storing it in
        // backend.stub keeps later calls pointed at the running server.
        backend.stub = BackendStub.start(18080)
        compose.onNodeWithText("Retry").performClick()
        compose.awaitText("库存 ↻")
        compose.onNodeWithText("Retry").assertDoesNotExist()
        compose.onAllNodesWithText("购买").onFirst().assertIsEnabled()
    }

    @Test
    fun searchFiltersAndPriceSort() {
        compose.awaitText("telegram")
        // Matching ignores case, since "tiktok" finds "TikTok", and it matches parts of names,
        // since "whats" finds "WhatsApp".
        search("tiktok")
        compose.onNodeWithText("TikTok").assertExists()
        compose.onNodeWithText("telegram").assertDoesNotExist()
        compose.onNodeWithText(" 1").assertExists()
        search("whats")
        compose.onNodeWithText("WhatsApp").assertExists()
        search("xyz")
        compose.onNodeWithText("没有找到。").assertExists()

        // amazon has no stock: the stock filter hides it.
        search("amazon")
        compose.onNodeWithText("暂时无货").assertExists()
        compose.onNodeWithText("仅库存").performClick()
        compose.onNodeWithText("暂时无货").assertDoesNotExist()
        compose.onNodeWithText("没有找到。").assertExists()
        // Clicked again to turn the filter off, so the favourites check below is not narrowed by
        // stock.
        compose.onNodeWithText("仅库存").performClick()

        search("")
        compose.onNodeWithText("★ 仅自选").performClick()
        compose.onNodeWithText("暂无收藏。").assertExists()
        compose.onNodeWithText("★ 仅自选").performClick()

        // Cheapest first: discord $0.50, then TikTok $0.90 (by default they are 9th and 5th).
        compose.onNodeWithText("默认排序").performClick()
        compose.onNodeWithText("价格排序 ↑").assertExists()
        assertTrue(top("discord") < top("TikTok"))
    }

    @Test
    fun favouriteSurvivesRecreate() {
        compose.awaitText("telegram")
        // The content description switches from 收藏 to 取消收藏 once the service is a favourite. It
        // still reads that way after the activity is recreated.
        compose.onNodeWithContentDescription("收藏 telegram").performClick()
        compose.onNodeWithContentDescription("取消收藏 telegram").assertExists()

        compose.activityRule.scenario.recreate()
        compose.awaitText("telegram")
        compose.onNodeWithContentDescription("取消收藏 telegram").assertExists()
        compose.onNodeWithText("★ 仅自选").performClick()
        compose.onNodeWithText(" 1").assertExists()
        compose.onNodeWithText("telegram").assertExists()
        compose.onNodeWithText("WhatsApp").assertDoesNotExist()
    }
}
