package io.github.talvinor.contour.ui.kit

import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.geometry.Offset

/**
 * Keeps a drag's value from slipping as the finger lifts. A finger rolls as it leaves the glass,
 * so the last events before a lift can move the value the user meant to stop on. The guard keeps
 * a short history of (time, position, value); at release it hands back the value from before the
 * lift when the finger slid less than [LIFT_SLOP_DP] over the last [LIFT_MS] ms, or null when the
 * release needs no correction. For the first [SETTLE_MS] ms of a touch the contact is still
 * settling: moves count, but callers skip their haptics.
 *
 * The DAC slider uses the timed form (start, move, settling, release). The preamp bar writes as it
 * goes and has nothing to restore; it uses the untimed form (started, moved, endedCleanly).
 */
class LiftGuard(private val density: Float, private val label: String) {
    private class Sample(val t: Long, val pos: Offset, val value: Int)

    private val samples = ArrayDeque<Sample>()
    private var downAt = 0L

    fun start(t: Long, pos: Offset, value: Int) {
        samples.clear()
        downAt = t
        samples.addLast(Sample(t, pos, value))
    }

    fun move(t: Long, pos: Offset, value: Int) {
        samples.addLast(Sample(t, pos, value))
        // Only the last LIFT_MS and the one sample before them can ever be needed.
        while (samples.size > 2 && samples[1].t <= t - LIFT_MS) samples.removeFirst()
    }

    /** Whether the touch that started the drag is still settling at [t]. */
    fun settling(t: Long): Boolean = t - downAt < SETTLE_MS

    /** The value to keep for a lift at [t] when the lift moved it, else null. */
    fun release(t: Long): Int? {
        val last = samples.lastOrNull() ?: return null
        // The newest sample from before the lift window: the value the finger rested on.
        val before = samples.lastOrNull { it.t <= t - LIFT_MS }
        samples.clear()
        if (before == null || before.value == last.value) return null
        // A long slide in the last moments is a real move, not a slip.
        if ((last.pos - before.pos).getDistance() > LIFT_SLOP_DP * density) return null
        Log.d(TAG, "$label: lift slip ${last.value} -> ${before.value}")
        return before.value
    }

    fun started() = start(SystemClock.uptimeMillis(), Offset.Zero, 0)

    fun moved() = move(SystemClock.uptimeMillis(), Offset.Zero, 0)

    /** The gesture ended with nothing to restore. */
    fun endedCleanly() = samples.clear()

    private companion object {
        const val TAG = "LiftGuard"
        const val SETTLE_MS = 50L
        const val LIFT_MS = 60L
        const val LIFT_SLOP_DP = 6f
    }
}
