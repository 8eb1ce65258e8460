package io.github.talvinor.contour.ui.library

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import io.github.talvinor.contour.ui.LibraryActions

@Composable
internal fun AnimatedVisibilityScope.LibraryBottomContent(
    height: Dp,
    onSelect: (SelectAction) -> Unit,
    libraryActions: LibraryActions,
    sheetState: MutableState<LibrarySheet?>,
) {
    // Only the callback and the actions object are keys; the sheet state is captured as is.
    val onBackIcon = remember(onSelect) {
        { sheetState.value = null; onSelect(true) }
    }
    // Keyed on libraryActions only, so a new actions object rebuilds this callback. Kind 1 clears
    // the open sheet and then calls onBackup.
    val onBackup = remember(libraryActions) {
        LibrarySheetAction(libraryActions, sheetState, 1)
    }
    val onLicences = remember(libraryActions) {
        // Kind 2 takes the else branch: it clears the sheet, then sets licences inside the block
        // passed to sender.leaveAb.
        LibrarySheetAction(libraryActions, sheetState, 2)
    }
    // Kind 0 opens the service screen once A/B is left.
    val onService = remember(libraryActions) { LibrarySheetAction(libraryActions, sheetState, 0) }
    LibraryBottom(
        height,
        onBackIcon,
        onBackup,
        onLicences,
        onService,
    )
}
