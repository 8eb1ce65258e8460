/*
 * Dismisses the open swipe row when a press starts outside its stored bounds. Each gesture's first
 * down is read in the Initial pass, ahead of child handlers, and tested against the open row's
 * rect from rowCoords. On a miss, the row is closed and the gesture's changes are consumed until
 * it ends. The factory passes one state as both openIdState and openId, so reading and clearing
 * touch the same value.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Closes the open row when a press lands outside it and swallows the rest of that gesture.
private class LibraryScreenPointerHandler(
    private val openIdState: MutableState<String?>,
    private val rowCoords: HashMap<String, Rect>,
    private val rootOrigin: State<Offset>,
    private val openId: MutableState<String?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a press that a child already consumed still count.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // With no row open there is nothing to close, so the gesture is ignored.
            val id = openIdState.value ?: return@awaitEachGesture
            val rect = rowCoords[id]
            // The local position is shifted by rootOrigin before the test: a down at (10, 20) with
            // origin (0, 100) is tested as (10, 120). A row with no stored rect counts as a miss
            // and gets closed.
            if (rect != null && rect.contains(down.position + rootOrigin.value)) return@awaitEachGesture
            openId.value = null
            down.consume()
            // Consumes every change until no pointer is pressed, so the later events of the
            // dismissing press arrive already consumed.
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { it.consume() }
            } while (event.changes.any { it.pressed })
        }
    }
}

/** The library list's outside press: closes the row [openId] names when a press lands outside it. */
internal fun libraryScreenPointerHandler(
    openId: MutableState<String?>,
    rowCoords: HashMap<String, Rect>,
    rootOrigin: State<Offset>,
): PointerInputEventHandler = LibraryScreenPointerHandler(openId, rowCoords, rootOrigin, openId)
