package io.github.talvinor.contour.core

import java.math.BigDecimal

/**
 * The Filters.txt text of an EQ: a "Preamp: x dB" line and one "Filter n: ON|OFF TYPE Fc f Hz
 * Gain g dB Q q" line a band. Pass filters carry no gain, so their lines have no Gain.
 */
object ApoText {
    /** The type written for each filter type; [typeOf] reads these and the plain variants below. */
    private val CODES = mapOf(
        FilterType.PEAK to "PK",
        FilterType.LOW_SHELF to "LSC",
        FilterType.HIGH_SHELF to "HSC",
        FilterType.LOW_PASS to "LPQ",
        FilterType.HIGH_PASS to "HPQ",
        FilterType.BAND_PASS to "BP",
        FilterType.ALL_PASS to "AP",
    )
    private val VARIANTS = mapOf(
        "LS" to FilterType.LOW_SHELF,
        "HS" to FilterType.HIGH_SHELF,
        "LP" to FilterType.LOW_PASS,
        "HP" to FilterType.HIGH_PASS,
    )

    /** The filter types whose lines have a Gain. */
    private val GAINED = setOf(FilterType.PEAK, FilterType.LOW_SHELF, FilterType.HIGH_SHELF)

    private val FILTER = Regex("^Filter\\s*(\\d*)\\s*:\\s*(.*)$", RegexOption.IGNORE_CASE)
    private val PREAMP = Regex("^Preamp\\s*:\\s*(.*)$", RegexOption.IGNORE_CASE)

    /** The filter type a type code stands for, in any case; null for one this app has no type for. */
    fun typeOf(code: String): FilterType? {
        val upper = code.trim().uppercase()
        return CODES.entries.firstOrNull { it.value == upper }?.key ?: VARIANTS[upper]
    }

    /**
     * Reads [text] into bands and preamp. Lines other than Preamp and Filter lines are ignored. A
     * Filter line whose type, state or a value can't be read is skipped and named in a note, as is
     * an unreadable preamp. A missing Gain reads as 0 dB and a missing Q as 0.707; no Preamp line
     * leaves the preamp automatic.
     */
    fun parse(text: String): ImportedEq {
        val bands = ArrayList<Band>()
        var preampDb: Double? = null
        var preampUnreadable = false
        val unreadable = ArrayList<String>()
        var filters = 0
        for (raw in text.lines()) {
            val line = raw.trim()
            val preamp = PREAMP.matchEntire(line)
            if (preamp != null) {
                val words = preamp.groupValues[1].split(Regex("\\s+"))
                val db = words[0].toDoubleOrNull()
                if (db != null && db.isFinite() && words.size == 2 && words[1].equals("dB", ignoreCase = true)) {
                    preampDb = db
                } else {
                    preampUnreadable = true
                }
                continue
            }
            val m = FILTER.matchEntire(line) ?: continue
            filters++
            val number = m.groupValues[1].ifEmpty { filters.toString() }
            // Ids count only kept bands, as EqByEarJson numbers them.
            val band = filterBand("b${bands.size + 1}", m.groupValues[2])
            if (band == null) unreadable.add(number) else bands.add(band)
        }
        val notes = ArrayList<String>()
        when (unreadable.size) {
            0 -> {}
            1 -> notes.add("filter ${unreadable[0]} unreadable, skipped")
            else -> notes.add("filters ${unreadable.joinToString(", ")} unreadable, skipped")
        }
        if (preampUnreadable) notes.add("preamp unreadable, skipped")
        return ImportedEq(bands, preampDb, notes)
    }

    /** The band one Filter line's body holds, or null when any part of it can't be read. */
    private fun filterBand(id: String, body: String): Band? {
        val words = body.split(Regex("\\s+"))
        val enabled = when (words[0].uppercase()) {
            "ON" -> true
            "OFF" -> false
            else -> return null
        }
        val type = typeOf(words.getOrElse(1) { "" }) ?: return null
        var freqHz: Double? = null
        var gainDb = 0.0
        var q = 0.707
        var i = 2
        while (i < words.size) {
            val key = words[i].uppercase()
            val unit = when (key) {
                "FC" -> "HZ"
                "GAIN" -> "DB"
                "Q" -> null
                else -> return null
            }
            val value = words.getOrNull(i + 1)?.toDoubleOrNull() ?: return null
            i += 2
            if (unit != null) {
                if (words.getOrNull(i)?.uppercase() != unit) return null
                i++
            }
            when (key) {
                "FC" -> freqHz = value
                "GAIN" -> if (type in GAINED) gainDb = value
                else -> q = value
            }
        }
        val band = Band(id, type, freqHz ?: return null, gainDb, q, enabled)
        // The bounds a library file holds its bands to.
        return band.takeIf { LibraryFile.valid(listOf(it), null) }
    }

    /**
     * The profile as Filters.txt text; an automatic preamp is written as the value it takes under
     * [shelfForm]. Throws when a value is not finite.
     */
    fun formatProfile(profile: Profile, shelfForm: ShelfForm): String = buildString {
        append("Preamp: ").append(number(profile.effectivePreampDb(shelfForm))).append(" dB\n")
        profile.bands.forEachIndexed { index, band ->
            append("Filter ").append(index + 1).append(": ")
            append(if (band.enabled) "ON " else "OFF ").append(CODES.getValue(band.type))
            append(" Fc ").append(number(band.freqHz)).append(" Hz")
            if (band.type in GAINED) append(" Gain ").append(number(band.gainDb)).append(" dB")
            append(" Q ").append(number(band.q)).append('\n')
        }
    }

    /** The shortest plain decimal that reads back as [v]: 1000.0 as "1000", 0.5 as "0.5". */
    private fun number(v: Double): String =
        BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
}
