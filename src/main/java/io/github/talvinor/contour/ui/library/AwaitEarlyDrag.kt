/*
 * Watches one pressed pointer on the Initial pass, ahead of child handlers, and returns once that
 * pointer is missing, released, consumed or beyond the slop distance.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

private suspend fun AwaitPointerEventScope.awaitEarlyDrag(
    down: PointerInputChange,
    slop: Float,
): Boolean {
    var event = awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        val change = event.changes.firstOrNull { it.id == down.id } ?: return true
        if (!change.pressed || change.isConsumed) return true
        // Distance is measured from the down position, so slow drift adds up; with slop 8, a total
        // move of (6, 6) is about 8.49 and ends the wait.
        if ((change.position - down.position).getDistance() > slop) return true
        event = awaitPointerEvent(PointerEventPass.Initial)
    }
}
