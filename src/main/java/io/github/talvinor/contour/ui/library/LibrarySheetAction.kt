/*
 * Clears the sheet state first, then acts by kind: 1 calls onBackup at once, while 0 and every
 * other kind hand leaveAb a callback that sets the sheet or licences flag to true.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.ui.LibraryActions

internal class LibrarySheetAction(
    private val libraryActions: LibraryActions,
    private val state: MutableState<LibrarySheet?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                state.value = null
                // The flag object is read now, so the callback sets this same object whenever it
                // runs.
                val sheet = libraryActions.sheet
                libraryActions.sender.leaveAb { sheet.value = true }
            }
            1 -> {
                state.value = null
                libraryActions.onBackup()
            }
            else -> {
                state.value = null
                val licences = libraryActions.licences
                libraryActions.sender.leaveAb { licences.value = true }
            }
        }
    }
}
