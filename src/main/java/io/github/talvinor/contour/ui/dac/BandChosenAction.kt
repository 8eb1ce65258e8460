/*
 * Tap handler for a band choice: it does nothing when band equals selected, and otherwise calls
 * onBand(band), or onNone() when useBand is false.
 */
package io.github.talvinor.contour.ui.dac

internal class BandChosenAction(
    private val band: Int,
    private val selected: Int?,
    private val useBand: Boolean,
    private val onBand: (Int) -> Unit,
    private val onNone: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // A null selected never matches, so with nothing chosen yet the tap always fires one of
        // the two callbacks.
        if (selected == null || band != selected) if (useBand) onBand(band) else onNone()
    }
}
