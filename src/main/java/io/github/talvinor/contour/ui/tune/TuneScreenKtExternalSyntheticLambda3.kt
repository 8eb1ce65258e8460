/*
 * Composes a layout node by hand, aligned top-start with padding, and places TuneFoot inside it.
 * The steps run in this order: start a reusable node; create it while inserting or reuse it
 * otherwise; write its measure policy, composition locals, key hash and modifier; compose
 * TuneFoot; end the node. Only the bottom padding comes from the caller. The other captured values
 * go straight to TuneFoot.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

class TuneScreenKtExternalSyntheticLambda3(
    val bottomPadding: Float,
    val model: AppModel,
    val profile: Profile,
    val controller: DeviceController,
    val sender: Sender,
    val editor: DacEditor,
    val actions: TuneActions,
) : Function2<Any?, Any?, Unit> {
    override fun invoke(composerArg: Any?, flagsArg: Any?) {
        val composer = composerArg as GapComposer
        val flags = flagsArg as Int
        if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
            // 16 horizontal, 8 top and the given bottom padding
            val modifier = OffsetKt.`padding_qDBjuR0$default`(
                OffsetKt.`padding_VpY3zN4$default`(Modifier, 16.0f, 0.0f, 2),
                0.0f, 8.0f, 0.0f, bottomPadding, 5
            )
            // Aligns the child to top-start. False means the child does not receive the parent's
            // minimum constraints.
            val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            // These values are gathered before startReusableNode and written into the node by the
            // set_impl calls below.
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
            composer.startReusableNode()
            // A new node is created only while the composer is inserting. On recomposition the
            // existing node is reused.
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
            Updater.set_impl(composer, map, ComposeUiNode.SetResolvedCompositionLocals)
            Updater.set_impl(composer, hashCode, ComposeUiNode.SetCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
            // Same combined flags as the other TuneControls callers: a fixed base ORed with
            // DacEditor's stability shifted left 12 bits.
            val changed = 0x1208 or (DacEditor.`$stable` shl 12)
            TuneScreenKt.TuneFoot(model, profile, controller, sender, editor, actions, composer, changed)
            // Closes the node opened by startReusableNode. Without it, the node's group would stay
            // open.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
