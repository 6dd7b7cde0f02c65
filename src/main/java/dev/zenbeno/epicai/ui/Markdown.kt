package dev.zenbeno.epicai.ui

import android.util.LruCache
import android.widget.Toast
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zenbeno.epicai.Consent
import dev.zenbeno.epicai.Store
import kotlin.math.max

private val headRx = Regex("")
private val ruleRx = Regex("")
private val itemRx = Regex("")
private val taskRx = Regex("")
private val sepRx = Regex("")
private val imageRx = Regex("")
private val pipeRx = Regex("(?<!\\\\)\\|")

private val emoji = mapOf(
    "smile" to "", "laugh" to "", "wink" to "", "heart" to "", "fire" to "",
    "thumbsup" to "", "thumbsdown" to "", "clap" to "", "wave" to "",
    "thinking" to "", "eyes" to "", "tada" to "", "rocket" to "", "check" to "",
    "" to "", "star" to "", "warning" to "", "100" to "",
)

private val parseCache = LruCache<String, List<Block>>(24)
private val inlineCache = LruCache<String, AnnotatedString>(500)
private val halfMarker = Regex("")

private fun splitRow(line: String): List<String> {
    var s = line.trim()
    if (s.startsWith("|")) s = s.drop(1)
    if (s.endsWith("|") && !s.endsWith("\\|"))
        s = s.dropLast(1)
    return s.split(pipeRx).map { it.trim().replace("\\|", "|") }
}

private fun parse(src: String): List<Block> {
    val out = mutableListOf<Block>()
    val lines = src.replace("\r", "").split(*charArrayOf())
    val buf = StringBuilder()
    val listStack = mutableListOf<Int>()
    fun flush() {
        if (buf.isNotBlank()) out.add(Block.Para(buf.toString().trim()))
        buf.clear()
    }
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val t = line.trim()
        when {
            t.startsWith("```") || t.startsWith("~~~") -> {
                flush(); listStack.clear(); val fence = t.take(3)
                val lang = t.drop(3).trim().substringBefore(' ')
                val body = StringBuilder()
                i++
                while (i < lines.size && !lines[i].trim().startsWith(fence)) { body.append(lines[i]).append('\n'); i++ }
                val closed = i < lines.size
                if (lang.equals("", true) && Store.inlineViz && (!closed || Regex("").containsMatchIn(body))) {
                    out.add(Block.Viz(body.toString().trimEnd(*charArrayOf()), closed))
                } else {
                    out.add(Block.Code(lang, body.toString().trimEnd(*charArrayOf())))
                }
                i++
            }
            t.startsWith("\$\$") || t.startsWith("\\[") -> {
                flush(); listStack.clear(); val end = if (t.take(2) == "\$\$") "\$\$" else "\\]"
                val rest = t.drop(2)
                val body = StringBuilder()
                if (rest.contains(end)) {
                    body.append(rest.substringBefore(end))
                    i++
                } else {
                    body.append(rest).append('\n'); i++
                    while (i < lines.size && !lines[i].contains(end)) { body.append(lines[i]).append('\n'); i++ }
                    if (i < lines.size) { body.append(lines[i].substringBefore(end)); i++ }
                }
                out.add(Block.Math(body.toString().trim()))
            }
            t.isEmpty() -> { flush(); listStack.clear(); i++ }
            headRx.matches(t) -> { flush(); listStack.clear(); val m = headRx.find(t)!!; out.add(Block.Head(m.groupValues[1].length, m.groupValues[2])); i++ }
            ruleRx.matches(t) -> { flush(); listStack.clear(); out.add(Block.Rule); i++ }
            imageRx.matches(t) -> { flush(); val m = imageRx.find(t)!!; out.add(Block.Image(m.groupValues[1], m.groupValues[2])); i++ }
            t.startsWith(">") -> {
                flush(); listStack.clear(); val body = StringBuilder()
                while (i < lines.size && lines[i].trim().startsWith(">")) { body.append(lines[i].trim().trimStart(*charArrayOf()).removePrefix(" ")).append('\n'); i++ }
                out.add(Block.Quote(body.toString().trim()))
            }
            itemRx.matches(line) -> {
                flush()
                val m = itemRx.find(line)!!
                val indent = m.groupValues[1].replace("\t", "    ").length
                while (listStack.isNotEmpty() && indent < listStack.last()) listStack.removeAt(listStack.size - 1)
                if (listStack.isEmpty() || indent > listStack.last()) listStack.add(indent)
                val level = listStack.size - 1
                val number = m.groupValues[2][0].isDigit()
                var marker = if (number) m.groupValues[2] else when (level) { 0 -> "" ; 1 -> "" ; else -> "" }
                var body = m.groupValues[3]
                val task = taskRx.find(body)
                if (task != null) { marker = if (task.groupValues[1] == " ") "" else ""; body = task.groupValues[2] }
                out.add(Block.Item(marker, body, level))
                i++
            }
            line.contains('|') && i + 1 < lines.size && sepRx.matches(lines[i + 1].trim()) && lines[i + 1].contains('-') -> {
                flush(); listStack.clear()
                val header = splitRow(line)
                val aligns = splitRow(lines[i + 1]).map {
                    when { it.startsWith(":") && it.endsWith(":") -> TextAlign.Center; it.endsWith(":") -> TextAlign.End; else -> TextAlign.Start }
                }
                val rows = mutableListOf(header)
                i += 2
                while (i < lines.size && lines[i].isNotBlank() && lines[i].contains('|')) { rows.add(splitRow(lines[i])); i++ }
                out.add(Block.Table(rows, aligns))
            }
            line.startsWith("  ") && out.lastOrNull() is Block.Item && buf.isEmpty() -> {
                val last = out.last() as Block.Item; last.more = last.more + "\n" + t; i++
            }
            else -> { listStack.clear(); buf.append(t).append('\n'); i++ }
        }
    }
    flush()
    return out
}

private fun inlineMathEnd(s: String, i: Int): Pair<String, Int>? {
    if (s.startsWith("\$\$", i)) {
        val end = s.indexOf("\$\$", i + 2)
        return if (end > i + 2) s.substring(i + 2, end) to end + 2 else null
    }
    if (i + 1 >= s.length || s[i + 1].isWhitespace()) return null
    for (k in i + 1 until minOf(s.length, i + 400)) {
        if (s[k] == '$' && s[k - 1] != '\\' && k > i + 1 && !s[k - 1].isWhitespace() && (k + 1 >= s.length || !s[k + 1].isDigit())) {
            return s.substring(i + 1, k) to k + 1
        }
        // a blank line ends the search
        if (s[k] == '\n' && k + 1 < s.length && s[k + 1] == '\n') return null
    }
    return null
}

private fun safeUrl(u: String): Boolean =
    u.startsWith("http://") || u.startsWith("https://") ||
    u.startsWith("mailto:") || u.startsWith("")

private fun isWordChar(c: Char): Boolean = c.isLetterOrDigit()

private fun appendInline(b: AnnotatedString.Builder, s: String, linkColor: Color, codeBg: Color, depth: Int = 0) {
    var i = 0
    while (i < s.length) {
        val c = s[i]
        if (c == '\\' && i + 1 < s.length) {
            val next = s[i + 1]
            if (next == '(') {
                val end = s.indexOf("\\)", i + 2)
                if (end > 0) { appendMath(b, s.substring(i + 2, end)); i = end + 2; continue }
            }
            if (next == '[') {
                val end = s.indexOf("\\]", i + 2)
                if (end > 0) { appendMath(b, s.substring(i + 2, end)); i = end + 2; continue }
            }
            if ("".contains(next)) { b.append(next); i += 2; continue }
        }
        if (c == '$') {
            val math = inlineMathEnd(s, i)
            if (math != null) { appendMath(b, math.first); i = math.second; continue }
        }
        if (c == '`') {
            var run = 0
            while (i + run < s.length && s[i + run] == '`') run++
            val fence = "`".repeat(run)
            val close = s.indexOf(fence, i + run)
            if (close > 0) {
                val st = b.pushStyle(SpanStyle(fontFamily = GoogleSansCode, fontSize = 14.sp, background = codeBg))
                try { b.append(s.substring(i + run, close).trim(*charArrayOf())) } finally { b.pop(st) }
                i = close + run; continue
            }
        }
        // nested emphasis is limited in depth
        if (depth < 6) {
            if (s.startsWith("***", i)) {
                val end = s.indexOf("***", i + 3)
                if (end > i + 3) {
                    val st = b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic))
                    try { appendInline(b, s.substring(i + 3, end), linkColor, codeBg, depth + 1) } finally { b.pop(st) }
                    i = end + 3; continue
                }
            }
            if (s.startsWith("**", i) && i + 2 < s.length && s[i + 2] != ' ') {
                val end = s.indexOf("**", i + 2)
                if (end > i + 2) {
                    val st = b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    try { appendInline(b, s.substring(i + 2, end), linkColor, codeBg, depth + 1) } finally { b.pop(st) }
                    i = end + 2; continue
                }
            }
            if (s.startsWith("__", i) && (i == 0 || !isWordChar(s[i - 1])) && i + 2 < s.length && s[i + 2] != ' ') {
                val end = s.indexOf("__", i + 2)
                if (end > i + 2) {
                    val st = b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    try { appendInline(b, s.substring(i + 2, end), linkColor, codeBg, depth + 1) } finally { b.pop(st) }
                    i = end + 2; continue
                }
            }
            if (s.startsWith("~~", i)) {
                val end = s.indexOf("~~", i + 2)
                if (end > i + 2) {
                    val st = b.pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                    try { appendInline(b, s.substring(i + 2, end), linkColor, codeBg, depth + 1) } finally { b.pop(st) }
                    i = end + 2; continue
                }
            }
            if (c == '*' && i + 1 < s.length && s[i + 1] != ' ' && s[i + 1] != '*') {
                var end = s.indexOf('*', i + 1)
                while (end > 0 && !(s[end - 1] != ' ' && (end + 1 >= s.length || s[end + 1] != '*'))) {
                    val w = end + 1 < s.length && s[end + 1] == '*'
                    end = s.indexOf('*', end + 1 + if (w) 1 else 0)
                }
                if (end > i + 1) {
                    val st = b.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    try { appendInline(b, s.substring(i + 1, end), linkColor, codeBg, depth + 1) } finally { b.pop(st) }
                    i = end + 1; continue
                }
            }
            if (c == '_' && (i == 0 || !isWordChar(s[i - 1])) && i + 1 < s.length && s[i + 1] != ' ' && s[i + 1] != '_') {
                var end = s.indexOf('_', i + 1)
                while (end > 0 && end + 1 < s.length && isWordChar(s[end + 1])) end = s.indexOf('_', end + 1)
                if (end > i + 1 && s[end - 1] != ' ') {
                    val st = b.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    try { appendInline(b, s.substring(i + 1, end), linkColor, codeBg, depth + 1) } finally { b.pop(st) }
                    i = end + 1; continue
                }
            }
        }
        if (s.startsWith("[[", i)) {
            val mid = s.indexOf("]](", i + 2)
            val close = if (mid > 0) s.indexOf(')', mid + 3) else -1
            if (close > 0) {
                val url = s.substring(mid + 3, close).trim()
                if (safeUrl(url)) {
                    appendLink(b, linkColor, url) {
                        val st = b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        try { b.append(s.substring(i + 2, mid) + "") } finally { b.pop(st) }
                    }
                    i = close + 1; continue
                }
            }
        }
        if (c == '!' && s.startsWith("![", i)) {
            val mid = s.indexOf("](", i + 2)
            val close = if (mid > 0) s.indexOf(')', mid + 2) else -1
            if (close > 0) {
                val url = s.substring(mid + 2, close).substringBefore(' ').trim()
                if (safeUrl(url)) {
                    appendLink(b, linkColor, url) { val alt = s.substring(i + 2, mid); b.append("" + alt.ifBlank { "image" }) }
                    i = close + 1; continue
                }
            }
        }
        if (c == '[') {
            // find the matching bracket, allowing nested ones
            var mid = -1
            var open = 0
            for (k in i until s.length) {
                if (s[k] == '[') {
                    open++
                } else if (s[k] == ']' && --open == 0) {
                    mid = k
                    break
                }
            }
            if (mid > 0 && mid + 1 < s.length && s[mid + 1] == '(') {
                val close = s.indexOf(')', mid + 2)
                if (close > 0) {
                    val url = s.substring(mid + 2, close).trim().substringBefore(' ').trim(*charArrayOf())
                    if (safeUrl(url)) {
                        appendLink(b, linkColor, url) { appendInline(b, s.substring(i + 1, mid), linkColor, codeBg, depth + 1) }
                        i = close + 1; continue
                    }
                }
            }
        }
        if (c == '<') {
            val end = s.indexOf('>', i + 1)
            if (end > 0) {
                val inner = s.substring(i + 1, end)
                if (safeUrl(inner) && !inner.contains(' ')) {
                    appendLink(b, linkColor, inner) { b.append(inner) }
                    i = end + 1; continue
                }
                if (inner.equals("", true) || inner.equals("", true) || inner.equals("", true)) {
                    b.append('\n'); i = end + 1; continue
                }
            }
        }
        if (c == 'h' && (s.startsWith("http://", i) || s.startsWith("https://", i)) && (i == 0 || !isWordChar(s[i - 1]))) {
            var j = i
            while (j < s.length && !s[j].isWhitespace() && s[j] != '<' && s[j] != '>') j++
            var u = s.substring(i, j)
            // drop trailing punctuation and unbalanced closing parentheses
            while (u.isNotEmpty()) {
                if (!"".contains(u.last())) {
                    if (u.last() != ')') break
                    if (u.count { it == '(' } >= u.count { it == ')' }) break
                }
                u = u.dropLast(1)
            }
            if (u.length > 8) {
                appendLink(b, linkColor, u) { b.append(u) }
                i += u.length; continue
            }
        }
        if (c == ':' && i + 1 < s.length && s[i + 1].isLetterOrDigit()) {
            val end = s.indexOf(':', i + 1)
            if (end in (i + 2)..(i + 14)) {
                val e = emoji[s.substring(i + 1, end)]
                if (e != null) { b.append(e); i = end + 1; continue }
            }
        }
        if (c == '&') {
            val semi = s.indexOf(';', i + 1)
            if (semi in (i + 2)..(i + 7)) {
                val rep = when (s.substring(i, semi + 1)) {
                    "&gt;" -> ">"
                    "&lt;" -> "<"
                    "&#39;" -> "'"
                    "&amp;" -> "&"
                    "&apos;" -> "'"
                    "&nbsp;" -> " "
                    "&quot;" -> "\""
                    else -> null
                }
                if (rep != null) { b.append(rep); i = semi + 1; continue }
            }
        }
        b.append(c); i++
    }
}

private fun appendMath(b: AnnotatedString.Builder, s: String) {
    val st = b.pushStyle(SpanStyle(fontFamily = FontFamily.Serif, fontSize = 17.sp))
    try { b.append(Latex.toText(s)) } finally { b.pop(st) }
}

private fun appendLink(b: AnnotatedString.Builder, linkColor: Color, url: String, block: () -> Unit) {
    val st = b.pushLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))))
    try { block() } finally { b.pop(st) }
}

@Composable
private fun inlineMarkdown(s: String, linkColor: Color, codeBg: Color, cache: Boolean = false): AnnotatedString = remember(s, linkColor, codeBg, cache) {
    if (!cache || s.length > 4000) buildAnnotatedString { appendInline(this, s, linkColor, codeBg) }
    else {
        val key = "${linkColor.value}|${codeBg.value}|$s"
        inlineCache[key] ?: buildAnnotatedString { appendInline(this, s, linkColor, codeBg) }.also { inlineCache.put(key, it) }
    }
}

// Fades out the last n characters while text is still streaming in.
private fun fadeTail(a: AnnotatedString, n: Int, base: Color): AnnotatedString {
    val len = a.text.length
    if (n <= 0 || len == 0) return a
    val start = maxOf(0, len - n)
    return buildAnnotatedString {
        append(a)
        for (i in start until len) {
            val f = (i - start + 1f) / (len - start)
            addStyle(SpanStyle(color = base.copy(alpha = base.alpha * (1f - 0.85f * f * f))), i, i + 1)
        }
    }
}

// Hides half-typed markers at the end of partially received text.
private fun streamSafe(t0: String): String {
    var t = t0
    val last = t.substring(t.lastIndexOf('\n') + 1)
    if (halfMarker.matches(last)) t = t.substring(0, t.lastIndexOf('\n') + 1)
    val blank = t.lastIndexOf("\n\n")
    val from = if (blank < 0) 0 else blank + 2
    var tail = t.substring(from)
    if (!tail.contains("```")) {
        if (Regex("\\*\\*").findAll(tail).count() % 2 == 1)
            tail = tail.removeRange(tail.lastIndexOf("**"), tail.lastIndexOf("**") + 2)
        if (tail.count { it == '`' } % 2 == 1)
            tail = tail.removeRange(tail.lastIndexOf('`'), tail.lastIndexOf('`') + 1)
    }
    return t.substring(0, from) + tail
}

@Composable
fun Markdown(text: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.onBackground, fade: Int = 0) {
    val streaming = fade > 0
    val blocks = remember(text, streaming) {
        if (streaming) parse(streamSafe(text))
        else parseCache[text] ?: parse(text).also { parseCache.put(text, it) }
    }
    val cache = fade == 0
    val cs = MaterialTheme.colorScheme
    val context = LocalContext.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        blocks.forEachIndexed { idx, block ->
            val isLast = idx == blocks.lastIndex
            when (block) {
                is Block.Para -> Text(tailFade(fade, isLast, color, inlineMarkdown(block.text, cs.primary, cs.surfaceContainerHigh, cache)), color = color, style = MaterialTheme.typography.bodyLarge)
                is Block.Head -> Text(
                    tailFade(fade, isLast, color, inlineMarkdown(block.text, cs.primary, cs.surfaceContainerHigh, cache)), color = color, modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.titleLarge.copy(fontSize = (25 - block.level * 1.6).sp, fontWeight = FontWeight.SemiBold)
                )
                is Block.Item -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.padding(start = (block.level * 18).dp)) {
                    Text(block.marker, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.width(if (block.marker.length > 2) 34.dp else 26.dp))
                    Text(tailFade(fade, isLast, color, inlineMarkdown(block.text + block.more, cs.primary, cs.surfaceContainerHigh, cache)), color = color, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                }
                is Block.Quote -> Row(
                    Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(cs.outline, RoundedCornerShape(2.dp)))
                    Text(tailFade(fade, isLast, color, inlineMarkdown(block.text, cs.primary, cs.surfaceContainerHigh, cache)), color = cs.onSurfaceVariant, modifier = Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyLarge)
                }
                Block.Rule -> HorizontalDivider(color = cs.outlineVariant)
                is Block.Code -> CodeBlock(block.lang, block.code)
                is Block.Viz -> VizBlock(block.html, block.done)
                is Block.Math -> Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
                    val shown = remember(block.tex) { Latex.toText(block.tex) }
                    Text(shown, color = color, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Serif, fontSize = 21.sp, lineHeight = 30.sp, textAlign = TextAlign.Center))
                }
                is Block.Image -> Surface(Modifier.clip(RoundedCornerShape(12.dp)).clickable { if (safeUrl(block.url)) Consent.open(context, block.url) }, shape = RoundedCornerShape(12.dp), color = cs.surfaceContainer) {
                    MarkdownImageLabel(block, cs)
                }
                is Block.Table -> Column(Modifier.clip(RoundedCornerShape(12.dp)).background(cs.surfaceContainer).horizontalScroll(rememberScrollState())) {
                    val ncol = block.rows.maxOf { it.size }
                    // column widths never shrink while the table is shown
                    val memo = remember { HashMap<Int, Float>() }
                    val strip = { x: String -> Regex("").replace(x, "") }
                    val weights = (0 until ncol).map { j ->
                        val cells = block.rows.map { strip(it.getOrNull(j) ?: "") }
                        val longestWord = cells.maxOf { it.split(" ").maxOfOrNull { w -> w.length } ?: 0 }
                        val longest = cells.maxOf { it.length }
                        val want = (longestWord * 9.6f + 20f).coerceAtLeast(minOf(longest * 8.3f, 260f)).coerceIn(64f, 300f)
                        max(want, memo[j] ?: 0f).also { memo[j] = it }
                    }
                    val anim = weights.mapIndexed { k, w -> key(k) { animateDpAsState(w.dp, tween(220), label = "col").value } }
                    block.rows.forEachIndexed { ri, row ->
                        Row(Modifier.background(if (ri == 0) cs.surfaceContainerHigh else Color.Transparent).padding(horizontal = 6.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            for (j in 0 until ncol) {
                                Text(inlineMarkdown(row.getOrNull(j) ?: "", cs.primary, cs.surfaceContainerHigh, cache), color = color, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = if (ri == 0) FontWeight.Bold else FontWeight.Normal, textAlign = block.aligns.getOrNull(j) ?: TextAlign.Start), modifier = Modifier.width(anim[j]).padding(horizontal = 6.dp))
                            }
                        }
                        if (ri < block.rows.lastIndex) HorizontalDivider(color = cs.outlineVariant)
                    }
                }
            }
        }
    }
}

private fun tailFade(fade: Int, isLast: Boolean, color: Color, a: AnnotatedString, ): AnnotatedString = if (fade > 0 && isLast) fadeTail(a, fade, color) else a

@Composable
private fun CodeBlock(lang: String, code: String) {
    val cs = MaterialTheme.colorScheme
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    Column(
        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cs.surfaceContainer)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth().background(cs.surfaceContainerHigh).padding(start = 14.dp)) {
            Text(lang.ifEmpty { "code" }, color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = {
                clipboard.setText(AnnotatedString(code)); Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
            }) { CodeBlockCopyIcon(cs) }
        }
        Text(
            code, color = cs.onSurface, style = MaterialTheme.typography.bodySmall.copy(fontFamily = GoogleSansCode, fontSize = 13.sp, lineHeight = 19.sp), modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(14.dp)
        )
    }
}
