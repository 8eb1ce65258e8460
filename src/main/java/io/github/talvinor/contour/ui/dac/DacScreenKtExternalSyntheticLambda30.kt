/*
 * Measure policy for a bar inside a fixed area. The layout always reports the full maxWidth by
 * maxHeight and leaves placement to DacScreenKtExternalSyntheticLambda34. In centered mode the
 * child's width comes from the absolute bias, and the sign of bias picks the side of the center it
 * is placed on; otherwise the child grows from the left edge according to fraction.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

import kotlin.math.abs
import kotlin.math.roundToInt

class DacScreenKtExternalSyntheticLambda30(private val centered: Boolean, private val bias: Float, private val fraction: Float) : Function3<MeasureScope, Measurable, Constraints, MeasureResult> {
    override fun invoke(measureScope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
        val maxHeight: Int = constraints.maxHeight
        val maxWidth: Int = constraints.maxWidth
        val emptyMap: Map<AlignmentLine, Int> = emptyMap()
        return if (centered) {
            // Grows out of the center, its width proportional to the bias
            val n: Int = maxWidth / 2
            // With maxWidth 200 and bias -0.5, half is 100 and the width is 50; the placer puts
            // the child at x 50, so the bar ends at the center.
            val round = (abs(bias) * n).roundToInt()
            val measure = measurable.measure(Constraints.fixed(round, maxHeight))
            measureScope.layout(maxWidth, maxHeight, emptyMap, DacScreenKtExternalSyntheticLambda34(round, measure, bias, n))
        } else {
            // Grows from a square of the full height up to the full width
            val width = ((maxWidth - maxHeight) * fraction + maxHeight).roundToInt().coerceIn(minOf(maxHeight, maxWidth), maxWidth)
            val measure2 = measurable.measure(Constraints.fixed(width, maxHeight))
            // Passing bias 0 and half 0 makes the placer put the child at x 0.
            measureScope.layout(maxWidth, maxHeight, emptyMap, DacScreenKtExternalSyntheticLambda34(width, measure2, 0.0f, 0))
        }
    }
}
