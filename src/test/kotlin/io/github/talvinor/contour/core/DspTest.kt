package io.github.talvinor.contour.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.log10

class DspTest {
    private fun band(type: FilterType, hz: Double, db: Double, q: Double, on: Boolean = true) =
        Band("b", type, hz, db, q, on)

    private fun at(bands: List<Band>, form: ShelfForm, vararg hz: Double) =
        Dsp.responseDb(bands, form, Dsp.FreqGrid(hz)).toList()

    @Test
    fun responseIsWhatTheBiquadsGive() {
        // A peak gives its gain at its centre and nothing far from it.
        val peak = band(FilterType.PEAK, 1000.0, 6.0, 1.0)
        val (centre, far) = at(listOf(peak), ShelfForm.Q, 1000.0, 20.0)
        assertEquals(6.0, centre, 1e-9)
        assertEquals(0.0, far, 0.01)
        // A shelf gives half its gain at its corner and all of it far out on its side.
        val low = band(FilterType.LOW_SHELF, 100.0, 6.0, 0.707)
        val high = band(FilterType.HIGH_SHELF, 5000.0, -4.0, 0.707)
        val shelves = at(listOf(low, high), ShelfForm.Q, 100.0, 5000.0, 5.0)
        assertEquals(3.0, shelves[0], 0.01)
        assertEquals(-2.0, shelves[1], 0.01)
        assertEquals(6.0, shelves[2], 0.01)
        // A second-order low pass at Q 1/sqrt(2) is 3 dB down at its corner.
        val lowPass = band(FilterType.LOW_PASS, 1000.0, 0.0, 1 / Math.sqrt(2.0))
        assertEquals(-20 * log10(Math.sqrt(2.0)), at(listOf(lowPass), ShelfForm.Q, 1000.0)[0], 1e-6)
        // Bands add up.
        assertEquals(12.0, at(listOf(peak, peak), ShelfForm.Q, 1000.0)[0], 1e-9)
    }

    @Test
    fun shelfFormReadsAShelfQAsQOrAsSlope() {
        val grid = Dsp.DISPLAY_GRID
        // Slope 1 is the steepest shelf without overshoot, the same as Q 1/sqrt(2).
        val asSlope = Dsp.responseDb(listOf(band(FilterType.LOW_SHELF, 200.0, 8.0, 1.0)), ShelfForm.SLOPE, grid)
        val asQ = Dsp.responseDb(listOf(band(FilterType.LOW_SHELF, 200.0, 8.0, 1 / Math.sqrt(2.0))), ShelfForm.Q, grid)
        for (i in grid.hz.indices) assertEquals(asQ[i], asSlope[i], 1e-9)
        // A peak's Q means the same under both forms.
        val peak = listOf(band(FilterType.PEAK, 300.0, 5.0, 3.0))
        assertEquals(Dsp.responseDb(peak, ShelfForm.Q, grid).toList(), Dsp.responseDb(peak, ShelfForm.SLOPE, grid).toList())
        // Too steep a slope for its gain has no real response.
        assertTrue(at(listOf(band(FilterType.HIGH_SHELF, 2000.0, 12.0, 10.0)), ShelfForm.SLOPE, 1000.0)[0].isNaN())
    }

    @Test
    fun autoPreampCutsTheEnabledPeakToWholeDb() {
        val bands = listOf(
            band(FilterType.PEAK, 1000.0, 3.2, 1.0),
            band(FilterType.PEAK, 60.0, 9.0, 1.0, on = false),
        )
        val profile = Profile("p", "P", bands = bands, preampDb = null)
        assertEquals(-4.0, profile.effectivePreampDb(ShelfForm.Q), 0.0)
        assertEquals(-1.5, profile.copy(preampDb = -1.5).effectivePreampDb(ShelfForm.Q), 0.0)
        // Cuts only need no preamp, nor does an EQ with nothing enabled.
        assertEquals(0, Preamp.auto(listOf(band(FilterType.PEAK, 1000.0, -3.0, 1.0)), ShelfForm.Q))
        assertEquals(0, Preamp.auto(bands.drop(1), ShelfForm.Q))
        // No finite response: no preamp can be given.
        val steep = listOf(band(FilterType.HIGH_SHELF, 2000.0, 12.0, 10.0))
        assertThrows(IllegalArgumentException::class.java) { Preamp.auto(steep, ShelfForm.SLOPE) }
    }
}
