/*
 * Shows the rename field's label, formatted with the slot number.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.talvinor.contour.R

internal class RenameFieldLabel(slot: Int) {
    /**
     * Narrowed to a Byte, so slots above 127 wrap, for example 128 becomes -128.
     */
    private val slot: Byte = slot.toByte()

    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.tune_rename_field_label, slot.toInt()))
    }
}
