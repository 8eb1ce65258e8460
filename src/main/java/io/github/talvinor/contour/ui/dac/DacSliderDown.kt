/*
 * Runs when a finger goes down on the slider. It seeds the shared drag value from the current
 * value, or from start when there is none, and resets the smoothed pull. It marks the press as
 * moved and primes DacFeel's step, wall state and centre-click arming. It then starts the
 * LiftGuard and calls blocked when applying is switched off.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import io.github.talvinor.contour.ui.kit.DacFeel
import io.github.talvinor.contour.ui.kit.LiftGuard
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class DacSliderDown(
    private val dragValue: Ref.DoubleRef,
    private val valueState: MutableState<Int?>,
    private val start: Int,
    private val pull: Ref.FloatRef,
    private val moved: Ref.BooleanRef,
    private val feel: DacFeel,
    private val guard: LiftGuard,
    private val applies: MutableState<Boolean>,
    private val blocked: MutableState<() -> Unit>
) : (PointerInputChange) -> Unit {

    override fun invoke(change: PointerInputChange) {
        val initial = (valueState.value ?: start).toDouble()
        dragValue.element = initial
        pull.element = 0.0f
        moved.element = true
        val step = initial.roundToInt()
        feel.step = step
        feel.wallDone = 0
        // Arming is off when the press starts at 0, so no centre click fires on leaving 0.
        // DacSliderDrag re-arms it once the value is 2 or more away from 0.
        feel.homeArmed = step != 0
        guard.start(change.uptimeMillis, change.position, dragValue.element.roundToInt())
        if (!applies.value) {
            blocked.value.invoke()
        }
    }
}
