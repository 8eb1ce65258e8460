/*
 * Maps a kind byte to one call on Haptics, so each instance is a fixed action that takes no
 * arguments. Implementing () -> Unit lets an instance be passed wherever a click callback is
 * expected, and every invocation makes the same Haptics call.
 */
package io.github.talvinor.contour.ui

import io.github.talvinor.contour.ui.kit.Haptics
import kotlin.ranges.coerceIn

/**
 * One-shot [Haptics] effects, one per [kind].
 */
class HapticPreview(
    private val haptics: Haptics,
    private val kind: Byte,
) : () -> Unit {
    override fun invoke() {
        // Several kinds repeat another kind's call: 1, 4 and 16 all give dragClick(0.6f); 5, 15
        // and 22 give dragClick(0.7f); 11 and 19 give dragGrain(0.11f).
        when (kind) {
            // Worked: 0.0 stays 0.0 after clamping, so the strength is 0.6 + 0 × 0.3 = 0.6.
            0.toByte() -> {
                // Tooth strength is capped at full intensity.
                haptics.dragTooth((0.6f + 0.0f.coerceIn(0f, 1f) * 0.3f).coerceAtMost(1f))
            }
            1.toByte() -> {
                haptics.dragClick(0.6f)
            }
            2.toByte() -> {
                haptics.dragTooth((0.55f + 0.0f.coerceIn(0f, 1f) * 0.3f).coerceAtMost(1f))
            }
            // Uses the same formula as kind 2 but with a factor of 1: 0.55 + 1 × 0.3 ≈ 0.85, which
            // is under the cap.
            3.toByte() -> {
                haptics.dragTooth((0.55f + 1.0f.coerceIn(0f, 1f) * 0.3f).coerceAtMost(1f))
            }
            4.toByte() -> {
                haptics.dragClick(0.6f)
            }
            5.toByte() -> {
                haptics.dragClick(0.7f)
            }
            6.toByte() -> {
                haptics.threshold()
            }
            7.toByte() -> {
                haptics.segStart()
            }
            8.toByte() -> {
                haptics.segEnd()
            }
            9.toByte() -> {
                haptics.swipeSnap()
            }
            10.toByte() -> {
                haptics.commit()
            }
            11.toByte() -> {
                haptics.dragGrain(0.11f)
            }
            12.toByte() -> {
                haptics.dragGrain(0.26f)
            }
            13.toByte() -> {
                haptics.dragTooth(0.58000004f)
            }
            14.toByte() -> {
                haptics.dragTooth(0.85f)
            }
            15.toByte() -> {
                haptics.dragClick(0.7f)
            }
            16.toByte() -> {
                haptics.dragClick(0.6f)
            }
            17.toByte() -> {
                haptics.land()
            }
            18.toByte() -> {
                haptics.fail()
            }
            19.toByte() -> {
                haptics.dragGrain(0.11f)
            }
            20.toByte() -> {
                haptics.dragGrain(0.26999998f)
            }
            21.toByte() -> {
                haptics.dragTooth(0.70000005f)
            }
            22.toByte() -> {
                haptics.dragClick(0.7f)
            }
            23.toByte() -> {
                // Same strength as kind 24, but with count = 2.
                haptics.dragGrain(0.12f, count = 2)
            }
            24.toByte() -> {
                haptics.dragGrain(0.12f)
            }
            25.toByte() -> {
                haptics.dragGrain(0.09f)
            }
            26.toByte() -> {
                haptics.dragTooth(0.7f)
            }
            27.toByte() -> {
                haptics.dragTooth(0.9f)
            }
            28.toByte() -> {
                haptics.dragGrain(0.15f, count = 5)
            }
            else -> {
                // Any other kind, including negatives and 29 upward, gives dragTooth at 0.6 + 1 ×
                // 0.3 ≈ 0.9, still under the cap of 1.
                haptics.dragTooth((0.6f + 1.0f.coerceIn(0f, 1f) * 0.3f).coerceAtMost(1f))
            }
        }
    }
}
