/*
 * Builds the lazy-list item for the profile library: a single card whose backdrop (a drop shadow
 * plus a surface fill) is drawn under a column of swipe rows, one per profile, closed by a
 * new-profile slot. Each profile row gets its remembered archive/delete and save/restore action
 * lists, a curve preview, reorder callbacks and its flash pulse, and reports swipes back through
 * the shared openId/openSide pair. That pair lets only one row at a time show a swiped side. The
 * trailing slot grows in by scaling its measured height with newSlotReveal, and offers a sync-all
 * action.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.liftShadow
import io.github.talvinor.contour.ui.pal

import kotlin.math.roundToInt

/**
 * The library block item: one lifted card holding a swipe row per profile,
 * followed by the closing new-profile slot.
 */
internal fun libraryBlock(
    blockAlpha: State<Float>,
    palette: Palette,
    profiles: List<Profile>,
    newSlotReveal: State<Float>,
    actions: LibraryActions,
    model: AppModel,
    selectedIds: Set<String>,
    reorder: Reorder,
    flashId: String?,
    sender: Sender,
    offsets: HashMap<String, Float>,
    onFlashConsumed: () -> Unit,
    editing: Boolean,
    openId: MutableState<String?>,
    openSide: MutableState<Side>,
    flashCount: MutableIntState,
): @Composable LazyItemScope.() -> Unit = {
    val surface = palette.surface
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("library_block"),
    ) {
        // Card backdrop behind the rows: lifted drop shadow plus the surface fill.
        val layered = Modifier
            .matchParentSize()
            .graphicsLayer { alpha = blockAlpha.value }
        // One shape drives both the shadow painter and the background fill, so the shadow outline
        // lines up with the card edges.
        val shape = BLOCK
        val shadow = liftShadow(Lift.CARD, pal)
        val shadowContext = LocalGraphicsContext.current.shadowContext
        // The painter is rebuilt only when the shadow context or shadow spec changes, not on every
        // recomposition of the card.
        val painter = remember(shadowContext, shadow) {
            shadowContext.createDropShadowPainter(shape, shadow)
        }
        // Declared before the Column, so it draws underneath the rows. It fills the parent through
        // matchParentSize, and blockAlpha is read inside the graphicsLayer block, so alpha changes
        // update the layer without recomposing the card.
        Box(
            modifier = layered
                .drawBehind { with(painter) { draw(size) } }
                .background(surface, shape),
        )
        // The Column sets the Box's size; the backdrop then stretches to that height.
        Column(modifier = Modifier.fillMaxWidth()) {
            profiles.forEachIndexed { i, profile ->
                val id = profile.id
                // Keying by profile id keeps each row's remembered action lists and swipe state
                // attached to the same profile when the list is reordered.
                key(id) {
                    // Start-side actions are remembered per profile and actions object, so the
                    // lambdas capture the current profile and are recreated only when either
                    // changes.
                    val startActions = remember(profile, actions) {
                        listOf(
                            RowAction(
                                R.string.library_action_archive,
                                "archive",
                                Icons.Outlined.Archive,
                                R.string.library_action_archive_description,
                            ) { actions.archive(profile) },
                            RowAction(
                                R.string.library_action_delete,
                                "delete",
                                Icons.Outlined.Delete,
                                R.string.library_action_delete_description,
                            ) { actions.delete(profile) },
                        )
                    }
                    // End-side actions act on the last-sent copy of the profile: overwrite it or
                    // restore from it.
                    val endActions = remember(profile, actions) {
                        listOf(
                            RowAction(
                                R.string.library_action_save,
                                "overwrite_sent",
                                Icons.Outlined.Save,
                                R.string.library_action_save_description,
                            ) { actions.overwriteSent(profile) },
                            RowAction(
                                R.string.library_action_restore,
                                "restore_sent",
                                Icons.Outlined.Restore,
                                R.string.library_action_restore_description,
                            ) { actions.restoreSent(profile) },
                        )
                    }
                    val isCurrent = id == model.currentId
                    val isSelected = selectedIds.contains(id)
                    // Curve preview: what was last sent to the unit, else the stored bands.
                    val bands = model.history[profile.id]?.sent?.bands ?: profile.bands
                    // Passed through to the row along with the preview bands taken from sent
                    // history.
                    val canRevert = model.canRevertToSent(profile)
                    val shelfForm = model.protocol.caps.shelfForm
                    // The first argument is true only at index 0; every profile row passes false
                    // as the second argument, while the new slot below passes true.
                    val cornerShape = rowShape(i == 0, false)
                    // Every profile row except the last gets a divider, e.g. with three profiles
                    // rows 0 and 1 have one and row 2 does not. The new slot never draws one.
                    val showDivider = i < profiles.size - 1
                    // The current profile is tinted with surface2; all other rows keep the card
                    // surface.
                    val color = if (id == model.currentId) palette.surface2 else surface
                    val fx = reorder.fx(id)
                    val isFirst = i == 0
                    // No move-up callback for the top row. For example, at i = 2 the callback
                    // calls moveActive(id, 1), and at i = 0 it is null.
                    val onMoveUp: (() -> Unit)? =
                        if (i > 0) {
                            { model.moveActive(profile.id, i - 1) }
                        } else {
                            null
                        }
                    // Mirrors move-up: the last row gets null, and any other row moves to i + 1.
                    val onMoveDown: (() -> Unit)? =
                        if (i < profiles.size - 1) {
                            { model.moveActive(profile.id, i + 1) }
                        } else {
                            null
                        }
                    // Only the row that owns the open swipe shows its side.
                    val side = if (openId.value == id) openSide.value else Side.NONE
                    // Only the row whose id matches flashId receives the live flash counter; every
                    // other row gets 0.
                    val pulse = if (id == flashId) flashCount.intValue else 0
                    SwipeRow(
                        profile = profile,
                        isCurrent = isCurrent,
                        isSelected = isSelected,
                        side = side,
                        onSwipe = { swiped ->
                            // A closing row gives up the open id only while it still holds it.
                            openId.value = if (swiped != Side.NONE) profile.id else openId.value.takeIf { it != profile.id }
                            openSide.value = swiped
                        },
                        onClick = { sender.send(model, profile) },
                        onLongClick = { actions.toggleSelected(profile) },
                        onSync = { actions.sync(profile) },
                        startActions = startActions,
                        offsets = offsets,
                        shape = cornerShape,
                        showDivider = showDivider,
                        color = color,
                        endActions = endActions,
                        onEdit = { actions.edit(profile) },
                        pulse = pulse,
                        onFlashConsumed = onFlashConsumed,
                        bands = bands,
                        canRevert = canRevert,
                        shelfForm = shelfForm,
                        fx = fx,
                        isFirst = isFirst,
                        editing = editing,
                        onMoveUp = onMoveUp,
                        onMoveDown = onMoveDown,
                    )
                }
            }
            // A fixed key keeps the slot's state separate from profile rows, and the same string
            // acts as its id in openId.
            key("library-new-slot") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clipToBounds()
                        // Reveals the new-profile slot by scaling its laid-out height.
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints)
                            // The measured height is scaled by the reveal fraction; for example,
                            // 56 px at 0.5 gives 28. Content is still placed at full size, and
                            // clipToBounds hides what falls outside, so a reveal of 0 collapses
                            // the slot entirely.
                            val height = (placeable.height * newSlotReveal.value).roundToInt()
                            layout(placeable.width, height) { placeable.place(0, 0) }
                        },
                ) {
                    // The slot has only a start-side sync-all action, remembered until the actions
                    // object changes.
                    val syncActions = remember(actions) {
                        listOf(
                            RowAction(
                                R.string.library_action_save_all,
                                "sync",
                                Icons.Rounded.Sync,
                                R.string.library_action_save_all_description,
                                actions::syncAll,
                            )
                        )
                    }
                    val shelfForm = model.protocol.caps.shelfForm
                    // With no profiles the slot is also the first row, so it takes the top-row
                    // flag as well.
                    val cornerShape = rowShape(profiles.isEmpty(), true)
                    val color = palette.surface
                    // Same single-open rule as the profile rows, with the slot key standing in for
                    // a profile id.
                    val side = if (openId.value == "library-new-slot") openSide.value else Side.NONE
                    // profile is null, and no end actions or reorder callbacks are passed. Tapping
                    // clears any open swipe before asking for a new profile.
                    SwipeRow(
                        profile = null,
                        isCurrent = false,
                        isSelected = false,
                        side = side,
                        onSwipe = { swiped ->
                            openId.value = if (swiped != Side.NONE) "library-new-slot" else openId.value.takeIf { it != "library-new-slot" }
                            openSide.value = swiped
                        },
                        onClick = {
                            openId.value = null
                            actions.newProfile()
                        },
                        onLongClick = {},
                        onSync = actions::syncAll,
                        startActions = syncActions,
                        offsets = offsets,
                        shape = cornerShape,
                        showDivider = false,
                        color = color,
                        shelfForm = shelfForm,
                        editing = editing,
                    )
                }
            }
        }
    }
}
