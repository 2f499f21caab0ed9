/*
 * Starts MainActivity, lets the compose clock run, then walks the unmerged semantics tree to print
 * every text and editable value on screen and saves a PNG of the window. Both the text list and
 * the bitmap are taken after waitForIdle, so they come from the same settled screen.
 */
package br.com.pelbevel.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.test.core.view.captureToBitmapAsync
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric hosts MainActivity; this prints the text that the first
 * screen shows and writes it as target/first-screen.png. Its name keeps it out of the test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConsistenciaStart {
    private val composeRule = createMainActivityComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHostRule()).around(composeRule)

    @Test
    fun start() {
        // Moving the virtual clock on by 1.5 seconds lets timed startup work finish before the
        // tree is read, and waitForIdle then settles recomposition.
        composeRule.mainClock.advanceTimeBy(1_500)
        composeRule.waitForIdle()
        val texts = mutableListOf<String>()
        // Depth-first with the parent before its children, so texts print in tree order; editable
        // values are bracketed to tell them apart from labels.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        collect(composeRule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("First screen:")
        texts.forEach { println("  $it") }
        // The capture is asynchronous; get waits up to ten seconds and throws a TimeoutException
        // if no bitmap arrives.
        val bitmap = composeRule.activity.window.decorView.captureToBitmapAsync().get(10, TimeUnit.SECONDS)
        // The path is relative to the working directory of the run, and the target folder must
        // already exist or outputStream throws.
        val png = File("target/first-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
