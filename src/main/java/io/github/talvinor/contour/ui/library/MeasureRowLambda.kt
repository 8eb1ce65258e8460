/*
 * Measure block for a library row. It measures the child with the incoming constraints, adds
 * height from RowFx.apart, and draws the child through a graphics layer driven by RowFx.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

internal class MeasureRowLambda(
    private val factor: Float,
    private val rowFx: RowFx,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {

    override fun invoke(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val placeable = measurable.measure(constraints)
        val width = placeable.width
        val measuredHeight = placeable.height
        // For example, apart 10 and factor 0.25 give 2.5, which rounds to 3, so a 40 px child
        // reports 43.
        val height =
            measuredHeight +
            (rowFx.apart * factor).roundToInt()
        return scope.layout(
            width,
            height,
            emptyMap(),
        ) {
            // Placed at the top-left, so the added height is empty space below the child. Layer
            // transforms change only drawing, and a positive lift moves the child up.
            placeable.placeRelativeWithLayer(
                0,
                0,
                layerBlock = {
                    scaleX = rowFx.scale
                    scaleY = rowFx.scale
                    rotationZ = rowFx.rotation
                    translationY = -rowFx.lift
                    shadowElevation =
                        rowFx.shadowAt(
                            this,
                        )
                },
            )
        }
    }
}
