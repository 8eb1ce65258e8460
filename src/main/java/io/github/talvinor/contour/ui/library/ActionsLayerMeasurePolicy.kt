package io.github.talvinor.contour.ui.library

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

// Lays out n action buttons in slots from the trailing edge, followed by
// n icons and n labels, one of each per slot.
private class ActionsLayerMeasurePolicy(
    private val offset: () -> Float,
    private val arm: () -> Float,
    private val n: Int,
    private val geo: Geo,
    private val vInset: Int,
    private val mirrored: Boolean,
) : MeasurePolicy {
    /**
     * Precondition: measurables hold n buttons, then n icons, then n labels. With fewer than 3n,
     * indexing throws.
     */
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        val o = offset()
        val a = arm()
        // Width is clamped at 0 because fixed constraints reject negative sizes. Height leaves
        // vInset above and below.
        val btns = (0 until n).map { i ->
            measurables[i].measure(
                androidx.compose.ui.unit.Constraints.fixed(
                    width = (geo.slotWidth(o, a, i) - geo.inset).roundToInt().coerceAtLeast(0),
                    height = (h - vInset * 2).coerceAtLeast(0),
                )
            )
        }
        // Icons (n) then labels (n) measure unconstrained to their natural size.
        val icons = (0 until n).map { measurables[n + it].measure(androidx.compose.ui.unit.Constraints()) }
        val labels = (0 until n).map { measurables[n * 2 + it].measure(androidx.compose.ui.unit.Constraints()) }
        return layout(w, h) {
            val wf = w.toFloat()
            for (i in 0 until n) {
                // Slots start at the trailing edge, pulled in by a negative offset.
                val oFrame = if (o > 0f) 0f else o
                val rightStart = wf + oFrame
                var sx = rightStart
                for (k in 0 until i) sx += geo.slotWidth(o, a, k)
                sx += geo.inset
                val button = btns[i]
                // x is reflected when mirrored; y is never mirrored.
                button.placeRelative((if (mirrored) wf - (sx + button.width) else sx).roundToInt(), vInset)

                val worldX = sx + button.width / 2f
                val labelX = if (mirrored) wf - worldX else worldX
                // Icons travel from a rest point at the vertical centre towards
                // their slot centre, rising by geo.raise.
                val travel = geo.travel(i, o)
                // The rest point lies midway across the revealed strip, which is 340 in the same
                // example.
                val restX = wf + oFrame / 2f
                val restY = h / 2f
                val openIconY = restY - geo.raise
                // Linear interpolation: travel 0 keeps the icon at rest, and travel 1 puts it at
                // its slot centre, raised by geo.raise.
                val iconY = (openIconY - restY) * travel + restY
                val iconX = if (mirrored) {
                    wf - ((worldX - restX) * travel + restX)
                } else {
                    (worldX - restX) * travel + restX
                }

                val icon = icons[i]
                icon.placeRelative((iconX - icon.width / 2f).roundToInt(), (iconY - icon.height / 2f).roundToInt())
                // Labels sit at labelTop from the vertical centre.
                val label = labels[i]
                label.placeRelative((labelX - label.width / 2f).roundToInt(), (restY + geo.labelTop).roundToInt())
            }
        }
    }
}
