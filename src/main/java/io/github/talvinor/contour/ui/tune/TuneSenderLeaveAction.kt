package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender

/** Calls [Sender.leaveAb] with [change] applied to [model]. */
internal fun leaveMobileAb(sender: Sender, model: AppModel, change: AppModel.() -> Unit): () -> Unit = {
    sender.leaveAb { model.change() }
}
