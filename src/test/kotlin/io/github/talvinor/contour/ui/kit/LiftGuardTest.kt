package io.github.talvinor.contour.ui.kit

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LiftGuardTest {
    @Test
    fun aRollAsTheFingerLiftsIsUndoneButARealSlideIsKept() {
        val guard = LiftGuard(density = 2f, label = "GAIN")
        guard.start(1_000, Offset(100f, 0f), 3)
        assertTrue(guard.settling(1_020))
        guard.move(1_100, Offset(140f, 0f), 5)
        assertFalse(guard.settling(1_100))
        // Resting on 5, then a 4 px roll in the last 30 ms nudges it to 6.
        guard.move(1_270, Offset(144f, 0f), 6)
        assertEquals(5, guard.release(1_300))

        guard.start(2_000, Offset(100f, 0f), 3)
        guard.move(2_100, Offset(140f, 0f), 5)
        // 40 px in the last 30 ms is a slide the user meant.
        guard.move(2_270, Offset(180f, 0f), 8)
        assertNull(guard.release(2_300))
    }
}
