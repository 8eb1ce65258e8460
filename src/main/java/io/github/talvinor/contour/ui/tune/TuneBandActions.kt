/*
 * Builds click handlers that give a tap haptic, then either add a band to the model or delete its
 * selected band.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.kit.Haptics

internal fun addBandAction(model: AppModel, haptics: Haptics): () -> Unit = {
    haptics.tap()
    model.addBand(0.0, null)
}

internal fun deleteBandAction(model: AppModel, haptics: Haptics): () -> Unit = {
    haptics.tap()
    model.deleteBand(model.selectedBand)
}
