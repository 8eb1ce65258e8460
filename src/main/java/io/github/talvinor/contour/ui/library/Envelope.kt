package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.Easing

/**
 * A curve through [values] at the key [times] (0 to 1, rising); each stretch between two keys is
 * eased with [ease].
 */
internal class Envelope(
    private val times: FloatArray,
    private val values: FloatArray,
    private val ease: Easing,
) {
    /** The curve's value at [t], held at the first and last keys outside them. */
    fun at(t: Float): Float {
        if (t <= times.first()) return values.first()
        for (i in 1 until times.size) {
            if (t <= times[i]) {
                val f = (t - times[i - 1]) / (times[i] - times[i - 1])
                return values[i - 1] + (values[i] - values[i - 1]) * ease.transform(f)
            }
        }
        return values.last()
    }
}
