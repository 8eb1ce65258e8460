/*
 * Draws a full-area scrim whose strength is read from the `progress` and `factor` lambdas on every
 * draw. Because the values are read at draw time, the same instance follows changing values
 * without being rebuilt.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Fills the whole draw area with [dim1], faded in over `progress ∈ [0.05, 0.55]`. When [mode] is
 * non-zero the alpha is additionally scaled by `1 - factor`; [faithfulMaskAlpha] caps it.
 */
class DacProgressDraw(
    private val dim1: Color,
    private val geo: Geo,
    private val mode: Int,
    private val progress: () -> Float,
    private val factor: () -> Float,
    private val faithfulMaskAlpha: Float,
) : (DrawScope) -> Unit {
    operator override fun invoke(scope: DrawScope): Unit {
        val p = progress()
        val f = factor()
        // If `mode` is non-zero and `factor` returns 0.25, the eased value is multiplied by 0.75.
        // If `mode` is 0, `factor` has no effect.
        val scrim = Geo.smooth(0.05f, 0.55f, geo.progress(p)) *
                if (mode == 0) 1f else (1f - f)
        scope.drawRect(color = dim1, alpha = faithfulMaskAlpha * scrim)
    }
}
