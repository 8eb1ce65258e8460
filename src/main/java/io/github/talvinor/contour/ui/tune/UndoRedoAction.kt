/*
 * Moves one EqState between the undo and redo lists of a profile's history and applies it through
 * model.applyEq.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Steps back or forward through the current profile's EQ history and
// applies the restored state. Each side keeps at most 100 entries.
class UndoRedoAction(private val model: AppModel,
    private val redo: Boolean) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Returns early with no current profile, no history for its id, or an empty list to take
        // from.
        val current = model.current ?: return
        val id = current.id
        val h = model.history[id] ?: return
        if (redo) {
            val next = h.redo.lastOrNull() ?: return
            // The state being left joins undo; if undo already has 100 entries, takeLast drops the
            // oldest, keeping 100.
            model.history[id] = h.copy(
                undo = (h.undo + EqState(current)).takeLast(100),
                redo = h.redo.dropLast(1),
            )
            model.applyEq(id, next)
        } else {
            val prev = h.undo.lastOrNull() ?: return
            model.history[id] = h.copy(
                undo = (h.undo.dropLast(1)),
                redo = (h.redo + EqState(current)).takeLast(100),
            )
            model.applyEq(id, prev)
        }
    }
}
