/*
 * Follows one pointer after its down until the gesture is decided, then returns 1 for an
 * unconsumed release, 2 when it claims a horizontal drag, or 3 to leave the gesture alone.
 * Movement is summed into total, with x multiplied by sign, until its length passes slop, and then
 * the larger axis decides. A closed row refuses a non-negative x drag unless hasLeft is set, and
 * otherwise records dragSide from the direction.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.swipeRowPhase(
    total: Ref.ObjectRef<Offset>,
    slop: Float,
    wasOpen: Boolean,
    hasLeft: MutableState<Boolean>,
    dragSide: Ref.ObjectRef<Side>,
    down: PointerInputChange,
    sign: Float,
): Int {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        // A pointer that has vanished from the event gives 3.
        val tracked = event.changes.firstOrNull { it.id == down.id } ?: return 3
        val changedToUp = tracked.changedToUp()
        // A consumed release or any consumed move means another handler owns the gesture.
        if (changedToUp) return if (tracked.isConsumed) 3 else 1
        if (tracked.isConsumed) return 3
        val change = tracked.positionChange()
        val target = total
        val lhs = target.element
        target.element = Offset(
            lhs.x + change.x * sign,
            lhs.y + change.y,
        )
        if (total.element.getDistance() > slop) {
            val total3 = total.element
            return if (abs(total3.x) > abs(total3.y)) {
                // With slop 8 on a closed row, total (12, 3) without hasLeft gives 3, while (−12,
                // 3) sets RIGHT, consumes the move and gives 2.
                if (!wasOpen && total3.x >= 0.0f && !hasLeft.value) {
                    return 3
                }
                if (!wasOpen) {
                    dragSide.element = if (total3.x < 0.0f) Side.RIGHT else Side.LEFT
                }
                tracked.consume()
                2
            } else {
                3
            }
        }
    }
}
