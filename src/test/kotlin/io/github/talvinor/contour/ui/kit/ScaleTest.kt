package io.github.talvinor.contour.ui.kit

import io.github.talvinor.contour.ui.kit.GridKt.gridDb
import io.github.talvinor.contour.ui.kit.GridKt.reaches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScaleTest {
    @Test
    fun mapsLogAndLinearRangesAndSnapsToEachStep() {
        assertEquals(0f, Scale.FREQ.toPos(20.0), 1e-6f)
        assertEquals(0.5f, Scale.FREQ.toPos(632.456), 1e-4f)
        assertEquals(1f, Scale.FREQ.toPos(50_000.0), 1e-6f)
        assertEquals(0.75f, Scale.GAIN.toPos(6.0), 1e-6f)
        assertEquals(1_000.0, Scale.FREQ.quantize(1_000.4), 0.0)
        assertEquals(2.5, Scale.GAIN.quantize(2.46), 0.0)
        assertEquals(0.71, Scale.Q.quantize(0.7071), 0.0)
        // A device's bounds move the ends but keep the home and the log mapping.
        val q = Scale.Q.bounded(0.5, 2.0)
        assertEquals(0.5f, q.toPos(1.0), 1e-6f)
        assertEquals(0.71, q.reset!!, 0.0)
    }

    @Test
    fun gridAndReachRules() {
        assertEquals(listOf(-12.0, -6.0, 0.0, 6.0), gridDb(-15.0, 6.0))
        // Half-open in the direction of travel: the start never counts, the end does.
        assertFalse(reaches(100.0, 100.0, 200.0))
        assertTrue(reaches(200.0, 100.0, 200.0))
        assertTrue(reaches(100.0, 200.0, 100.0))
        assertFalse(reaches(200.0, 200.0, 100.0))
    }
}
