/*
 * Emits haptic ticks while a row is swiped, spaced by distance travelled and growing denser as the
 * swipe nears its full point. Each call takes raw from swipeOffset, negated when fromRight, and
 * adds the size of its change since the last call to feel.travel. A tick fires whenever travel
 * exceeds an interval scaled by full2. Once the swipe is armed or at 92% of full2, ticks stop and
 * travel resets.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.ui.kit.SwipeFeel
import io.github.talvinor.contour.ui.library.SwipeThresholdKt.fullSwipeArmed
import kotlin.math.abs

internal class SwipeFeelTick(
    private val fromRight: Boolean,
    private val primaryOffset: MutableState<Float>,
    private val alternateOffset: MutableState<Float>,
    private val feel: SwipeFeel,
    private val swipeOffset: MutableFloatState,
    private val rowWidth: Float,
    private val fullState: MutableIntState,
    private val fullThreshold: MutableState<Float?>,
) : () -> Unit {
    override fun invoke() {
        val raw: Float =
            if (fromRight) {
                val sx =
                    swipeOffset.floatValue
                -sx
            } else {
                swipeOffset.floatValue
            }
        val full =
            if (fromRight) primaryOffset.value else alternateOffset.value
        val full2 =
            fullAt(rowWidth, fullState, full)
        val armed =
            fullSwipeArmed(
                raw,
                full2,
                fullThreshold.value,
            )
        val feel =
            feel
        val travel =
            feel.travel
        // Absolute change is summed, so moving back and forth still ticks. It is recorded even
        // when the call returns early below.
        val dv =
            travel + abs(raw - feel.last)
        feel.travel = dv
        feel.last = raw
        if (full2 <= 0.0f) return
        val armedness =
            (raw / full2).coerceIn(0.0f, 1.0f)
        if (armed || armedness >= 0.92f) {
            feel.travel = 0.0f
            return
        }
        // The interval shrinks from 8% of full2 at armedness 0 to about 2.9% at 0.92. With full2
        // at 300, that is 24 px, then about 8.8 px.
        val interval =
            (0.08f - 0.055f * armedness) * full2
        if (feel.travel < interval) return
        feel.travel = 0.0f
        val h = feel.haptics
        // Below 0.7, a grain fires with strength 0.12 to 0.40. From 0.7 up, a tooth fires from
        // 0.35 to about 0.61 at 0.92.
        if (armedness < 0.7f) {
            h.dragGrain(0.12f + armedness * 0.4f)
        } else {
            h.dragTooth(0.35f + (armedness - 0.7f) * 1.2f)
        }
    }
}
