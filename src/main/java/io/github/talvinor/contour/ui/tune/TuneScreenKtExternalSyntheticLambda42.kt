/*
 * Stores the arguments for one of several composables and calls it with the composer, ignoring the
 * second invoke argument. The untyped first and second fields are cast back according to variant.
 * The flag and changed value go to every target. Each target gets the stored changed value with
 * bit 0 forced on, passed through updateChangedFlags.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.text.style.ResolvedTextDirection
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel
import kotlin.math.MathKt

class TuneScreenKtExternalSyntheticLambda42 : Function2<Any?, Any?, Unit> {
    // 0 and 1 draw a type row, 2 a pass type row, 3 a text field selection handle.
    val variant: Byte
    val first: Any
    val second: Any
    val flag: Boolean
    val changed: Int

    /**
     * This constructor always builds variant 3 and stores a text direction and a selection
     * manager.
     */
    constructor(flag: Boolean, direction: ResolvedTextDirection, manager: TextFieldSelectionManager, changed: Int) {
        variant = 3
        this.flag = flag
        first = direction
        second = manager
        this.changed = changed
    }

    /**
     * Callers must pass 0, 1 or 2 here. Any other value reaches the selection-handle branch, whose
     * casts need a direction and a manager.
     */
    constructor(model: AppModel, type: FilterType, flag: Boolean, changed: Int, variant: Byte) {
        this.variant = variant
        first = model
        second = type
        this.flag = flag
        this.changed = changed
    }

    override fun invoke(composerArg: Any?, flagsArg: Any?) {
        val changed = changed
        val flag = flag
        when (variant.toInt()) {
            // Variants 0 and 1 make the same TypeRow call.
            0 -> {
                val model = first as AppModel
                val type = second as FilterType
                val composer = composerArg as GapComposer
                TuneScreenKt.TypeRow(model, type, flag, composer, Updater.updateChangedFlags(changed or 1))
            }
            1 -> {
                val model = first as AppModel
                val type = second as FilterType
                val composer = composerArg as GapComposer
                TuneScreenKt.TypeRow(model, type, flag, composer, Updater.updateChangedFlags(changed or 1))
            }
            2 -> {
                val model = first as AppModel
                val type = second as FilterType
                val composer = composerArg as GapComposer
                TuneScreenKt.PassTypeRow(model, type, flag, composer, Updater.updateChangedFlags(changed or 1))
            }
            else -> {
                val direction = first as ResolvedTextDirection
                val manager = second as TextFieldSelectionManager
                val composer = composerArg as GapComposer
                // For example, a stored changed value of 4 becomes 5 before updateChangedFlags.
                MathKt.TextFieldSelectionHandle(flag, direction, manager, composer, Updater.updateChangedFlags(changed or 1))
            }
        }
    }
}
