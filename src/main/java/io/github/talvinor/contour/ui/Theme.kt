package io.github.talvinor.contour.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.innerShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R

/** The one family of every role in [Type]; weights between the two files are synthesized. */
val Display: FontFamily = FontFamily(
    Font(R.font.display, FontWeight.Normal),
    Font(R.font.display_bold, FontWeight.Bold),
)

/** Every role takes its direction from its own text, so Latin and RTL labels each read right. */
val TEXT_DIRECTION: TextDirection = TextDirection.Content

val LightPalette = Palette(
    Color(0xFFF2F1EE), Color(0xFFFFFFFF), Color(0xFFF7F6F3), Color(0xFFE6E4DF), Color(0xFFD6D3CC),
    Color(0xFF1B1B1D), Color(0xFF5C5C63), Color(0xFF8E8E96), Color(0xFFE2E0DA), Color(0xFF2F6BFF),
    Color(0xFFFFFFFF), Color(0x33000000), Color(0xFF000000), 0.16f,
)

val DarkPalette = Palette(
    Color(0xFF121214), Color(0xFF1C1C1F), Color(0xFF26262A), Color(0xFF2C2C31), Color(0xFF3A3A40),
    Color(0xFFF2F2F4), Color(0xFFA8A8B0), Color(0xFF74747C), Color(0xFF2A2A2F), Color(0xFF5B8CFF),
    Color(0xFFFFFFFF), Color(0x66000000), Color(0xFF000000), 0.5f,
)

private val LocalPalette = staticCompositionLocalOf { LightPalette }

/** The palette of the enclosing [ContourTheme]. */
val pal: Palette
    @Composable @ReadOnlyComposable get() = LocalPalette.current

/** Light or dark palette for everything inside, with Material's colours taken from it. */
@Composable
fun ContourTheme(dark: Boolean, content: @Composable () -> Unit) {
    val palette = if (dark) DarkPalette else LightPalette
    val scheme = if (dark) {
        darkColorScheme(
            primary = palette.accent, onPrimary = palette.onAccent, background = palette.bg,
            onBackground = palette.text, surface = palette.surface, onSurface = palette.text,
            surfaceVariant = palette.surface2, onSurfaceVariant = palette.textDim,
            outline = palette.textMute, outlineVariant = palette.grid,
        )
    } else {
        lightColorScheme(
            primary = palette.accent, onPrimary = palette.onAccent, background = palette.bg,
            onBackground = palette.text, surface = palette.surface, onSurface = palette.text,
            surfaceVariant = palette.surface2, onSurfaceVariant = palette.textDim,
            outline = palette.textMute, outlineVariant = palette.grid,
        )
    }
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** The drop shadow of a surface at [level]: higher levels cast wider and further down. */
fun liftShadow(level: Lift, palette: Palette): Shadow = when (level) {
    Lift.CARD -> Shadow(6.dp, palette.shadow, offset = DpOffset(0.dp, 2.dp), alpha = palette.shadowAlpha)
    Lift.RAISED -> Shadow(10.dp, palette.shadow, offset = DpOffset(0.dp, 3.dp), alpha = palette.shadowAlpha)
    Lift.HERO -> Shadow(20.dp, palette.shadow, offset = DpOffset(0.dp, 8.dp), alpha = palette.shadowAlpha)
}

/** Draws [level]'s drop shadow behind this element, cut to [shape]. */
@Composable
fun Modifier.lift(shape: RoundedCornerShape, level: Lift): Modifier {
    val palette = pal
    val context = LocalGraphicsContext.current.shadowContext
    // One painter cache per shadow context, shape and palette; each level's painter is built once.
    val steps = remember(context, shape, palette) { ShadowSteps(context, shape, palette.shadow) }
    val painter = steps.painter(level, liftShadow(level, palette))
    return drawBehind { with(painter) { draw(size) } }
}

/** Sets this element into the surface: a soft inner shadow along the top edge of [shape]. */
@Composable
fun Modifier.sink(shape: RoundedCornerShape): Modifier =
    innerShadow(shape, Shadow(4.dp, pal.sunken, offset = DpOffset(0.dp, 1.dp)))
