/*
 * Sets up the app's Compose look: two fixed grayscale Material 3 color schemes, chosen by the
 * system dark-mode setting, and a typography set that moves every text style onto the GoogleSans
 * variable font. EpicTheme installs both. GlassBackground, EpicMark and GradientText read colors
 * from the enclosing MaterialTheme, so they match these schemes only when called inside EpicTheme.
 * solidSurface is the exception: it checks dark mode directly and ignores the theme. GoogleSans
 * and GoogleSansCode are built by variable, which pins each listed weight on the font's weight
 * axis.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zenbeno.epicai.R
import kotlin.math.max

@Composable
fun EpicTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so switching the system mode recomposes this
    // with the other scheme.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, typography = type) {
        // MaterialTheme does not supply a content color itself. Providing onBackground makes bare
        // Text and Icons placed straight on GlassBackground, outside any Surface, contrast with
        // the background.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
            content()
        }
    }
}

// Page backdrop: the theme background plus three soft radial color blobs.
@Composable
fun GlassBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // background is applied before drawBehind, so the blobs paint over the flat fill but beneath
    // content.
    Box(
        modifier.background(MaterialTheme.colorScheme.background).drawBehind {
            // The radius is 45% of the longer side; a 1080×2400 px area gives r = 1080. The
            // gradient and the circle share r, so each blob fades to fully transparent exactly at
            // its edge, with no visible rim.
            val r = max(size.width, size.height) * 0.45f
            fun blob(x: Float, y: Float, c: Color) {
                // x and y are fractions of width and height, so the blobs keep their relative
                // placement at any size.
                val center = Offset(size.width * x, size.height * y)
                drawCircle(Brush.radialGradient(listOf(c, Color.Transparent), center, r), r, center)
            }
            // The leading byte of each color is alpha. Dark mode uses faint white glows and a
            // deeper bottom shade; light mode uses stronger white highlights.
            if (dark) {
                blob(0.15f, 0.20f, Color(0x17FFFFFF))
                blob(0.85f, 0.15f, Color(0x0DFFFFFF))
                blob(0.50f, 0.90f, Color(0x4D000000))
            } else {
                blob(0.15f, 0.20f, Color(0xB3FFFFFF))
                blob(0.85f, 0.15f, Color(0x0D000000))
                blob(0.50f, 0.90f, Color(0x80FFFFFF))
            }
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

// Fully opaque surface color for the current system theme.
@Composable
fun solidSurface() = if (isSystemInDarkTheme()) Color(0xFF232323) else Color(0xFFF8F8F8)

// Brand mark: two rounded vertical strokes above a smile curve, tinted with [color].
@Composable
fun EpicMark(size: Dp = 28.dp, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.primary) {
    Canvas(modifier.size(size)) {
        // scale the 381×486 artwork to 92% of the canvas height and center it
        val s = this.size.height / 486f * 0.92f
        // ox and oy center the scaled artwork. On a 28 px canvas, s ≈ 0.053, so the artwork is
        // about 20.2 × 25.8 px, giving ox ≈ 3.9 and oy ≈ 1.1.
        val ox = (this.size.width - 381.0f * s) / 2f
        val oy = (this.size.height - 486.0f * s) / 2f
        fun X(v: Float) = ox + v * s
        fun Y(v: Float) = oy + v * s
        // The stroke is 80 artwork units wide, and round caps reach 40 units past each endpoint.
        // The bars therefore span x 2–377 and start at y 0.
        val w = 80f * s
        drawLine(color, Offset(X(42f), Y(40f)), Offset(X(42f), Y(260f)), w, StrokeCap.Round)
        drawLine(color, Offset(X(337f), Y(40f)), Offset(X(337f), Y(260f)), w, StrokeCap.Round)
        val smile = Path().apply {
            moveTo(X(40f), Y(421f))
            // Both control points share y = 454.333, so the curve's lowest point is y = 446 at its
            // middle. With the 40-unit half stroke, the smile touches y = 486, the artwork's
            // bottom edge.
            cubicTo(X(140f), Y(454.333f), X(240f), Y(454.333f), X(340f), Y(421f))
        }
        drawPath(smile, color, style = Stroke(width = w, cap = StrokeCap.Round))
    }
}

// Brand gradient wordmark: theme primary → on-surface-variant.
@Composable
fun GradientText(text: String, fontSize: TextUnit, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // lineHeight scales with the font size; 30.sp text gets 36.sp lines.
    Text(
        text,
        modifier,
        style = TextStyle(
            brush = Brush.linearGradient(listOf(cs.primary, cs.onSurfaceVariant)),
            fontSize = fontSize,
            fontFamily = GoogleSans,
            fontWeight = FontWeight.Medium,
            lineHeight = fontSize * 1.2f,
        ),
    )
}

// One entry per weight, each pinned to that weight on the variable font's wght axis.
@OptIn(ExperimentalTextApi::class)
private fun variable(res: Int, vararg weights: FontWeight) = FontFamily(
    weights.map { Font(res, it, variationSettings = FontVariation.Settings(FontVariation.weight(it.weight))) }
)

/**
 * Only these four weights are declared; each is one entry on the same font resource.
 */
val GoogleSans = variable(
    R.font.google_sans,
    FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold,
)

val GoogleSansCode = variable(R.font.google_sans_code, FontWeight.Normal, FontWeight.Bold)

/**
 * A fixed palette with no dynamic color. surface equals background, so plain surfaces blend into
 * the page.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF1C1F26), onPrimary = Color(0xFFFFFFFF), primaryContainer = Color(0xFFDEDEDE),
    onPrimaryContainer = Color(0xFF1C1F26), secondary = Color(0xFF454545), secondaryContainer = Color(0xFFE2E2E2),
    onSecondaryContainer = Color(0xFF1C1F26), background = Color(0xFFF2F2F2), onBackground = Color(0xFF1C1F26),
    surface = Color(0xFFF2F2F2), onSurface = Color(0xFF1C1F26), surfaceVariant = Color(0xFFE8E8E8),
    onSurfaceVariant = Color(0xFF454545), error = Color(0xFFBA1A1A), errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B), outline = Color(0xFF8A8A8A), outlineVariant = Color(0xFFD0D0D0),
    surfaceContainerLow = Color(0xFFFAFAFA), surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFEDEDED), surfaceContainerHighest = Color(0xFFE4E4E4),
    surfaceContainerLowest = Color(0xFFFFFFFF),
)

/**
 * Dark counterpart of Light with the same roles; EpicTheme picks one of the two.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFF0F0F0), onPrimary = Color(0xFF161616), primaryContainer = Color(0xFF3A3A3A),
    onPrimaryContainer = Color(0xFFF0F0F0), secondary = Color(0xFFC8C8C8), secondaryContainer = Color(0xFF383838),
    onSecondaryContainer = Color(0xFFF0F0F0), background = Color(0xFF161616), onBackground = Color(0xFFF0F0F0),
    surface = Color(0xFF161616), onSurface = Color(0xFFF0F0F0), surfaceVariant = Color(0xFF323232),
    onSurfaceVariant = Color(0xFFC8C8C8), error = Color(0xFFFFB4AB), errorContainer = Color(0xFF601410),
    onErrorContainer = Color(0xFFF9DEDC), outline = Color(0xFF5A5A5A), outlineVariant = Color(0xFF3A3A3A),
    surfaceContainerLowest = Color(0xFF1B1B1B), surfaceContainerLow = Color(0xFF212121), surfaceContainer = Color(0xFF262626),
    surfaceContainerHigh = Color(0xFF2E2E2E), surfaceContainerHighest = Color(0xFF383838),
)

/**
 * Default Material 3 styles; copy keeps their sizes and weights and changes only the fields named
 * below.
 */
private val base = Typography()
/**
 * Must stay below GoogleSans. Top-level vals initialize in file order, so an earlier position
 * would read GoogleSans before it is set.
 */
private val type = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = GoogleSans),
    displayMedium = base.displayMedium.copy(fontFamily = GoogleSans),
    displaySmall = base.displaySmall.copy(fontFamily = GoogleSans, fontWeight = FontWeight.Medium),
    headlineLarge = base.headlineLarge.copy(fontFamily = GoogleSans),
    headlineMedium = base.headlineMedium.copy(fontFamily = GoogleSans),
    headlineSmall = base.headlineSmall.copy(fontFamily = GoogleSans),
    titleLarge = base.titleLarge.copy(fontFamily = GoogleSans),
    titleMedium = base.titleMedium.copy(fontFamily = GoogleSans, fontWeight = FontWeight.Medium),
    titleSmall = base.titleSmall.copy(fontFamily = GoogleSans),
    bodyLarge = base.bodyLarge.copy(fontFamily = GoogleSans, fontSize = 16.sp, lineHeight = 25.sp),
    bodyMedium = base.bodyMedium.copy(fontFamily = GoogleSans),
    bodySmall = base.bodySmall.copy(fontFamily = GoogleSans),
    labelLarge = base.labelLarge.copy(fontFamily = GoogleSans),
    labelMedium = base.labelMedium.copy(fontFamily = GoogleSans),
    labelSmall = base.labelSmall.copy(fontFamily = GoogleSans),
)
