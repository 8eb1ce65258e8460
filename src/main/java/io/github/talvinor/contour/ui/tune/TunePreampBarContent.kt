/*
 * Passes every argument unchanged and in the same order to PreampBar, so the preamp bar is drawn
 * exactly as PreampBar draws it, with the given modifier.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender

@Composable
private fun TunePreampBarContent(
    model: AppModel,
    profile: Profile?,
    customValue: Double?,
    enabled: Boolean,
    wide: Boolean,
    sender: Sender,
    modifier: Modifier,
) {
    PreampBar(model, profile, customValue, enabled, wide, sender, modifier)
}
