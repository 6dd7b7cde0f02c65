package dev.zenbeno.epicai

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's first start through the manifest's App and the real MainActivity: the consent dialog,
 * then the chat screen once it is agreed. start.sh runs this class to save the first screen to
 * target/screen.png and its texts to target/screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartScreenTest {
    /**
     * Started in the constructor, before the rule launches MainActivity, so epicai.server is set
     * when App starts.
     */
    init { StubServer.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            // what lies off the window (the closed drawer) is not on the screen
            val b = n.boundsInWindow
            if (b.right <= 0f || b.bottom <= 0f) return
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach(::walk)
        }
        // Read every root of the unmerged tree, so that dialog windows are included and each text
        // node counts by itself; false means no root is required.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    /** The activity's window with any dialog drawn centred over it, as the phone shows them. */
    private fun screen(): Bitmap = rule.runOnUiThread {
        val root = rule.activity.window.decorView
        // The bitmap is sized to the decor view, so the view must already be laid out.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            canvas.drawARGB(80, 0, 0, 0)
            canvas.save()
            // Centre the dialog: for example, an 800 px window and a 600 px dialog give an offset
            // of 100.
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        bmp
    }

    @Test
    fun firstStartAsksConsentThenShowsTheChat() {
        rule.waitForIdle()
        // Nothing has agreed yet in this class, so the first start must ask.
        assertTrue(Consent.needed)
        rule.onNodeWithText("Agree and continue").assertExists()
        val first = texts()
        // The files are written only when start.screen is set; a normal run just checks.
        if (System.getProperty("start.screen") != null) {
            val dir = File(System.getProperty("basedir") ?: ".", "target").apply { mkdirs() }
            File(dir, "screen.png").outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(dir, "screen.txt").writeText(first.joinToString("\n") + "\n")
        }
        rule.onNodeWithText("Agree and continue").performClick()
        rule.waitForIdle()
        assertFalse(Consent.needed)
        rule.onNodeWithText("Agree and continue").assertDoesNotExist()
        rule.onNodeWithText("Ask epic AI").assertIsDisplayed()
    }
}
