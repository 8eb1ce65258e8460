/*
 * Graphics-layer block that writes the alpha captured at construction into each layer scope it
 * receives.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class AlphaLambda(
    private val alpha: Float,
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(graphicsLayerParams: GraphicsLayerScope) {
        graphicsLayerParams.alpha = alpha
    }
}
