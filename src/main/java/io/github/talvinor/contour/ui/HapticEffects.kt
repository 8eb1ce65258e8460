package io.github.talvinor.contour.ui

import android.os.VibrationEffect
import io.github.talvinor.contour.ui.kit.Scale
import kotlin.math.abs
import kotlin.math.roundToInt

/** A gain or preamp value in dB, as the haptic grains take it. */
@JvmInline
value class Decibels(val value: Float)

/** A frequency in Hz, as the haptic grains take it. */
@JvmInline
value class Hz(val value: Float)

/** The DAC filter settings the lab samples the DAC grain at, from the softest end to the sharpest. */
enum class DacFilter { SHORT_ALL_SLOW, SHARP }

/**
 * A ready-made effect for Haptics.play, at full strength (play leaves it unscaled): [count] pulses
 * of [ms] at [strength] 0..1, [gapMs] apart.
 */
private fun pulse(strength: Float, ms: Long, count: Int = 1, gapMs: Long = 0): VibrationEffect {
    val amplitude = (strength.coerceIn(0f, 1f) * VibrationEffect.MAX_AMPLITUDE).roundToInt().coerceIn(1, VibrationEffect.MAX_AMPLITUDE)
    if (count == 1) return VibrationEffect.createOneShot(ms, amplitude)
    val timings = LongArray(count * 2) { if (it % 2 == 0) (if (it == 0) 0L else gapMs) else ms }
    val amplitudes = IntArray(count * 2) { if (it % 2 == 0) 0 else amplitude }
    return VibrationEffect.createWaveform(timings, amplitudes, -1)
}

/** A click (12 ms), a tooth (8 ms) and a grain (4 ms), the three weights Haptics drags use. */
private fun click(strength: Float) = pulse(strength, 12)
private fun tooth(strength: Float) = pulse(strength, 8)
private fun grain(strength: Float, count: Int = 1) = pulse(strength, 4, count, 12)

/** The fixed effects of the controls: end-stops, home clicks, grid lines and swipes. */
object HapticEffects {
    val GAIN_ZERO: VibrationEffect = click(0.6f)
    val GAIN_WALL: VibrationEffect = click(0.7f)
    val FRET_LINE: VibrationEffect = tooth(0.58f)
    val FRET_DECADE: VibrationEffect = tooth(0.85f)
    val NODE_TEXTURE_PACK: VibrationEffect = grain(0.15f, count = 5)
    val BALANCE_HOME: VibrationEffect = click(0.6f)
    val Q_DOUBLING: VibrationEffect = click(0.7f)
    val SWIPE_SNAP: VibrationEffect = click(0.7f)
    val SWIPE_LAND: VibrationEffect = click(0.6f)
}

/** A sweep leaving its threshold, and a segmented control's first and last segment. */
val SWEEP_THRESHOLD_OFF: VibrationEffect = pulse(1f, 10)
val SWEEP_SEGMENT_START: VibrationEffect = pulse(0.4f, 6)
val SWEEP_SEGMENT_END: VibrationEffect = pulse(0.8f, 8)

/** The gain grain: strongest at 0 dB, fading towards the ends of the gain scale. */
fun hapticGainGrainFor(db: Decibels): VibrationEffect = grain(0.12f - 0.03f * away(db))

/** The gain tooth at whole dB: strongest next to 0 dB. */
fun hapticGainToothFor(db: Decibels): VibrationEffect = tooth(0.9f - 0.2f * away(db))

/** The preamp step: firmer the higher the preamp sits on the gain scale. */
fun hapticPreampGrainFor(db: Decibels): VibrationEffect = grain(0.11f + 0.16f * Scale.GAIN.toPos(db.value.toDouble()))

/** The frequency grain: firmer towards the treble end of the log frequency scale. */
fun hapticFreqGrainFor(hz: Hz): VibrationEffect = grain(0.11f + 0.16f * Scale.FREQ.toPos(hz.value.toDouble()))

/** The Q grain: firmer the narrower the band, along the log Q scale. */
fun hapticQGrainFor(q: Float): VibrationEffect = grain(0.11f + 0.16f * Scale.Q.toPos(q.toDouble()))

/** The DAC setting step: firmer for the sharper filters. */
fun hapticDacGrainFor(filter: DacFilter): VibrationEffect =
    grain(0.11f + 0.16f * filter.ordinal / (DacFilter.entries.size - 1))

/** How far [db] sits from 0 dB, as a share of the gain scale's reach (0..1). */
private fun away(db: Decibels): Float = (abs(db.value) / Scale.GAIN.max.toFloat()).coerceIn(0f, 1f)
