/*
 * Handles each horizontal drag step. It turns the finger movement into a fractional slider value
 * clamped to min..max and reports each change of the rounded value through move. It also feeds the
 * LiftGuard and keeps a smoothed finger speed in pull. Unless the guard is settling, it plays
 * haptics from DacFeel: a click at the walls, a click on reaching or crossing the centre, and a
 * tooth for every other step.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.talvinor.contour.ui.kit.DacFeel
import io.github.talvinor.contour.ui.kit.LiftGuard
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

class DacSliderDrag(
    private val applies: MutableState<Boolean>,
    private val dragValue: Ref.DoubleRef,
    private val sign: Float,
    private val max: Int,
    private val min: Int,
    private val impl: PointerInputScope,
    private val valueState: MutableState<Int?>,
    private val move: MutableState<(Int) -> Unit>,
    private val guard: LiftGuard,
    private val pull: Ref.FloatRef,
    private val feel: DacFeel
) : Function2<PointerInputChange, Float, Unit> {
    override fun invoke(
        change: PointerInputChange,
        amount: Float
    ) {
        change.consume()
        if (!applies.value) {
            return
        }
        val accumulate = dragValue.element
        val dragPx = sign.toDouble() * amount
        val width = impl.size.width
        // Pixels scale to value units across the full width. For example, with width 300, min -10,
        // max 10, sign 1 and amount 15, the value moves by 15*20/300 = 1.0. The width is floored
        // at 1 so a zero width cannot divide by zero.
        val raw = dragPx * (max - min) / width.coerceAtLeast(1) + accumulate
        dragValue.element = raw
        // Whether the drag went past either end before clamping
        val overshoot = raw < min || raw > max
        // The clamped fraction is kept between events, so small moves add up until the rounded
        // value changes.
        dragValue.element = raw.coerceIn(min.toDouble(), max.toDouble())
        val newVal = dragValue.element.roundToInt()
        if (newVal != valueState.value) {
            move.value.invoke(newVal)
        }
        guard.move(change.uptimeMillis, change.position, newVal)
        // Smoothed drag speed, used to scale the haptic intensity
        val followAccom = pull.element * 0.6f
        val instantPull = abs(amount) / impl.density
        val uptime = change.uptimeMillis
        val dt = uptime - change.previousUptimeMillis
        // Pull is dp per millisecond, blended 40% new and 60% old. For example, amount 8 at
        // density 2 over dt 16 gives 4/16*0.4 = 0.1, plus 0.6 times the old pull. A dt of 0 is
        // floored to 1.
        pull.element = instantPull / dt.coerceAtLeast(1L) * 0.4f + followAccom
        // While the guard is settling the value still moves and move is still called, but no
        // haptics play and feel.step keeps its old value.
        if (guard.settling(uptime)) {
            return
        }
        val spring = pull.element.coerceAtMost(1.0f)
        val previous = feel.step
        feel.step = newVal
        val p = spring.coerceIn(0.0f, 1.0f)
        val haptics = feel.haptics
        val edge = if (newVal <= feel.min) -1 else if (newVal >= feel.max) 1 else 0
        run {
            if (edge == 0) {
                feel.wallDone = 0
            } else if (edge != feel.wallDone && (previous != newVal || overshoot)) {
                feel.wallDone = edge
                haptics.dragClick(p * 0.2f + 0.6f)
                return@run
            }
            if (newVal != previous) {
                // The centre click needs a centred slider and arming. It fires on landing on 0 or
                // jumping across it, for example from 1 to -1, and then disarms.
                if (feel.centred && feel.homeArmed &&
                    (newVal == 0 || previous > 0 && newVal < 0 || previous < 0 && newVal > 0)
                ) {
                    // Crossed or reached the centre
                    feel.homeArmed = false
                    haptics.dragClick(0.7f)
                } else {
                    val progress = if (feel.centred) {
                        abs(newVal).toFloat() / feel.reach
                    } else {
                        (newVal - feel.min).toFloat() / feel.span
                    }
                    // For example, with p 0.5 and progress 0.5 the intensity is 0.05+0.15+0.55 =
                    // 0.75. Its largest possible value is 1.0, so the floor of 1.0 only guards the
                    // limit.
                    val intensity = p * 0.1f + (progress.coerceIn(0.0f, 1.0f) * 0.3f + 0.55f)
                    haptics.dragTooth(intensity.coerceAtMost(1.0f))
                }
            }
        }
        // Re-arms the centre click once the value is at least 2 away from 0. This needs the drag
        // to move away from the centre before the next crossing clicks again.
        if (abs(newVal) >= 2) {
            feel.homeArmed = true
        }
        return
    }
}
