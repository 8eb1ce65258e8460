package io.github.talvinor.contour.ui.kit

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp

/**
 * Which branch runs depends on classId, and action must be the type that branch casts it to: a
 * MutableState of a function, a PointerEventPass, or a PointerInputChange.
 */
class PressStartLambda(
    private val classId: Int,
    private val action: Any,
) {
    suspend operator fun AwaitPointerEventScope.invoke(): Any? =
        when (classId) {
            // Runs the current action on the first down, consumed or not.
            0 -> {
                // The Initial pass sees the down before children handle it in the Main pass.
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                @Suppress("UNCHECKED_CAST")
                val state = action as MutableState<() -> Unit>
                state.value()
                Unit
            }

            // Returns the up change, or null if the gesture is cancelled.
            2 -> {
                val pass = action as PointerEventPass
                waitForUpOrCancellation(pass = pass)
            }

            // Follows the down pointer: true once it lifts inside the bounds, false when it
            // is consumed, leaves the bounds, disappears or stops being pressed.
            else -> {
                val down = action as PointerInputChange
                var upDetected = false
                while (true) {
                    val event = awaitPointerEvent(pass = PointerEventPass.Main)
                    // A pointer missing from the event ends the wait with false.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.isConsumed &&
                        change.position.x >= 0f && change.position.x < size.width.toFloat() &&
                        change.position.y >= 0f && change.position.y < size.height.toFloat()
                    ) {
                        val isUpCancelled = change.changedToUp()
                        // Consumed so other handlers skip a change already claimed here.
                        change.consume()
                        if (isUpCancelled) {
                            upDetected = true
                            break
                        }
                        if (!change.pressed) {
                            break
                        }
                    } else {
                        break
                    }
                }
                upDetected
            }
        }
}
