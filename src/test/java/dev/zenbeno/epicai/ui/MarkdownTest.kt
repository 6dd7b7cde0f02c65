package dev.zenbeno.epicai.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Replies' charts and math on the chat screen, and how TeX reads as text. */
@RunWith(RobolectricTestRunner::class)
class MarkdownTest : ChatScreenBase() {
    private fun webView(v: View = rule.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun vizDrawsInAWebViewOnlyWithInlineChartsOn() {
        Store.inlineViz = false
        StubServer.queueReplies("~~~")
        ask("Chart it")
        assertNull(webView())
        rule.onNodeWithText("code").assertExists()

        Store.inlineViz = true
        vm.newChat()
        StubServer.queueReplies("```")
        ask("Chart it again")
        val web = checkNotNull(webView()) { "no WebView" }
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.blockNetworkLoads)
    }

    @Test
    fun mathShowsAsReadableText() {
        StubServer.queueReplies("$$\\frac{1}{2} + \\alpha^2$$")
        ask("Some math")
        rule.onNodeWithText("½ + α²").assertExists()
        StubServer.queueReplies("The root is \\(\\sqrt{x^2+1}\\).")
        ask("More math")
        rule.onNodeWithText("The root is √(x²+1).").assertExists()
    }

    @Test
    fun latexToText() {
        assertEquals("(a+b)/2", Latex.toText("\\frac{a+b}{2}"))
        assertEquals("α ≤ β → ∞", Latex.toText("\\alpha \\leq \\beta \\to \\infty"))
        assertEquals("x₁ + x² + e^(iπ)", Latex.toText("x_1 + x^{2} + e^{i\\pi}"))
        assertEquals("∛8 = 2, ⁵√x", Latex.toText("\\sqrt[3]{8} = 2, \\sqrt[5]{x}"))
        assertEquals("f(x) = (½)", Latex.toText("f(x) = \\left(\\frac{1}{2}\\right)"))
        assertEquals("ℝ, a b, Δx", Latex.toText("\\mathbb{R}, \\text{a b}, \\Delta{x}"))
        assertEquals("a\nb", Latex.toText("a \\\\ b"))
    }
}
