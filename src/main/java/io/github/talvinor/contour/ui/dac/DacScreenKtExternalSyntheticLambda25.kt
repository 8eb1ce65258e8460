/*
 * Draws a segmented selector for one DAC setting inside a BoxWithConstraints. It splits the
 * measured width into one equal segment per option and draws a raised accent highlight whose
 * offset follows the animated fraction state. It then emits a full-size row with one weighted,
 * clipped cell per option. Each cell has a remembered press-start action, a remembered click
 * handler (DacScreenKtExternalSyntheticLambda33), a test tag and a centered translated label whose
 * color marks the selected index. The highlight is emitted before the row, so the labels are drawn
 * over it.
 */
package io.github.talvinor.contour.ui.dac

import android.content.Context

import androidx.compose.foundation.ScrollKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.text.TextStyle

import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.ui.ContourAppAction
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.ThemeKt
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.GridKt
import io.github.talvinor.contour.ui.kit.Haptics

/**
 * selected is the current option index, or null when nothing is chosen; fraction is read as a
 * Float segment position that places the highlight.
 */
class DacScreenKtExternalSyntheticLambda25(private val setting: DacSetting, private val selected: Int?, private val shape: RoundedCornerShape, private val palette: Palette, private val fraction: State<Number>, private val enabled: Boolean, private val haptics: Haptics, private val onSelect: (Int) -> Unit, private val onRejected: () -> Unit, private val context: Context) : Function3<BoxWithConstraintsScopeImpl, GapComposer, Int, Unit> {

    /**
     * Runs as the content of a BoxWithConstraints; n carries change flags for the scope argument,
     * and the body is skipped when nothing it reads has changed.
     */
    override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScopeImpl, composer: GapComposer, n: Int) {
        val options = setting.options
        var changed = n
        // When the caller left the scope's change bits unset (n and 6 is 0), the composer fills
        // them in: 4 if the scope differs from last time, 2 if it is the same.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(boxWithConstraintsScope)) 4 else 2
        }
        // The body executes when bit 0 is set or the flags are not exactly the unchanged pattern
        // (changed and 19 equal to 18); otherwise the else branch skips the whole group.
        if (composer.shouldExecute(changed and 1, (changed and 19) != 18)) {
            // Every option gets an equal share of the available width
            val segmentWidth = boxWithConstraintsScope.getMaxWidth_D9Ej5fM() / options.size
            // The highlight is drawn only when some option is selected; e.g. 3 options across
            // 300dp give 100dp segments, and a fraction of 1.5 puts the highlight at 150dp,
            // halfway between the second and third segments.
            if (selected != null) {
                composer.startReplaceGroup(20154449)
                // The highlight slides along with the animated selection position
                val offset = fraction.value.toFloat() * segmentWidth
                BoxKt.Box(
                    ScrollKt.background_bw27NRU(
                        ThemeKt.lift(SizeKt.fillMaxHeight(SizeKt.width_3ABfNKs(OffsetKt.`offset_VpY3zN4$default`(Modifier.Companion, offset), segmentWidth), 1.0f), shape, Lift.RAISED, composer, 0),
                        palette.accent,
                        shape
                    ),
                    composer, 0
                )
                composer.end(false)
            } else {
                // The empty group has its own key, so switching selected between null and a value
                // replaces the highlight group instead of reusing slots that don't match.
                composer.startReplaceGroup(624913812)
                composer.end(false)
            }
            // The row fills the whole box, lays its cells out from the start edge and aligns them
            // to the top; its layout node is emitted by hand below.
            val modifier: FillElement = SizeKt.FillWholeMaxSize
            val measurePolicy: RowMeasurePolicy = RowKt.rowMeasurePolicy(OffsetKt.Start_2, Alignment.Companion.Top, composer, 0)
            val groupHash: Int = composer.compositeKeyHashCode.hashCode()
            val scope: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
            val factory: Modifier = AbsoluteAlignment.materializeModifier(composer, modifier)
            // The existing node is reused on recomposition, and a new one is created only while
            // inserting; the setters that follow must run between startReusableNode and the
            // matching end(true).
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            // The measure policy, composition locals and key hash are set before reconcile_impl,
            // and the modifier is set after it.
            Updater.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            Updater.set_impl(composer, scope, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            Updater.set_impl(composer, groupHash, ComposeUiNode.Companion.SetCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, factory, ComposeUiNode.Companion.SetModifier)
            // One replace group wraps all option cells and is closed by end(false) after the loop.
            composer.startReplaceGroup(950589610)
            // Every cell gets weight 1 and fills the full height, so cells share the row width
            // equally and line up with segmentWidth; each cell is clipped to the same shape as the
            // highlight.
            options.forEachIndexed { index2, option ->
                val modifier = ClipKt.clip(SizeKt.fillMaxHeight(LayoutWeightElement(1.0f, true), 1.0f), shape)
                // The press-start action is rebuilt only when the index, the selected value or the
                // haptics instance changes, or when the slot is still empty on first composition;
                // otherwise the remembered instance is reused.
                val shouldExecute = composer.changed(index2) or composer.changed(selected) or composer.changedInstance(haptics)
                val rememberedValue = composer.rememberedValue()
                val prepare = if (shouldExecute || rememberedValue === Composer.Companion.Empty) {
                    val pressStart = ContourAppAction(index2, selected, haptics)
                    composer.updateRememberedValue(pressStart)
                    pressStart
                } else {
                    rememberedValue
                } as Function0<Unit>
                // pressStart receives the enabled flag together with the remembered press-start
                // action.
                val modifier2 = GridKt.pressStart(modifier, enabled, prepare, composer, 0, 0)
                // The click handler is rebuilt whenever any value it captures changes: enabled,
                // index, selected, onSelect, haptics or onRejected.
                val value = composer.changed(enabled) or composer.changed(index2) or composer.changed(selected) or composer.changed(onSelect) or composer.changedInstance(haptics) or composer.changed(onRejected)
                val rememberedValue2 = composer.rememberedValue()
                val onClick = if (value || rememberedValue2 === Composer.Companion.Empty) {
                    val clickable = DacScreenKtExternalSyntheticLambda33(enabled, index2, selected, onSelect, haptics, onRejected)
                    composer.updateRememberedValue(clickable)
                    clickable
                } else {
                    rememberedValue2
                } as Function0<Unit>
                // The click modifier wraps the press-start modifier; the tag has the form
                // dac_option_<setting id>_<index>, so the third option of a setting with id x is
                // tagged dac_option_x_2.
                val tag = TestTagKt.testTag(ScrollKt.`clickable_oSLSa3U$default`(modifier2, false, null, null, onClick, 15), "dac_option_${setting.id}_$index2")
                val measureBlock: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                val groupHash2: Int = composer.compositeKeyHashCode.hashCode()
                val scope2: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
                val modifier3: Modifier = AbsoluteAlignment.materializeModifier(composer, tag)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(LayoutNode.Constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, measureBlock, ComposeUiNode.Companion.SetMeasurePolicy)
                Updater.set_impl(composer, scope2, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                Updater.set_impl(composer, groupHash2, ComposeUiNode.Companion.SetCompositeKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, modifier3, ComposeUiNode.Companion.SetModifier)
                // Each option must be a String, because the cast throws otherwise; its text is
                // passed through CoreText.translate with the context.
                val label = CoreText.translate(context, option as String)
                val segment: TextStyle = Type.segment
                // The selected index uses onAccent so that it reads against the accent highlight;
                // every other option uses palette.text, and so does every option when nothing is
                // selected.
                TextKt.Text_Nvy7gAk(label, null, if (selected == null || index2 != selected) {
                    palette.text
                } else {
                    palette.onAccent
                }, 0L, null, 0L, null, 0L, 0, false, 1, 0, segment, composer, 0, 24576, 114682)
                // Closes this cell's layout node.
                composer.end(true)
            }
            composer.end(false)
            // Closes the row node opened by the first startReusableNode.
            composer.end(true)
        } else {
            // Nothing the content reads has changed, so the composer keeps what it emitted last
            // time.
            composer.skipToGroupEnd()
        }
    }
}
