package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags

class SheetFrameContent(
    val onDismiss: () -> Unit,
    val expanded: Boolean,
    val visible: Boolean,
    val content: ComposableLambdaImpl,
    val flags: Int,
    mode: Int,
) : (GapComposer, Int) -> Unit {
    val mode: Byte = mode.toByte()

    override fun invoke(composer: GapComposer, changed: Int) {
        // Calls SheetFrame again with the stored arguments; the captured flags get their low bit
        // set before being passed on.
        val updateChangedFlags: Int = updateChangedFlags(this.flags or 1)
        AppSheetsKt.SheetFrame(this.onDismiss, this.expanded, this.visible, this.content, composer, updateChangedFlags, this.mode.toInt())
    }
}
