package io.github.talvinor.contour.ui.tune

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

// Places the panel at the top and the footer against the bottom edge.
internal class TuneScreenPlacement(
    private val p: Placeable,
    private val pt: Placeable,
    private val constraints: Constraints,
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            p.place(0, 0)
            // The footer's top sits at maxHeight minus its height, e.g. 800 − 120 = 680. A footer
            // taller than maxHeight gets a negative y.
            pt.place(0, constraints.maxHeight - pt.height)
        }
    }
}
