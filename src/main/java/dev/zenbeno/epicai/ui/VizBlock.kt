package dev.zenbeno.epicai.ui

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A chart or small page from a reply, drawn in a WebView: scripts on, background transparent, no
 * network. The page reports its height through [VizBridge]; it is loaded once the block is done.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun VizBlock(html: String, done: Boolean) {
    val cs = MaterialTheme.colorScheme
    var height by remember { mutableIntStateOf(200) }
    Box(Modifier.fillMaxWidth().height(height.dp).clip(RoundedCornerShape(14.dp)).background(cs.surfaceContainer)) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.blockNetworkLoads = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    // Links and redirects go nowhere: the page stays what the reply drew.
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
                    }
                    addJavascriptInterface(VizBridge { height = it }, "epic")
                }
            },
            update = { web ->
                // A page is loaded once per html; while the block is still arriving nothing loads.
                if (done && web.tag != html) {
                    web.tag = html
                    web.loadDataWithBaseURL(null, page(html, cs.onBackground), "text/html", "utf-8", null)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        if (!done) Text("Drawing…", Modifier.align(Alignment.Center), color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

private fun page(html: String, text: Color): String {
    val fg = String.format("#%06X", text.toArgb() and 0xFFFFFF)
    return "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
        "<style>html,body{margin:0;padding:8px;background:transparent;color:$fg;font-family:sans-serif}</style></head><body>" +
        html +
        "<script>(function(){function r(){epic.h(Math.ceil(document.documentElement.scrollHeight))}" +
        "if(window.ResizeObserver)new ResizeObserver(r).observe(document.body);window.addEventListener('load',r);r()})()</script>" +
        "</body></html>"
}
