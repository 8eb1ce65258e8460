package io.github.talvinor.contour.ui.tune

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import io.github.talvinor.contour.model.AppModel

/**
 * [PointerInputEventHandler] that marks the start and end of a gesture on [model].
 *
 * Two flavours, distinguished by [finalPass]:
 *  - Initial pass (false): opens the gesture (gestureOpen=true, clears
 *    gestureRecorded) on a finger-down while no gesture is open.
 *  - Final pass (true): closes the gesture (endGesture()) on any event in
 *    which no pointer change is pressed.
 */
class TuneGestureHandler(
    private val model: AppModel,
    private val finalPass: Boolean,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            if (finalPass) {
                // Final pass: close the gesture when no pointer is pressed.
                while (true) {
                    // The Final pass arrives after child handlers have processed the event, so the
                    // gesture closes only once they have seen the release.
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    if (event.changes.none { it.pressed }) {
                        model.endGesture()
                    }
                }
            } else {
                // Initial pass: open the gesture on a finger-down.
                while (true) {
                    // The Initial pass arrives before child handlers, so the gesture is open
                    // before they record anything.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val anyDown = event.changes.any { it.changedToDown() }
                    // Checking gestureOpen keeps a second finger landing mid-gesture from clearing
                    // what the first has already recorded.
                    if (anyDown && !model.gestureOpen) {
                        model.gestureOpen = true
                        model.gestureRecorded.clear()
                    }
                }
            }
        }
    }
}
