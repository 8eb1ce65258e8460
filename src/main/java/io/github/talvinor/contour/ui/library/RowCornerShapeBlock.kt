/*
 * Gives a row's graphics layer a clipped rounded shape whose corners scale with fx.apart, so a row
 * that is fully apart gets the whole given pixel radius on its bottom corners.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class RowCornerShapeBlock(
    private val fx: RowFx,
    private val fullTop: Boolean,
    private val radius: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        val apart = fx.apart
        // Top corners keep the full radius when fullTop is set; bottom corners follow the apart fraction.
        val stateCorner = if (fullTop) radius else radius * apart
        // Example: a radius of 24 and apart of 0.5 give 12 px bottom corners.
        val pill = radius * apart
        val layer = scope
        layer.shape = RoundedCornerShape(
            CornerSize(stateCorner),
            CornerSize(stateCorner),
            CornerSize(pill),
            CornerSize(pill)
        )
        layer.clip = true
    }
}
