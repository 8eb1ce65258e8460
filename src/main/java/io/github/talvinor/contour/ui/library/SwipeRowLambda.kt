/*
 * Wrapper for a SwipeRow call that fixes every argument at construction, including both
 * changed-flag words and the default flags. Invoking it replays the call and takes only the
 * Composer from the caller. The changed argument of invoke is not read, so the flags SwipeRow
 * receives depend only on the stored values.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.ShelfForm

internal class SwipeRowLambda(
    private val profile: Profile,
    private val isArchived: Boolean,
    private val isSelected: Boolean,
    private val side: Side,
    private val onSwipe: (Int) -> Unit,
    private val onDelete: (() -> Unit)?,
    private val onMove: () -> Unit,
    private val onOpen: () -> Unit,
    private val tags: List<String>,
    private val historyMap: HashMap<String, List<String>>,
    private val shape: RoundedCornerShape,
    private val showFrame: Boolean,
    private val backgroundColor: Color,
    private val borderColor: Color,
    private val pills: List<String>,
    private val onLongPress: () -> Unit,
    private val isDragging: Boolean,
    private val slot: Int,
    private val onTap: () -> Unit,
    private val segments: List<String>,
    private val hasForm: Boolean,
    private val form: ShelfForm,
    private val rowFx: RowFx,
    private val isWide: Boolean,
    private val isFocused: Boolean,
    private val onEdit: (() -> Unit)?,
    private val onClose: (() -> Unit)?,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // Bit 0 is forced on and the other bits are kept. For example, changedFlags 6 gives 7, and
        // 7 stays 7.
        val dirty = changedFlags or 0b0001
        // The second flag word is passed on exactly as stored, with no bit forced.
        val dirty1 = changedFlags1
        // Both flag words go through updateChangedFlags, but defaultFlags is passed unchanged as
        // the final argument, after the composer.
        SwipeRow(
            profile,
            isArchived,
            isSelected,
            side,
            onSwipe,
            onDelete,
            onMove,
            onOpen,
            tags,
            historyMap,
            shape,
            showFrame,
            backgroundColor,
            borderColor,
            pills,
            onLongPress,
            isDragging,
            slot,
            onTap,
            segments,
            hasForm,
            form,
            rowFx,
            isWide,
            isFocused,
            onEdit,
            onClose,
            composer,
            updateChangedFlags(dirty),
            updateChangedFlags(dirty1),
            defaultFlags,
        )
    }
}
