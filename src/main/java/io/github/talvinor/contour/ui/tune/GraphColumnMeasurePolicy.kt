/*
 * Measures header, graph and tray as three slots stacked top to bottom, with an 8dp gap between
 * each pair. Header and tray take their natural heights first, because the graph's height is
 * derived from both; the graph is then fixed to the full width.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Header, graph and tray stacked; the graph takes the height left in the viewport,
// but never less than GRAPH_MIN.
internal class GraphColumnMeasurePolicy(
    private val viewport: Int,
    private val top: Dp,
) : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val header = measurables[0]
        val graph = measurables[1]
        val tray = measurables[2]
        val gap = 8.dp.roundToPx()
        val innerWidth = Constraints(maxWidth = constraints.maxWidth)
        val hp = header.first().measure(innerWidth)
        val tp = tray.first().measure(innerWidth)
        // With a 2000px viewport, a 100px top, a 300px header, a 400px tray and a 16px gap, the
        // graph gets 2000-100-300-400-32 = 1168px. If that falls below GRAPH_MIN in pixels, the
        // minimum wins and the column grows past the viewport.
        val gh = maxOf(
            GRAPH_MIN.roundToPx(),
            viewport - top.roundToPx() - hp.height - tp.height - gap * 2,
        )
        val gp = graph.first().measure(Constraints.fixed(constraints.maxWidth, gh))
        // Reports the stacked content height rather than the viewport.
        return layout(constraints.maxWidth, hp.height + gap + gh + gap + tp.height) {
            hp.place(0, 0)
            gp.place(0, hp.height + gap)
            tp.place(0, hp.height + gap + gh + gap)
        }
    }
}
