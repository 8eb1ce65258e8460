/*
 * Measures a two-slot column: the footer is measured first at any height within the maximum width,
 * then the panel is fixed to the full width and the height left over. Placement goes to
 * TuneScreenPlacement, which pins the footer to the bottom edge.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

// Footer at its own height along the bottom; the panel fills the rest.
internal object ColumnFillMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val panel = measurables[0]
        val footer = measurables[1]
        val footerPlaceable = footer.first().measure(Constraints(maxWidth = constraints.maxWidth))
        // The panel's height is the maximum minus the footer's height, clamped at zero. For
        // example, an 800px maximum with a 120px footer gives a 680px panel, and a 900px footer
        // gives 0.
        val panelPlaceable = panel.first().measure(
            Constraints.fixed(
                constraints.maxWidth,
                (constraints.maxHeight - footerPlaceable.height).coerceAtLeast(0),
            ),
        )
        return layout(
            constraints.maxWidth,
            constraints.maxHeight,
            placementBlock = TuneScreenPlacement(panelPlaceable, footerPlaceable, constraints),
        )
    }
}
