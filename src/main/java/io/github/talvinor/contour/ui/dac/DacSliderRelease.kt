/*
 * Ends a slider drag. A release time from a normal lift commits a final value, while a null time
 * cancels.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.ui.kit.LiftGuard
import kotlin.jvm.internal.Ref

class DacSliderRelease(
    private val moved: Ref.BooleanRef,
    private val applies: MutableState<Boolean>,
    private val guard: LiftGuard,
    private val valueState: MutableState<Int?>,
    private val cancel: MutableState<() -> Unit>,
    private val move: MutableState<(Int) -> Unit>,
    private val commit: MutableState<(Int) -> Unit>
) : (Long?) -> Unit {

    // A null release time means the drag was cancelled
    override fun invoke(releaseTime: Long?) {
        // Clearing moved first stops the gesture's finally block from cancelling a drag that ends
        // here.
        moved.element = false
        if (releaseTime != null && applies.value) {
            // A non-null result from the guard replaces the dragged value: it is sent through move
            // and then committed. With a null result, the current valueState is committed, if
            // there is one.
            val released = guard.release(releaseTime)
            if (released != null) {
                move.value.invoke(released)
            }
            val to = released ?: valueState.value
            if (to != null) {
                commit.value.invoke(to)
            }
        } else if (releaseTime == null) {
            cancel.value.invoke()
        }
        return
    }
}
