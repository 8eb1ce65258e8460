/*
 * Handles a Boolean callback for one profile. The variant decides whether the profile is cleared
 * or chosen.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel

class TuneScreenKtExternalSyntheticLambda28(
    val model: AppModel,
    val profile: Profile,
    val variant: Byte,
) : Function1<Any?, Unit> {
    override fun invoke(valueArg: Any?) {
        val checked = valueArg as Boolean
        when (variant.toInt()) {
            0 ->
                if (checked && model.currentId == profile.id) {
                    val id = profile.id
                    model.update(id, { AppModel.cleared(it) })
                    if (id == model.currentId) {
                        model.selectedBand = 0
                        model.scheduleState()
                    }
                }
            // Variant 1, and any other value, ignores the Boolean and calls choose with true.
            1 -> {
                val id = profile.id
                model.choose(id, true)
            }
            else -> {
                val id = profile.id
                model.choose(id, true)
            }
        }
    }
}
