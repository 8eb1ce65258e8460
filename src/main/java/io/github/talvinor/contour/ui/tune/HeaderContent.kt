/*
 * Restart lambda that calls Header again with the arguments captured at construction when its
 * recompose scope is invalidated.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions

class HeaderContent(private val model: AppModel,
    private val profile: Profile?,
    private val sender: Sender, private val actions: TuneActions,
    private val expanded: Boolean, private val changed: Int) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, `$changed`: Int) {
        // The composer's own changed argument is ignored; the captured flags with the low bit set
        // go through updateChangedFlags instead.
        Header(model, profile,
            sender, actions,
            expanded,
            composer,
            Updater.updateChangedFlags(changed or 1))
    }
}
