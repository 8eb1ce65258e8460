/*
 * Draws the DAC icon for the current animation state. Size, tint and alpha are all computed from
 * the `progress` lambda's value on each draw. Size and tint both follow `geo.travel(mode, p)`, so
 * they move together, while alpha follows `geo.progress(p)`.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.VectorPainter

/**
 * Draws [icon] centred in the draw area:
 *
 *   - size from [Geo.startSize] to [Geo.iconSize] along [Geo.travel].
 *   - tint from [dim1] to [textMute] over `travel ∈ [0.1, 0.65]`.
 *   - alpha rising over `progress ∈ [0.02, 0.2]`, scaled by `1 - factor` when [mode] is non-zero
 *     and capped by [faithfulMaskAlpha].
 *
 * Centring is done by translating the canvas before drawing and translating it back afterwards.
 */
class DacIconDraw(
    private val progress: () -> Float,
    private val geo: Geo,
    private val mode: Int,
    private val dim1: Color,
    private val textMute: Color,
    private val icon: VectorPainter,
    private val factor: () -> Float,
    private val faithfulMaskAlpha: Float,
) : (DrawScope) -> Unit {
    operator override fun invoke(ds: DrawScope): Unit {
        val p = progress()
        // `scale` is used directly as the icon's width and height.
        val scale = geo.startSize + (geo.iconSize - geo.startSize) * geo.travel(mode, p)
        val col = lerp(
            dim1,
            textMute,
            Geo.smooth(0.1f, 0.65f, geo.travel(mode, p)),
        )
        // The offsets centre the square icon. For example, a 100-wide area with `scale` 24 gives
        // `cx` = (100 − 24) / 2 = 38.
        val cx = (ds.size.width - scale) / 2f
        val cy = (ds.size.height - scale) / 2f
        // The translation changes the shared canvas transform, so it must be undone once drawing
        // ends.
        ds.drawContext.transform.translate(cx, cy)
        try {
            val f = factor()
            val fade = if (mode == 0) 1f else (1f - f)
            val a = Geo.smooth(0.02f, 0.2f, geo.progress(p)) * fade * faithfulMaskAlpha
            with(icon) {
                ds.draw(Size(scale, scale), a, ColorFilter.tint(col))
            }
        } finally {
            // Because this runs in `finally`, the reverse translation happens even if drawing
            // throws, so later drawing in the same scope is not left offset.
            ds.drawContext.transform.translate(-cx, -cy)
        }
    }
}
