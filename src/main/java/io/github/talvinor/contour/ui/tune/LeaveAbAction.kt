package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender

class LeaveAbAction(private val sender: Sender,
    private val model: AppModel, private val profile: Profile?,
    private val variant: Byte) : () -> Unit {

    /**
     * This constructor selects the guarded variant 0.
     */
    constructor(profile: Profile?, sender: Sender, model: AppModel) : this(sender, model, profile, 0)

    override fun invoke() {
        when (variant.toInt()) {
            // Only leaves A/B for a shown profile while the device isn't bypassed and the sender is idle.
            0 -> if (profile != null && !sender.device.abBypassed && !sender.busy) {
                sender.leaveAb(LeaveAbCallback(model, profile, 0))
            }
            // Other variants skip the guard, so profile may be null; variant 1 maps to callback
            // mode 2, the rest to 1.
            1 -> sender.leaveAb(LeaveAbCallback(model, profile, 2))
            else -> sender.leaveAb(LeaveAbCallback(model, profile, 1))
        }
    }
}
