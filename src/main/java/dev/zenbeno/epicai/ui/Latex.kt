/*
 * Converts a TeX math string into plain Unicode text for display. toText trims the input, runs the
 * renderer, then collapses runs of spaces or tabs and removes spaces next to line breaks. render
 * walks the string in one pass. It looks commands up in fixed tables (symbols, plain, silent,
 * blackboard) or handles them as fractions, roots and environment markers, while ^ and _ become
 * Unicode super- or subscript characters when every character has one. The arguments of frac,
 * sqrt, scripts and plain commands are rendered recursively, and group brackets any that is longer
 * than one character and is not a plain number.
 */
package dev.zenbeno.epicai.ui

/** TeX math as readable Unicode text: letters and symbols, fractions, roots, super- and subscripts. */
object Latex {
    /**
     * Command names, without the backslash, mapped to their output. One-character names such as ,
     * ; ! and the escaped braces are here too. A name missing from this table is printed bare by
     * render, so \foo gives foo.
     */
    private val symbols = mapOf(
        "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ", "epsilon" to "ε", "varepsilon" to "ε",
        "zeta" to "ζ", "eta" to "η", "theta" to "θ", "vartheta" to "ϑ", "iota" to "ι", "kappa" to "κ",
        "lambda" to "λ", "mu" to "μ", "nu" to "ν", "xi" to "ξ", "pi" to "π", "varpi" to "ϖ", "rho" to "ρ",
        "sigma" to "σ", "varsigma" to "ς", "tau" to "τ", "upsilon" to "υ", "phi" to "φ", "varphi" to "φ",
        "chi" to "χ", "psi" to "ψ", "omega" to "ω",
        "Gamma" to "Γ", "Delta" to "Δ", "Theta" to "Θ", "Lambda" to "Λ", "Xi" to "Ξ", "Pi" to "Π",
        "Sigma" to "Σ", "Upsilon" to "Υ", "Phi" to "Φ", "Psi" to "Ψ", "Omega" to "Ω",
        "times" to "×", "cdot" to "·", "div" to "÷", "pm" to "±", "mp" to "∓", "ast" to "∗", "star" to "⋆",
        "le" to "≤", "leq" to "≤", "ge" to "≥", "geq" to "≥", "ne" to "≠", "neq" to "≠", "approx" to "≈",
        "equiv" to "≡", "sim" to "∼", "simeq" to "≃", "cong" to "≅", "propto" to "∝", "ll" to "≪", "gg" to "≫",
        "infty" to "∞", "sum" to "∑", "prod" to "∏", "int" to "∫", "iint" to "∬", "oint" to "∮",
        "partial" to "∂", "nabla" to "∇", "to" to "→", "rightarrow" to "→", "leftarrow" to "←",
        "gets" to "←", "Rightarrow" to "⇒", "Leftarrow" to "⇐", "implies" to "⇒", "iff" to "⇔",
        "leftrightarrow" to "↔", "Leftrightarrow" to "⇔", "mapsto" to "↦", "uparrow" to "↑", "downarrow" to "↓",
        "in" to "∈", "notin" to "∉", "ni" to "∋", "subset" to "⊂", "subseteq" to "⊆", "supset" to "⊃",
        "supseteq" to "⊇", "cup" to "∪", "cap" to "∩", "setminus" to "∖", "emptyset" to "∅", "varnothing" to "∅",
        "forall" to "∀", "exists" to "∃", "neg" to "¬", "lnot" to "¬", "land" to "∧", "wedge" to "∧",
        "lor" to "∨", "vee" to "∨", "oplus" to "⊕", "otimes" to "⊗", "circ" to "∘", "bullet" to "•",
        "ldots" to "…", "cdots" to "⋯", "dots" to "…", "vdots" to "⋮", "ddots" to "⋱",
        "angle" to "∠", "perp" to "⊥", "parallel" to "∥", "degree" to "°", "prime" to "′",
        "langle" to "⟨", "rangle" to "⟩", "lfloor" to "⌊", "rfloor" to "⌋", "lceil" to "⌈", "rceil" to "⌉",
        "lvert" to "|", "rvert" to "|", "vert" to "|", "Vert" to "‖", "mid" to "∣",
        "hbar" to "ħ", "ell" to "ℓ", "aleph" to "ℵ", "Re" to "ℜ", "Im" to "ℑ",
        "quad" to "  ", "qquad" to "    ", "," to " ", ";" to " ", ":" to " ", ">" to " ", " " to " ", "!" to "",
        "{" to "{", "}" to "}", "%" to "%", "$" to "$", "&" to "&", "#" to "#", "_" to "_", "|" to "‖",
    )

    // Commands whose argument is shown as it is.
    private val plain = setOf(
        "text", "textrm", "textbf", "textit", "mathrm", "mathbf", "mathit", "mathsf", "mathtt", "mathcal",
        "boldsymbol", "operatorname", "displaystyle", "textstyle", "mbox",
    )
    // Sizing and spacing commands that draw nothing by themselves.
    private val silent = setOf("left", "right", "big", "Big", "bigg", "Bigg", "bigl", "bigr", "Bigl", "Bigr", "limits", "nolimits")
    /**
     * Letters that \mathbb turns into double-struck symbols. Any other character in its argument
     * is copied as it is.
     */
    private val blackboard = mapOf('R' to "ℝ", 'N' to "ℕ", 'Z' to "ℤ", 'Q' to "ℚ", 'C' to "ℂ", 'P' to "ℙ")
    /**
     * Keyed by the rendered numerator and denominator joined with a slash, so \frac{1}{2} gives ½,
     * while \frac{2}{4} falls back to 2/4.
     */
    private val fractions = mapOf("1/2" to "½", "1/3" to "⅓", "2/3" to "⅔", "1/4" to "¼", "3/4" to "¾", "1/5" to "⅕", "1/8" to "⅛")
    /**
     * Each character in a FROM string maps to the character at the same index in its TO string, so
     * the two strings of a pair must keep the same length and order.
     */
    private const val SUP_FROM = "0123456789+-=()ni"
    private const val SUP_TO = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿⁱ"
    private const val SUB_FROM = "0123456789+-=()aeoxhklmnpstij"
    private const val SUB_TO = "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎ₐₑₒₓₕₖₗₘₙₚₛₜᵢⱼ"

    /**
     * The cleanup runs after rendering because commands such as quad, ~ and & add spaces. Two or
     * more spaces or tabs become one, and spaces next to a newline from \\ are dropped.
     */
    fun toText(tex: String): String =
        render(tex.trim()).replace(Regex("[ \\t]{2,}"), " ").replace(Regex(" *\n *"), "\n").trim()

    /**
     * A single left-to-right pass with index i. Each branch appends output and moves i past what
     * it used. Nested material is handled by calling render again on an argument that arg has cut
     * out.
     */
    private fun render(s: String): String {
        val out = StringBuilder()
        var i = 0
        // The next argument: a braced group, a command or one character; returns it and where it ends.
        fun arg(from: Int): Pair<String, Int> {
            // Leading spaces are skipped. At the end of the input, the argument is empty and its
            // end is the string length.
            var k = from
            while (k < s.length && s[k] == ' ') k++
            if (k >= s.length) return "" to k
            if (s[k] == '{') {
                // Braces are counted, skipping escaped ones, until the depth returns to zero. The
                // result leaves out the outer braces, and an unclosed group takes the rest of the
                // string.
                var depth = 0
                for (j in k until s.length) {
                    if (s[j] == '{' && (j == 0 || s[j - 1] != '\\')) depth++
                    else if (s[j] == '}' && s[j - 1] != '\\' && --depth == 0) return s.substring(k + 1, j) to j + 1
                }
                return s.substring(k + 1) to s.length
            }
            // A command argument keeps its backslash, so the caller renders it again. For example,
            // x^\alpha raises \alpha, which becomes α. A run of letters ends at the first
            // non-letter; otherwise exactly one symbol character is taken.
            if (s[k] == '\\' && k + 1 < s.length) {
                var j = k + 1
                if (s[j].isLetter()) while (j < s.length && s[j].isLetter()) j++ else j++
                return s.substring(k, j) to j
            }
            // Otherwise the argument is one character. So x^23 raises only the 2 and gives x²3.
            return s[k].toString() to k + 1
        }
        while (i < s.length) {
            val c = s[i]
            when {
                // A backslash that is the last character falls through to the final branch and is
                // printed as it is.
                c == '\\' && i + 1 < s.length -> {
                    var j = i + 1
                    // The name is either a run of letters or a single non-letter, so \\ gives the
                    // name "\" and \, gives ",".
                    if (s[j].isLetter()) while (j < s.length && s[j].isLetter()) j++ else j++
                    val name = s.substring(i + 1, j)
                    i = j
                    when {
                        // \\ is a TeX line break and becomes a newline, which toText keeps while
                        // trimming the spaces around it.
                        name == "\\" -> out.append('\n')
                        // Both arguments are rendered and then joined. For example, \frac{a+b}{2}
                        // finds no table entry for "a+b/2" and gives (a+b)/2.
                        name == "frac" || name == "dfrac" || name == "tfrac" -> {
                            val (a, afterA) = arg(i)
                            val (b, afterB) = arg(afterA)
                            out.append(fraction(render(a), render(b)))
                            i = afterB
                        }
                        name == "sqrt" -> {
                            var index = ""
                            // The optional index runs to the first ] and is rendered. 3 gives ∛, 4
                            // gives ∜, and anything else is raised with script in front of √. For
                            // example, \sqrt[5]{x} gives ⁵√x, and \sqrt{x+1} gives √(x+1).
                            if (i < s.length && s[i] == '[') {
                                val close = s.indexOf(']', i)
                                // When no ] follows, index stays empty and the [ stays in place
                                // for arg to read.
                                if (close > 0) { index = render(s.substring(i + 1, close)); i = close + 1 }
                            }
                            val (a, after) = arg(i)
                            val root = when (index) { "" -> "√"; "3" -> "∛"; "4" -> "∜"; else -> script(index, true) + "√" }
                            out.append(root).append(group(render(a)))
                            i = after
                        }
                        name == "mathbb" -> {
                            val (a, after) = arg(i)
                            // Maps each character of the raw, unrendered argument, so \mathbb{R}
                            // gives ℝ and \mathbb{X} gives X.
                            a.forEach { ch -> out.append(blackboard[ch] ?: ch.toString()) }
                            i = after
                        }
                        // Styling is dropped and only the rendered argument stays, so \mathbf{v}
                        // gives v.
                        name in plain -> {
                            val (a, after) = arg(i)
                            out.append(render(a))
                            i = after
                        }
                        // Only the environment name after \begin or \end is skipped. The body is
                        // rendered normally: & becomes a space and \\ becomes a newline.
                        name == "begin" || name == "end" -> i = arg(i).second
                        // The command itself prints nothing, and the delimiter after it is
                        // rendered as ordinary text. So \left( x \right) gives ( x ).
                        name in silent -> {
                            // \left. and \right. are invisible delimiters
                            if (i < s.length && s[i] == '.') i++
                        }
                        else -> out.append(symbols[name] ?: name)
                    }
                }
                // Both ^ and _ take the next argument through arg, render it and pass it to
                // script. For example, x_{n+1} gives xₙ₊₁, because n, + and 1 all have subscript
                // forms.
                c == '^' || c == '_' -> {
                    val (a, after) = arg(i + 1)
                    out.append(script(render(a), c == '^'))
                    i = after
                }
                // Bare braces only group, so they are dropped. Escaped braces arrive as commands
                // and are printed through symbols.
                c == '{' || c == '}' -> i++
                c == '~' -> { out.append(' '); i++ }
                // Alignment tabs inside matrices and aligned blocks become spaces.
                c == '&' -> { out.append(' '); i++ }
                else -> { out.append(c); i++ }
            }
        }
        return out.toString()
    }

    // One raised or lowered piece: Unicode script characters when every character has one,
    // else ^(...) or _(...).
    private fun script(t: String, up: Boolean): String {
        val from = if (up) SUP_FROM else SUB_FROM
        val to = if (up) SUP_TO else SUB_TO
        // A prime is already a raised mark, so x^\prime stays x′ instead of becoming x^′.
        if (up && t == "′") return t
        // An empty argument skips this mapping and gives just ^ or _. For example, x^{-1} gives
        // x⁻¹, but x^{ab} gives x^(ab), because a has no entry in SUP_FROM.
        if (t.isNotEmpty() && t.all { from.indexOf(it) >= 0 }) return t.map { to[from.indexOf(it)] }.joinToString("")
        return (if (up) "^" else "_") + group(t)
    }

    private fun fraction(a: String, b: String): String = fractions["$a/$b"] ?: (group(a) + "/" + group(b))

    // Anything but one character or a plain number is bracketed, so it reads right after /, √ or ^.
    private fun group(t: String): String =
        if (t.length <= 1 || t.all { it.isDigit() || it == '.' }) t else "($t)"
}
