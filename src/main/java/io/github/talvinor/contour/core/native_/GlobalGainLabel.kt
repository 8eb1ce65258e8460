package io.github.talvinor.contour.core.native_

import java.util.Locale

/**
 * Panel text for a global gain step: steps 1..15 read -18.0..+3.0 dB in
 * 1.5 dB steps; any other value is shown as the plain number.
 */
fun globalGainText(step: Int): String =
    if (step in 1..15) {
        KtMicroCodec.requireGlobalGainStep(step)
        val db = -18.0 + (step - 1) * 1.5
        // Zero gets no plus sign, adding 0.0 turns a negative zero into "0.0", and Locale.ROOT
        // keeps the dot.
        if (db > 0) "+%.1f".format(Locale.ROOT, db) else "%.1f".format(Locale.ROOT, db + 0.0)
    } else {
        step.toString()
    }
