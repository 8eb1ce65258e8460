package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.sheets.Sheet

/**
 * What runs once A/B is left, by [kind]: 3 opens the sheet of band [first] in [second] (the page's
 * sheet state); 5 switches [first]'s DAC (the editor) to slot [second] and opens what it holds.
 */
@Suppress("UNCHECKED_CAST")
internal class `FocusOwnerImpl$$ExternalSyntheticLambda2`(
    private val first: Any?,
    private val second: Any?,
    private val kind: Byte,
) : () -> Unit {
    override fun invoke() {
        when (kind.toInt()) {
            3 -> (second as MutableState<Sheet?>).value = Sheet.Band(first as Int)
            else -> (first as DacEditor).selectSlot(second as Int)
        }
    }
}
