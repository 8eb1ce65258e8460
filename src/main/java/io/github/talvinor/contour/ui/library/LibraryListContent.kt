/*
 * Fills a lazy list in a fixed order: header, main profile block, optional archive header and
 * archive block, then the foot. Every item gets a constant string key, so items can keep their
 * state when the archive items appear or disappear. The class only forwards the values, state
 * holders and callbacks it was built with. The same selectedIdState instance goes to the block,
 * the archive block and the foot, so all of them observe one selection value.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.core.Profile

/**
 * Builds the items of the library list: the header, the main block, the archive
 * section (only when there are archived profiles and nothing is selected) and the foot.
 */
internal class LibraryListContent(
    private val archived: List<Profile>,
    private val hasSelection: Boolean,
    private val showArchive: Boolean,
    private val appModel: AppModel,
    private val deviceController: DeviceController,
    private val selectedIds: Set<String>,
    private val libraryActions: LibraryActions,
    private val listOffsetState: State<Float>,
    private val palette: Palette,
    private val profiles: List<Profile>,
    private val newSlotOffsetState: State<Float>,
    private val reorder: Reorder,
    private val focusedId: String?,
    private val sender: Sender,
    private val historyMap: HashMap<String, Float>,
    private val onNewSlot: () -> Unit,
    private val selectedIdState: MutableState<String?>,
    private val sideState: MutableState<Side>,
    private val scrollIndexState: MutableIntState,
    private val onArchiveToggle: (Boolean) -> Unit,
    private val archiveColor: Color,
    private val footerElevation: Dp,
    private val onFooterTap: (Boolean) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(content: LazyListScope) {
        // setOfNotNull turns lastSentId into a set of zero or one id, empty when it is null. The
        // last argument is true only when the device link equals Link.CONNECTED at the time the
        // header composes.
        content.item(
            key = "header",
        ) { LibraryHeader(appModel, deviceController, setOfNotNull(appModel.lastSentId), libraryActions, deviceController.link == Link.CONNECTED) }
        content.item(
            key = "block",
        ) {
            // libraryBlock returns a function of the item scope, which is called at once with
            // this, the LazyItemScope of the block item.
            libraryBlock(
                listOffsetState,
                palette, profiles,
                newSlotOffsetState,
                libraryActions, appModel, selectedIds, reorder, focusedId,
                sender, historyMap, onNewSlot,
                hasSelection,
                selectedIdState,
                sideState, scrollIndexState,
            )(this)
        }
        // A selection hides the whole archive section, header included, even when showArchive is
        // true.
        if (archived.isNotEmpty() && !hasSelection) {
            content.item(
                key = "archive-header",
            ) {
                ArchiveHeader(
                    onArchiveToggle, showArchive,
                    palette,
                    archived,
                )
            }
            // showArchive decides only whether the block appears. The header is always given the
            // current showArchive value and onArchiveToggle.
            if (showArchive) {
                content.item(
                    key = "archive-block",
                ) {
                    ArchiveBlock(
                        archiveColor, archived, libraryActions,
                        selectedIds,
                        appModel,
                        sender, historyMap,
                        onNewSlot,
                        selectedIdState,
                        sideState,
                    )
                }
            }
        }
        // The foot is added on every call, after any archive items, so it is always the last item.
        content.item(
            key = "foot",
        ) {
            LibraryFoot(
                hasSelection, footerElevation,
                onFooterTap, libraryActions,
                selectedIdState,
            )
        }
    }
}
