/*
 * Checks the reader and writer for equalizer text made of Preamp and Filter lines. ApoText.parse
 * turns text into bands, an optional preamp and a list of notes. ApoText.formatProfile turns a
 * Profile back into text. The tests cover three things: an exact round trip, lines that are
 * skipped and reported in notes, and the defaults and case rules of the reader. Every note must
 * match one of the CoreText patterns so the UI can translate it.
 */
package io.github.talvinor.contour.core

import io.github.talvinor.contour.ui.CoreText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApoTextTest {
    /**
     * trimIndent drops the first and last blank lines, so this text ends in exactly one newline
     * after the Filter 5 line. The round trip at the end of the first test needs formatProfile to
     * write that newline too.
     */
    private val text = """
        Preamp: -6.5 dB
        Filter 1: ON PK Fc 1000 Hz Gain 3.5 dB Q 1.41
        Filter 2: ON LSC Fc 105 Hz Gain 6 dB Q 0.7
        Filter 3: ON HSC Fc 8000 Hz Gain -2.25 dB Q 0.71
        Filter 4: OFF PK Fc 250 Hz Gain -4 dB Q 2
        Filter 5: ON LPQ Fc 16000 Hz Q 0.707

    """.trimIndent()

    @Test
    fun filtersTextReadsToTheProfileAndFormatsBackToTheSameText() {
        val eq = ApoText.parse(text)
        // Ids are given as b1, b2 and so on in reading order. The OFF filter becomes a disabled
        // band. The LPQ line has no Gain, so its gain reads as 0.0.
        assertEquals(
            listOf(
                Band("b1", FilterType.PEAK, 1000.0, 3.5, 1.41, true),
                Band("b2", FilterType.LOW_SHELF, 105.0, 6.0, 0.7, true),
                Band("b3", FilterType.HIGH_SHELF, 8000.0, -2.25, 0.71, true),
                Band("b4", FilterType.PEAK, 250.0, -4.0, 2.0, false),
                Band("b5", FilterType.LOW_PASS, 16000.0, 0.0, 0.707, true),
            ),
            eq.bands,
        )
        assertEquals(-6.5, eq.preampDb!!, 0.0)
        assertEquals(emptyList<String>(), eq.notes)
        val profile = Profile("p1", "Test", bands = eq.bands, preampDb = eq.preampDb)
        // The round trip holds only if the writer prints whole numbers such as 6, -4 and 2 without
        // a decimal part and writes no Gain on the low-pass line.
        assertEquals(text, ApoText.formatProfile(profile, ShelfForm.Q))
    }

    @Test
    fun unreadableLinesAreSkippedWithNotesTheUiTranslates() {
        // A frequency of "abc" makes filter 2 unreadable, and a single skip gives the singular
        // "filter 2".
        val one = ApoText.parse("Filter 1: ON PK Fc 100 Hz Gain 2 dB Q 1\nFilter 2: ON PK Fc abc Hz Gain 2 dB Q 1")
        assertEquals(listOf("filter 2 unreadable, skipped"), one.notes)
        assertEquals(listOf("b1"), one.bands.map { it.id })

        // Each bad filter differs from the good lines in one way: an unknown type, a missing Hz, a
        // state other than ON/OFF, Q 0, an infinite gain, or BW Oct in place of Q.
        val many = ApoText.parse(
            """
            Preamp: loud dB
            Filter 1: ON NO Fc 100 Hz
            Filter 2: ON PK Fc 200 Hz Gain 1 dB Q 1
            Filter 3: ON PK Fc 300 Gain 1 dB Q 1
            Filter 4: MAYBE PK Fc 400 Hz Gain 1 dB Q 1
            Filter 5: ON PK Fc 500 Hz Gain 1 dB Q 0
            Filter 6: ON PK Fc 600 Hz Gain Infinity dB Q 1
            Filter 7: ON PK Fc 700 Hz Gain 1 dB BW Oct 1
            Filter 8: ON PK Fc 800 Hz Gain 1 dB Q 1
            """.trimIndent(),
        )
        // All skipped filters are joined into one plural note in filter order. The preamp note
        // comes after it, even though the Preamp line comes first.
        assertEquals(listOf("filters 1, 3, 4, 5, 6, 7 unreadable, skipped", "preamp unreadable, skipped"), many.notes)
        // Kept bands are numbered without gaps.
        assertEquals(listOf("b1" to 200.0, "b2" to 800.0), many.bands.map { it.id to it.freqHz })
        // An unreadable preamp leaves preampDb null, the same as having no Preamp line.
        assertNull(many.preampDb)
        for (note in one.notes + many.notes) {
            assertTrue(note, CoreText.all.any { it.pattern.matches(note) })
        }
    }

    @Test
    fun defaultsCaseAndPassFilterGain() {
        // The Device and comment lines are ignored without a note. Keywords are read in any case,
        // and a filter number is optional.
        val eq = ApoText.parse(
            """
            Device: all
            # a comment
            filter: on pk fc 90 hz gain 4 db
            Filter: OFF HP Fc 30 Hz Gain 5 dB
            FILTER 9: ON BP FC 500 HZ Q 3
            """.trimIndent(),
        )
        // A missing Q defaults to 0.707. The high-pass and band-pass bands get gain 0.0 even when
        // a Gain of 5 is given.
        assertEquals(
            listOf(
                Band("b1", FilterType.PEAK, 90.0, 4.0, 0.707, true),
                Band("b2", FilterType.HIGH_PASS, 30.0, 0.0, 0.707, false),
                Band("b3", FilterType.BAND_PASS, 500.0, 0.0, 3.0, true),
            ),
            eq.bands,
        )
        // No Preamp line leaves the preamp automatic.
        assertNull(eq.preampDb)
        assertEquals(emptyList<String>(), eq.notes)
        assertEquals(FilterType.LOW_SHELF, ApoText.typeOf("ls"))
        assertNull(ApoText.typeOf("NO"))
    }
}
