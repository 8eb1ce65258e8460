package io.github.talvinor.contour.ui.kit

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import io.github.talvinor.contour.usb.DacClientSupplier
import kotlin.math.roundToInt

/**
 * The haptics settings available to composables.
 *
 * A static local, so changing the provided value recomposes the whole subtree below the
 * provider rather than tracking each reader. Reading it with nothing provided throws "no Haptics".
 */
val LocalHaptics: ProvidableCompositionLocal<Haptics> =
    staticCompositionLocalOf { DacClientSupplier(18)() as Haptics }

/**
 * The app's haptic effects, scaled by [level]: 0 is off, 1 low, 2 medium, 3 high. The level is
 * kept in the app's preferences, so a change outlives the process.
 */
class Haptics(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }

    var level: Int = prefs.getInt(KEY_LEVEL, 2)
        set(value) {
            field = value
            prefs.edit().putInt(KEY_LEVEL, value).apply()
        }

    fun tap() = fire(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.5f, 10)
    fun click() = fire(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.8f, 12)
    fun tick() = fire(VibrationEffect.Composition.PRIMITIVE_TICK, 0.6f, 6)
    fun toggle(on: Boolean) =
        if (on) fire(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.7f, 12)
        else fire(VibrationEffect.Composition.PRIMITIVE_TICK, 0.7f, 8)
    fun longPress() = fire(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f, 20)
    fun commit() = fire(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f, 14, count = 2, gapMs = 60)
    fun reject() = fire(VibrationEffect.Composition.PRIMITIVE_TICK, 1f, 10, count = 2, gapMs = 80)
    fun fail() = fire(VibrationEffect.Composition.PRIMITIVE_TICK, 1f, 10, count = 3, gapMs = 70)
    fun segStart() = fire(VibrationEffect.Composition.PRIMITIVE_TICK, 0.4f, 6)
    fun segTap() = fire(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.45f, 8)
    fun segEnd() = fire(VibrationEffect.Composition.PRIMITIVE_TICK, 0.8f, 8)
    fun swipeSnap() = fire(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.7f, 12)
    fun threshold() = fire(VibrationEffect.Composition.PRIMITIVE_TICK, 1f, 10)
    fun land() = fire(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.6f, 12)

    /** An end-stop or home click during a drag, at [strength] 0..1. */
    fun dragClick(strength: Float) = fire(VibrationEffect.Composition.PRIMITIVE_CLICK, strength, 12)

    /** A structural step (a grid line, a doubling) during a drag. */
    fun dragTooth(strength: Float) = fire(VibrationEffect.Composition.PRIMITIVE_TICK, strength, 8)

    /** The fine texture of a drag: [count] weak grains in a row. */
    fun dragGrain(strength: Float, count: Int = 1) =
        fire(VibrationEffect.Composition.PRIMITIVE_LOW_TICK, strength, 4, count, gapMs = 12)

    /** Plays a ready-made effect, unscaled, unless haptics are off. */
    fun play(effect: VibrationEffect) {
        if (level != 0) vibrator?.vibrate(effect)
    }

    /**
     * One primitive [count] times, scaled by [strength] and the level. Where the primitive isn't
     * supported (or before API 30) a one-shot of [fallbackMs] at the same amplitude stands in.
     */
    private fun fire(primitive: Int, strength: Float, fallbackMs: Long, count: Int = 1, gapMs: Int = 0) {
        val scale = strength.coerceIn(0f, 1f) * when (level) {
            0 -> 0f
            1 -> 0.45f
            2 -> 0.7f
            else -> 1f
        }
        val v = vibrator ?: return
        if (scale <= 0f || count < 1 || !v.hasVibrator()) return
        val effect =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && v.areAllPrimitivesSupported(primitive)) {
                val composition = VibrationEffect.startComposition()
                repeat(count) { i -> composition.addPrimitive(primitive, scale, if (i == 0) 0 else gapMs) }
                composition.compose()
            } else {
                val amplitude = (scale * VibrationEffect.MAX_AMPLITUDE).roundToInt().coerceIn(1, VibrationEffect.MAX_AMPLITUDE)
                if (count == 1) {
                    VibrationEffect.createOneShot(fallbackMs, amplitude)
                } else {
                    // Off, on, off, on…: the first pulse starts at once, then gapMs between pulses.
                    val timings = LongArray(count * 2) { if (it % 2 == 0) (if (it == 0) 0L else gapMs.toLong()) else fallbackMs }
                    val amplitudes = IntArray(count * 2) { if (it % 2 == 0) 0 else amplitude }
                    VibrationEffect.createWaveform(timings, amplitudes, -1)
                }
            }
        v.vibrate(effect)
    }

    private companion object {
        const val PREFS = "haptics"
        const val KEY_LEVEL = "level"
    }
}

/**
 * Forwards haptic feedback to the base feedback only while the haptics level is not zero.
 */
class GatedHapticFeedback(private val haptics: Haptics, private val base: HapticFeedback) : HapticFeedback {
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {
        // The level is read on every call, so a change applies at once. Any nonzero level passes,
        // negative included.
        if (haptics.level != 0) base.performHapticFeedback(hapticFeedbackType)
    }
}

/** The current haptic feedback, silenced while [haptics] is off. */
@Composable
fun rememberGatedHapticFeedback(haptics: Haptics): HapticFeedback {
    val base = LocalHapticFeedback.current
    return remember(haptics, base) { GatedHapticFeedback(haptics, base) }
}
