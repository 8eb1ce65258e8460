/*
 * Renders a list of profiles as one padded, filled column of swipe rows, each with unarchive and
 * delete actions plus send, open and restore callbacks. Which row has a side open is shared state:
 * selectedId and selectedSide hold one id and one side for the whole block. Each row reads that
 * side only when selectedId matches its own id, so at most one row shows an open side at a time.
 * Multi-selection is kept apart and comes from selectedIds.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.ProfileHistory
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions

// The archive block: one filled background with BLOCK corners, holding a swipe row
// for each archived profile.
@Composable
internal fun ProfileBlock(
    profiles: List<Profile>,
    blockColor: Color,
    selectedIds: Set<String>,
    selectedId: MutableState<String?>,
    selectedSide: MutableState<Side>,
    histories: HashMap<String, Float>,
    model: AppModel,
    sender: Sender,
    libraryActions: LibraryActions,
    onRowClick: () -> Unit,
) {
    // Padding comes before background, so the filled shape is inset 16 dp on each side instead of
    // spanning the full width.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(blockColor, BLOCK)
            .testTag("archive_block"),
    ) {
        profiles.forEachIndexed { index, profile ->
            val id = profile.id
            // Keyed so an item's composition state follows the profile when rows
            // reorder or others are archived/deleted above it, instead of following
            // the position.
            key(id) {
                // Rebuilt only when the profile or the actions change.
                val swipeActions = remember(profile, libraryActions) {
                    // Unarchive clears the archived flag through model.update by profile id, while
                    // delete is handed to libraryActions.
                    listOf(
                        RowAction(
                            R.string.library_action_unarchive,
                            "restore",
                            Icons.Outlined.Unarchive,
                            R.string.library_action_unarchive_description,
                            { model.update(profile.id) { it.copy(archived = false) } },
                        ),
                        RowAction(
                            R.string.library_action_delete,
                            "delete",
                            Icons.Filled.Delete,
                            R.string.library_action_delete_description,
                            { libraryActions.delete(profile) },
                        ),
                    )
                }
                // The bands last sent to the device, or the saved ones if none were sent.
                val storedBands = model.history[profile.id]?.sent?.bands ?: profile.bands
                // The revert check and the protocol capabilities are read again on every
                // recomposition, not remembered.
                val canRevertToSent = model.canRevertToSent(profile)
                val caps = model.protocol.caps
                // Row position drives the shape and the boolean after it. With three profiles,
                // rows 0 and 1 pass true and row 2 passes false. A lone profile counts as both
                // first and last for rowShape.
                SwipeRow(
                    profile,
                    false,
                    id in selectedIds,
                    if (selectedId.value == id) selectedSide.value else Side.NONE,
                    remember(profile) {
                        { s: Side ->
                            val old = selectedId.value
                            // Opening a side always claims the selection for this row, replacing
                            // any other row's, while closing clears it only if this row still owns
                            // it. Example: row A is open, then row B opens, so selectedId becomes
                            // B. When A then reports NONE, old is B rather than A, so B stays
                            // selected.
                            if (s != Side.NONE) {
                                selectedId.value = id; selectedSide.value = s
                            } else if (old == id) {
                                selectedId.value = null
                            }
                        }
                    },
                    remember(sender, model, profile) {
                        { sender.send(model, profile) }
                    },
                    remember(libraryActions, profile) {
                        { libraryActions.open(profile.id) }
                    },
                    remember(libraryActions, profile) {
                        { model.update(profile.id) { it.copy(archived = false) } }
                    },
                    swipeActions,
                    histories,
                    rowShape(index == 0, index == profiles.size - 1),
                    index < profiles.size - 1,
                    blockColor,
                    blockColor,
                    null,
                    null,
                    true,
                    0,
                    onRowClick,
                    storedBands,
                    canRevertToSent,
                    caps.shelfForm,
                    null,
                    false,
                    false,
                    null,
                    null,
                )
            }
        }
    }
}
