/*
 * Fills a row's accessibility semantics: selection, description, a labelled click that runs
 * LibraryClickAction kind 0 on the side and spec states, a long click only for rows with a
 * profile, and a list of custom actions. Move actions call onLeft or onRight and report success.
 * Row actions do not run the RowAction; each stores a LibraryPendingWipe of its target type and
 * key in pendingWipe and reports success.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import io.github.talvinor.contour.core.Profile

internal class RowSemanticsBlock(
    private val selected: Boolean,
    private val contentDescription: String,
    private val onClickLabel: String,
    private val profile: Profile?,
    private val onLongClickLabel: String,
    private val onLeft: (() -> Unit)?,
    private val onRight: (() -> Unit)?,
    private val empty: Boolean,
    private val actions: List<RowAction>,
    private val extraActions: List<RowAction>,
    private val sideState: MutableState<Side?>,
    private val specState: MutableState<AnimationSpec<Float>?>,
    private val flagState: MutableState<Boolean?>,
    private val leftLabel: String,
    private val rightLabel: String,
    private val labels: ArrayList<String>,
    private val pendingWipe: MutableState<LibraryPendingWipe?>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        val sideState = sideState
        val specState = specState
        val flagState = flagState
        val profile = profile
        val lambda = LibraryClickAction(sideState, specState, 0);
        receiver.selected = selected
        receiver.contentDescription = contentDescription
        receiver[SemanticsActions.OnClick] = AccessibilityAction(
            label = onClickLabel,
            action = lambda)
        // The long click reuses the side state but pairs it with flagState under kind 1, and it is
        // left out entirely when profile is null.
        if (profile != null) {
            receiver.onLongClick(
                label = onLongClickLabel,
                action = LibraryClickAction(sideState, flagState, 1))
        }
        // Left/right moves first, then the row actions unless the row is empty.
        val allActions = listOfNotNull(
            onLeft?.let { onLeft ->
                CustomAccessibilityAction(
                    label = leftLabel,
                    action = { onLeft(); true })
            },
            onRight?.let { onRight ->
                CustomAccessibilityAction(
                    label = rightLabel,
                    action = { onRight(); true })
            },
        ) + if (empty) emptyList<CustomAccessibilityAction>() else buildList<CustomAccessibilityAction> {
            (actions + extraActions).forEachIndexed { index, item ->
                add(
                    CustomAccessibilityAction(
                        label = labels[index],
                        action = {
                            val pendingWipe = pendingWipe
                            val action = item
                            pendingWipe.value = LibraryPendingWipe(action.targetType, action.key)
                            true
                        })
                )
            }
        }
        // Labels are indexed over actions followed by extraActions, so labels needs at least that
        // many entries or the build throws IndexOutOfBoundsException; an empty row with no move
        // callbacks sets an empty list.
        receiver[SemanticsActions.CustomActions] = allActions
    }
}
