package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import io.github.talvinor.contour.model.AppModel

/** Composes [BandStrip] with the given inputs. */
internal class BandStripContent(
    private val model: AppModel,
    private val flags: BandFlags,
    private val tuneActions: TuneActions,
    private val expanded: Boolean,
) {
    /**
     * This wrapper carries BandStrip's four inputs so it can be composed by invoking the object.
     */
    @Composable
    operator fun invoke() {
        BandStrip(model, flags, tuneActions, expanded)
    }
}
