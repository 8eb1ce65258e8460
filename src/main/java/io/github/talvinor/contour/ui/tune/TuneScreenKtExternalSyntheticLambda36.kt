/*
 * Receives a Double from a parameter control and writes it into one profile through model.update,
 * using a ParamSetter built from the captured param and the new value.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda8
import io.github.talvinor.contour.model.Sender

class TuneScreenKtExternalSyntheticLambda36(
    val sender: Sender,
    val model: AppModel,
    val profileId: String,
    val index: Int,
    val key: String,
    val param: Param,
) : Function1<Any?, Unit> {
    override fun invoke(valueArg: Any?) {
        val value = valueArg as Double
        val sender = sender
        // Edits are ignored while A/B is bypassed or busy.
        if (!sender.device.abBypassed && !sender.abBusy) {
            val model = model
            val profileId = profileId
            val key = key
            // Only the current profile is edited. A value that arrives for any other profile id is
            // dropped.
            if (model.currentId == profileId) {
                model.update(profileId, AppModelLambda8(0.toByte(), index, model, profileId, key, ParamSetter(param, value)))
            }
        }
    }
}
