/*
 * Two Compose motion helpers: a modifier that shrinks an element while it is pressed and springs
 * it back, and a wrapper that fades, lifts and slightly grows its content into place after
 * composition. Each drives one animated float from a boolean state and applies it inside
 * graphicsLayer, so only drawing changes, not layout. Press state comes from an interaction source
 * that is shared with clickable; entrance state flips once in a launched effect.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// Reusable, expressive motion utilities.

// Springy press-scale: the element dips and bounces back on press, then fires.
fun Modifier.bounceClick(
        enabled: Boolean = true,
        shape: Shape = RoundedCornerShape(12.dp),
        onClick: () -> Unit,
): Modifier = composed {
    // Remembered inside composed, so each element gets its own source. Passing it to clickable is
    // what lets collectIsPressedAsState see presses.
    val interactions = remember { MutableInteractionSource() }
    val pressed by interactions.collectIsPressedAsState()
    // Damping 0.5 lets the scale overshoot past 1 on release, which gives the bounce.
    val scale by
            animateFloatAsState(
                    targetValue = if (pressed) 0.94f else 1f,
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
                    label = "press",
            )
    // The scale layer comes before clip and clickable, so the clip and ripple are drawn scaled
    // with the content.
    this
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(shape)
            .clickable(
                    interactionSource = interactions,
                    indication = LocalIndication.current,
                    enabled = enabled,
                    onClick = onClick,
            )
}

// Glide up + fade in once on composition; an optional staggered entrance delay.
@Composable
fun Appear(modifier: Modifier = Modifier, delayMs: Int = 0, content: @Composable () -> Unit) {
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition; a new delayMs on recomposition
    // does not restart it.
    LaunchedEffect(Unit) {
        if (delayMs > 0) kotlinx.coroutines.delay(delayMs.toLong())
        shown = true
    }
    val a by
            animateFloatAsState(
                    targetValue = if (shown) 1f else 0f,
                    animationSpec = tween(durationMillis = 520, easing = FastOutSlowInEasing),
                    label = "appear",
            )
    Box(
            modifier =
                    modifier.graphicsLayer {
                        alpha = a
                        // At a = 0 the content sits 22dp lower at 0.97 scale; at a = 1 it rests at
                        // full size.
                        translationY = (1f - a) * 22.dp.toPx()
                        val s = 0.97f + 0.03f * a
                        scaleX = s
                        scaleY = s
                    }) { content() }
}
