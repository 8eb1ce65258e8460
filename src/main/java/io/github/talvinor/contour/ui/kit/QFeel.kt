package io.github.talvinor.contour.ui.kit

import io.github.talvinor.contour.ui.kit.GridKt.reaches
import kotlin.math.abs

/**
 * Haptic feel for Q wheels: a click at the end-stops and on reaching the home (reset)
 * value, a heavier tooth at the structural doublings (0.5x / 1x / 2x ...), and a quiet
 * grain for every other step. Each tick grows stronger with the finger's speed.
 */
internal class QFeel(
    private val haptics: Haptics,
    private val scale: Scale,
) {
    private var q: Double = 0.0
    private var wallDone = 0
    /**
     * A reset value outside min..max is dropped, so there is no home click.
     */
    private val home: Double? = scale.reset?.takeIf { it in scale.min..scale.max }
    private var homeArmed: Boolean = true
    private val doublings = DOUBLINGS.filter { it in scale.min..scale.max }

    fun start(q: Double) {
        this.q = q
        wallDone = 0
        // Starting on the home value keeps it disarmed until q moves HOME_REARM away.
        homeArmed = home == null || abs(q - home) > EPS
    }

    fun move(
        q: Double,
        wrapped: Boolean,
        speed: Float,
    ) {
        val prev = this.q
        this.q = q
        // Speeds above 1 give full strength; a wall click at speed 0.5 is 0.6 + 0.1 = 0.7.
        val strength = speed.coerceIn(0f, 1f)
        val wall =
            when {
                q <= scale.min + EPS -> -1
                q >= scale.max - EPS -> 1
                else -> 0
            }
        run feel@{
            when {
                wall == 0 -> {
                    wallDone = 0
                }

                // Clicks once per arrival at a stop: wallDone holds the side until q leaves it. A
                // wrap counts even when q ends where it was.
                wall != wallDone && (prev != q || wrapped) -> {
                    wallDone = wall
                    // Pushed against an end-stop: a click, firmer the faster the finger
                    // was moving when it hit.
                    haptics.dragClick(0.6f + 0.2f * strength)
                    return@feel
                }
            }
            if (prev == q) {
                return@feel
            }
            // Crossing the home value gets a firm click. `homeArmed` keeps a finger resting
            // on the spot from clicking every frame; moving far enough away re-arms it.
            if (home != null && homeArmed && reaches(home, prev, q)) {
                homeArmed = false
                haptics.dragClick((0.7f + 0.3f * strength).coerceAtMost(1f))
                return@feel
            }
            val unit = scale.toPos(q)
            var doubling = false
            for (d in doublings) {
                if (reaches(d, prev, q)) {
                    doubling = true
                    break
                }
            }
            if (doubling) {
                haptics.dragTooth((0.55f + 0.3f * unit + 0.1f * strength).coerceAtMost(1f))
            } else {
                // Grain steps along the way: weak, so the wheel reads as continuous.
                haptics.dragGrain(0.11f + 0.16f * unit + 0.06f * strength)
            }
        }
        // Runs after every branch above, including the early returns. The limit sits just under
        // 0.1 so a 0.1 step still re-arms: 1.0 - 0.9 evaluates to 0.09999999999999998.
        if (home != null && abs(q - home) >= HOME_REARM) homeArmed = true
    }

    private companion object {
        val DOUBLINGS = doubleArrayOf(0.5, 1.0, 2.0, 4.0, 8.0, 16.0)

        /** Tolerance for reaching an end-stop or sitting on the home value. */
        const val EPS = 1e-9

        /** Distance from home at which its click is armed again. */
        const val HOME_REARM = 0.099999999
    }
}
