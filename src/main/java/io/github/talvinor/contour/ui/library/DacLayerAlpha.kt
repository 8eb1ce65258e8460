/*
 * Sets a graphics layer's alpha and vertical offset from the `progress` and `factor` lambdas, read
 * each time the layer block runs. This makes the layer fade in and slide into place together.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Layer opacity rises over `progress ∈ [0.55, 0.95]`, scaled by `1 - factor` when [mode] is
 * non-zero and capped by [faithfulMaskAlpha]. The layer is offset by [Geo.settle] while hidden and
 * settles into place as it becomes visible.
 */
class DacLayerAlpha(
    private val geo: Geo,
    private val mode: Int,
    private val progress: () -> Float,
    private val factor: () -> Float,
    private val faithfulMaskAlpha: Float,
) : (GraphicsLayerScope) -> Unit {
    operator override fun invoke(scope: GraphicsLayerScope): Unit {
        val p = progress()
        val f = factor()
        val effective = Geo.smooth(0.55f, 0.95f, geo.progress(p)) *
                if (mode == 0) 1f else (1f - f)
        // The mask cap applies only to alpha.
        scope.alpha = faithfulMaskAlpha * effective
        // The offset uses the uncapped value. For example, with `settle` = 20 and `effective` =
        // 0.5 the layer sits 10 below its rest position, and at `effective` = 1 it sits at rest.
        scope.translationY = (1f - effective) * geo.settle
    }
}
