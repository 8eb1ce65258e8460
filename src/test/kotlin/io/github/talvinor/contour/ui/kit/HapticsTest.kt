/*
 * Checks that Haptics level 0 silences both its own effects and Compose haptic feedback routed
 * through GatedHapticFeedback. It also checks that a level set on one Haptics is read by a new
 * instance over the same context.
 */
package io.github.talvinor.contour.ui.kit

import android.content.Context
import android.os.Vibrator
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HapticsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Robolectric's shadow of the system Vibrator exposes isVibrating for the checks.
     */
    private val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))

    @Test
    fun levelZeroSilencesEffectsAndFeedbackAndTheLevelIsKept() {
        val haptics = Haptics(context)
        haptics.level = 0
        haptics.tap()
        haptics.dragGrain(1f, count = 3)
        assertFalse(vibrator.isVibrating)
        var forwarded = 0
        // The fake only counts calls, so forwarded shows whether the gate passed feedback on at
        // the current level.
        val gated = GatedHapticFeedback(haptics, object : HapticFeedback {
            override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) { forwarded++ }
        })
        gated.performHapticFeedback(HapticFeedbackType.LongPress)
        assertEquals(0, forwarded)

        haptics.level = 3
        // A new instance reads 3, so the level is kept outside the Haptics object.
        assertEquals(3, Haptics(context).level)
        haptics.tap()
        assertTrue(vibrator.isVibrating)
        gated.performHapticFeedback(HapticFeedbackType.LongPress)
        assertEquals(1, forwarded)
    }
}
