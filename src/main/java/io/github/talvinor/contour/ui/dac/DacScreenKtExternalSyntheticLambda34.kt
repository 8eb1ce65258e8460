/*
 * Places the bar measured by DacScreenKtExternalSyntheticLambda30 at the top edge; a size of 0
 * places nothing.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope

class DacScreenKtExternalSyntheticLambda34(private val size: Int, private val placeable: Placeable, private val bias: Float, private val half: Int) : Function1<PlacementScope, Unit> {
    override fun invoke(placementScope: PlacementScope) {
        if (size > 0) {
            // A negative bias extends to the left of the center
            val n: Int = if (bias < 0.0f) half - size else half
            with(placementScope) {
                placeable.place(n, 0)
            }
        }
    }
}
