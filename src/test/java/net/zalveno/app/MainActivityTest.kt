/*
 * Renders the first screen under Robolectric, checks the header and language menu, and writes the
 * screen to target/screenshot.png once the catalogue has loaded.
 */
package net.zalveno.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class MainActivityTest {
    private val backend = Backend()
    private val compose = appRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    // Also the README's start command: the first screen, with the stand-in's catalogue, as a PNG.
    @Test
    fun startsWithHeaderAndLanguageMenu() {
        compose.onNodeWithText("ZalveNo SMS").assertExists()
        compose.onNodeWithText("🌐 zh-CN").assertExists()
        compose.awaitText("telegram")
        // The decor view is read and drawn on the UI thread. PNG is lossless, so the quality
        // argument of 100 has no effect.
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
