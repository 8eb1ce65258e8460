/*
 * Builds FlowRow content lambdas that capture one Haptics instance; every click calls play once,
 * with either a fixed constant or an effect computed from a sample argument by a function such as
 * hapticGainGrainFor. Rows hold no state of their own, so buttons can be pressed in any order.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import io.github.talvinor.contour.ui.kit.Haptics

/**
 * Rows of buttons for the debug screen, one group of haptic effects per row.
 * Each button plays a single effect through [Haptics].
 */
internal fun gainLabRow(haptics: Haptics): @Composable FlowRowScope.() -> Unit = {
    LabButton("GAIN grain 0 dB") {
        // Grain is sampled at 0 dB and at 20 dB, with 20 dB labelled far, so the two ends can be
        // felt one after the other.
        haptics.play(hapticGainGrainFor(Decibels(0f)))
    }
    LabButton("GAIN grain far") {
        haptics.play(hapticGainGrainFor(Decibels(20f)))
    }
    LabButton("GAIN tooth 1 dB") {
        // Tooth is sampled at 1 dB instead of 0, again against 20 dB.
        haptics.play(hapticGainToothFor(Decibels(1f)))
    }
    LabButton("GAIN tooth far") {
        haptics.play(hapticGainToothFor(Decibels(20f)))
    }
    LabButton("zero click") {
        haptics.play(HapticEffects.GAIN_ZERO)
    }
    LabButton("wall") { haptics.play(HapticEffects.GAIN_WALL) }
}

internal fun freqLabRow(haptics: Haptics): @Composable FlowRowScope.() -> Unit = {
    LabButton("FREQ grain low") {
        // 30 Hz, 1 kHz and 16 kHz stand for the low, mid and high labels.
        haptics.play(hapticFreqGrainFor(Hz(30f)))
    }
    LabButton("FREQ grain mid") {
        haptics.play(hapticFreqGrainFor(Hz(1_000f)))
    }
    LabButton("FREQ grain high") {
        haptics.play(hapticFreqGrainFor(Hz(16_000f)))
    }
    LabButton("line") {
        haptics.play(HapticEffects.FRET_LINE)
    }
    LabButton("decade line") {
        haptics.play(HapticEffects.FRET_DECADE)
    }
    LabButton("node texture pack") {
        haptics.play(HapticEffects.NODE_TEXTURE_PACK)
    }
}

internal fun ampDacLabRow(haptics: Haptics): @Composable FlowRowScope.() -> Unit = {
    LabButton("PREAMP step at -24 dB") {
        haptics.play(hapticPreampGrainFor(Decibels(-24f)))
    }
    LabButton("PREAMP step at 0 dB") {
        haptics.play(hapticPreampGrainFor(Decibels(0f)))
    }
    LabButton("PREAMP end") {
        // Both end buttons in this row reuse GAIN_WALL instead of an effect of their own.
        haptics.play(HapticEffects.GAIN_WALL)
    }
    LabButton("DAC step low") {
        // The DAC grain takes a DacFilter rather than a level; SHORT_ALL_SLOW is labelled low and
        // SHARP high.
        haptics.play(hapticDacGrainFor(DacFilter.SHORT_ALL_SLOW))
    }
    LabButton("DAC step high") {
        haptics.play(hapticDacGrainFor(DacFilter.SHARP))
    }
    LabButton("DAC end") {
        haptics.play(HapticEffects.GAIN_WALL)
    }
    LabButton("balance home") {
        haptics.play(HapticEffects.BALANCE_HOME)
    }
}

internal fun qLabRow(haptics: Haptics): @Composable FlowRowScope.() -> Unit = {
    LabButton("Q grain wide") {
        // Q grain takes a plain Float: 1 is labelled wide and 0.1 narrow.
        haptics.play(hapticQGrainFor(1f))
    }
    LabButton("Q grain narrow") {
        haptics.play(hapticQGrainFor(0.1f))
    }
    LabButton("Q doubling") {
        haptics.play(HapticEffects.Q_DOUBLING)
    }
    LabButton("Q home") {
        // Q home plays the same BALANCE_HOME effect as the balance home button.
        haptics.play(HapticEffects.BALANCE_HOME)
    }
}

internal fun sweepLabRow(haptics: Haptics): @Composable FlowRowScope.() -> Unit = {
    LabButton("threshold off") {
        // Sweep effects are top-level constants rather than members of HapticEffects.
        haptics.play(SWEEP_THRESHOLD_OFF)
    }
    LabButton("seg start") {
        haptics.play(SWEEP_SEGMENT_START)
    }
    LabButton("seg end") {
        haptics.play(SWEEP_SEGMENT_END)
    }
    LabButton("swipe snap") {
        haptics.play(HapticEffects.SWIPE_SNAP)
    }
    LabButton("swipe land") {
        haptics.play(HapticEffects.SWIPE_LAND)
    }
}
