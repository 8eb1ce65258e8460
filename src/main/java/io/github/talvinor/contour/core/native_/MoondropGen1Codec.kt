/*
 * Encodes equalizer settings as fixed-size 61-byte reports for a gen-1 cable and checks what comes
 * back, with no I/O of its own. plan turns a band list into one BandWrite per slot, carrying
 * rounded metadata and fixed-point biquad coefficients for every rate in RATES. issues explains
 * why a list cannot be planned, checking ranges first and coefficient overflow only when the
 * ranges pass. After a read-back, matches and mismatches compare the planned metadata with the
 * parsed RawBand values. Every outgoing report gets the same nine-byte header from payload, and
 * requireSendable verifies that header and the allowed command, flag and argument combinations.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Dsp
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ShelfForm
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.truncate

/**
 * Byte-for-byte model of what the Moondrop DUSK-SP speaks.
 *
 * Everything here is pure, so the frames can be tested without a cable. The
 * reports are 61 bytes long. What it obliges the caller to do:
 *
 *  - bands are always nine, in slot order — a short set is padded with neutral
 *    peaks rather than moved about.
 */
object MoondropGen1Codec {
    const val REPORT_SIZE = 61
    const val REPORT_ID = 0
    /**
     * 61 minus the 9-byte header leaves 52 bytes, room for 13 dwords.
     */
    private const val PAYLOAD_MAX = REPORT_SIZE - 9

    /** Coefficients are sent as fixed point with 22 fraction bits. */
    const val SCALE = 4_194_304.0

    /** Sample-rate code → rate in Hz. */
    val RATES: List<Pair<Int, Double>> =
        listOf(4 to 44100.0, 5 to 48000.0, 6 to 96000.0, 7 to 192000.0, 8 to 384000.0)

    /** Native filter-type code → filter type. */
    val TYPES: Map<Int, FilterType> =
        mapOf(0 to FilterType.PEAK, 1 to FilterType.LOW_SHELF, 2 to FilterType.HIGH_SHELF)

    /**
     * Band settings in device units: whole Hz, Q times 256, the native code from TYPES and whole
     * dB; read-back checks compare exactly these four.
     */
    data class Meta(val freqHz: Int, val qRaw: Int, val type: Int, val gainDb: Int)

    /**
     * index is the 1-based slot; coefficients holds one five-value array per RATES entry, in the
     * same order.
     */
    class BandWrite(val index: Int, val band: Band, val meta: Meta, val coefficients: List<IntArray>) {
        override fun toString() = "band $index $meta"
    }

    data class RawBand(val index: Int, val freqHz: Int, val qRaw: Int, val nativeType: Int, val gainDb: Int)

    class Snapshot(val model: MoondropGen1Catalog.Model, val activeIndex: Int, val bands: List<RawBand>)

    class Frame(val kind: Kind, val payload: ByteArray, val description: String, val delayAfterMs: Long = 0)

    enum class Kind { READ_PRESET, READ_BAND, WRITE }

    // ---- frames -------------------------------------------------------

    fun presetQuery(): Frame =
        Frame(Kind.READ_PRESET, payload(0x5A, 1, 0x5A), "read active preset")

    /**
     * The slot is sent as the first dword; anything outside 1..bandCount throws before a frame is
     * built.
     */
    fun bandQuery(index: Int): Frame =
        if (index !in 1..MoondropGen1Catalog.Model.bandCount) reject("Band $index is not " +
            "1-${MoondropGen1Catalog.Model.bandCount}")
        else Frame(Kind.READ_BAND, payload(0xDD, 1, index), "read band $index")

    /**
     * A reply repeats the command at 1-based offset 4 and sets the top bit of the flag byte, so a
     * query sent with flag 1 never passes as its own reply.
     */
    fun isPresetReply(frame: ByteArray): Boolean =
        frame.size == REPORT_SIZE && at(4, frame) == 0x5A && at(5, frame) and 0x80 != 0

    /**
     * The reply carries the slot in its second dword, whereas bandQuery puts it in the first.
     */
    fun isBandReply(index: Int, frame: ByteArray): Boolean =
        frame.size == REPORT_SIZE && at(4, frame) == 0xDD && at(5, frame) and 0x80 != 0 &&
            dword(14, frame) == index

    /** Validates the band count, then builds nine writes, one per slot. */
    fun plan(model: MoondropGen1Catalog.Model, bands: List<Band>): List<BandWrite> {
        // A longer list is refused rather than truncated; a shorter one is filled below.
        if (bands.size > MoondropGen1Catalog.Model.bandCount)
            return reject("${bands.size} bands; Moondrop DUSK-SP has ${MoondropGen1Catalog.Model.bandCount}")
        val writes = (0 until MoondropGen1Catalog.Model.bandCount).map { index ->
            val band = bands.getOrNull(index)?.takeIf { it.enabled } ?: neutralBand(model, index)
            val meta = meta(band)
            // Any coefficient overflow at any rate throws here and aborts the whole plan.
            val coefficients = RATES.map { (_, hz) -> coefficients(band, hz) }
            BandWrite(index + 1, band, meta, coefficients)
        }
        return writes
    }

    /**
     * A peak with 0 dB gain leaves the signal unchanged; index is 0-based into the factory
     * frequencies.
     */
    fun neutralBand(model: MoondropGen1Catalog.Model, index: Int): Band =
        Band("neutral$index", FilterType.PEAK, MoondropGen1Catalog.dusk.factoryFrequenciesHz[index].toDouble(),
            0.0, 1.0, true)

    fun meta(band: Band): Meta {
        val nativeType = TYPES.entries.firstOrNull { it.value == band.type }?.key
            ?: reject("${band.type.name} is not a gen-1 filter type")
        // Example: 1000.4 Hz, Q 0.707 and -3.5 dB give Meta(1000, 181, type, -4), since 0.707 ×
        // 256 = 180.99 and halves round away from zero.
        return Meta(
            roundAway(band.freqHz).toInt(),
            roundAway(band.q * 256).toInt(),
            nativeType,
            roundAway(band.gainDb).toInt(),
        )
    }

    /** The five biquad coefficients scaled by [SCALE] and rounded; throws when one does not fit 32 bits. */
    fun coefficients(band: Band, sampleRateHz: Double): IntArray {
        val biquad = Dsp.biquad(band, ShelfForm.SLOPE, sampleRateHz)
        // The feedback terms a1 and a2 are sent negated; a0 is not sent.
        val normalized = doubleArrayOf(biquad.b0, biquad.b1, biquad.b2, -biquad.a1, -biquad.a2)
        return IntArray(5) { i ->
            val value = normalized[i] * SCALE
            // Rejects NaN, infinity and any magnitude reaching Int.MAX_VALUE, which is a
            // coefficient of about 512 before scaling; b0 = 1.0 becomes 4194304.
            if (!value.isFinite() || abs(value) >= Int.MAX_VALUE.toDouble())
                reject("Coefficient ${i + 1} does not fit 32 bits")
            roundAway(value).toInt()
        }
    }

    /**
     * Reports problems as messages instead of throwing.
     */
    fun issues(model: MoondropGen1Catalog.Model, bands: List<Band>): List<String> {
        if (bands.size > MoondropGen1Catalog.Model.bandCount)
            return listOf("${bands.size} bands; Moondrop DUSK-SP accepts " +
                "${MoondropGen1Catalog.Model.bandCount}; no truncation")
        // Numbers follow list position, so a disabled band still uses its number; a band with an
        // unsupported type gets no range checks.
        return bands.flatMapIndexed { index, band ->
            if (!band.enabled) return@flatMapIndexed emptyList()
            val filter = MoondropGen1Catalog.dusk
            val prefix = "Band ${index + 1}: "
            buildList {
                if (band.type !in filter.types) {
                    add(prefix + "type unsupported")
                } else {
                    if (band.freqHz !in filter.minFreqHz..filter.maxFreqHz)
                        add(prefix + "freq ${num(band.freqHz)} Hz outside ${num(filter.minFreqHz)}-" +
                            "${num(filter.maxFreqHz)} Hz")
                    if (band.gainDb !in filter.minGainDb..filter.maxGainDb)
                        add(prefix + "gain ${num(band.gainDb)} dB outside ${num(filter.minGainDb)}.." +
                            "${num(filter.maxGainDb)} dB")
                    if (band.q !in filter.minQ..filter.maxQ)
                        add(prefix + "Q %.2f outside %.2f-%.2f".format(Locale.ROOT, band.q, filter.minQ, filter.maxQ))
                }
            }
        }.ifEmpty {
            // Coefficients are tried only when every range check passed, so an out-of-range band
            // never also reports an overflow.
            bands.flatMapIndexed { index, band ->
                if (!band.enabled) return@flatMapIndexed emptyList<String>()
                // The first rate whose coefficients fail with a message is reported.
                for ((_, hz) in RATES) {
                    // A rate that computes, or fails without a message, moves on to the next rate.
                    val message = runCatching { coefficients(band, hz) }.exceptionOrNull()?.message ?: continue
                    // For shelves the exception text is replaced by a fixed message.
                    val shown = if (band.type == FilterType.LOW_SHELF || band.type == FilterType.HIGH_SHELF)
                        "shelf gain/Q has no real response" else message
                    return@flatMapIndexed listOf("Band ${index + 1}: $shown")
                }
                emptyList<String>()
            }
        }
    }

    // ---- replies ------------------------------------------------------

    fun mismatches(writes: List<BandWrite>, activeIndex: Int, bands: List<RawBand>): List<String> {
        val mismatches = mutableListOf<String>()
        // Preset 0 is the Custom EQ; any other preset is reported alongside band differences.
        if (activeIndex != 0)
            mismatches += "the cable is on preset $activeIndex, not the Custom EQ (0)"
        // Keyed by slot; a repeated slot keeps the last reply, and read-back slots without a
        // planned write are ignored.
        val actual = bands.associateBy { it.index }
        writes.forEach { write ->
            val raw = actual[write.index]
            if (raw == null) {
                mismatches += "band ${write.index} missing"
            } else {
                val expected = write.meta
                val observed = Meta(raw.freqHz, raw.qRaw, raw.nativeType, raw.gainDb)
                // Data-class equality over the four metadata fields; RawBand carries no
                // coefficients, so those are never compared.
                if (observed != expected)
                    mismatches += "band ${write.index} ${describe(expected)} -> ${describe(observed)}"
            }
        }
        return mismatches
    }

    /**
     * What [state], read once the cable is back and on its Custom EQ, contradicts in the [planned]
     * writes; empty when it holds them.
     */
    fun matches(model: MoondropGen1Catalog.Model, planned: List<*>, state: Any?): List<String> {
        // Any other state yields one message; every planned item is cast to BandWrite, so another
        // element type throws ClassCastException.
        val dusk = state as? FamilyState.Dusk ?: return listOf("the DUSK-SP was read back without its bands")
        return mismatches(planned.map { it as BandWrite }, dusk.snapshot.activeIndex, dusk.snapshot.bands)
    }

    fun describe(meta: Meta): String {
        // Unknown codes print as their number; Q is shown as qRaw / 256, so 181 gives 0.707.
        val type = TYPES[meta.type]?.name ?: "type ${meta.type}"
        return "$type ${meta.freqHz} Hz ${meta.gainDb} dB Q ${"%.3f".format(Locale.ROOT, meta.qRaw / 256.0)}"
    }

    // ---- guard --------------------------------------------------------

    /**
     * Throws unless [frame] is one of the gen-1 frames that may be sent: a
     * preset read, a preset select, a band read or a band write.
     */
    fun requireSendable(frame: ByteArray) {
        // The header must match what payload writes; with 1-based offsets, offset 4 is the command
        // and 5 the flag.
        if (frame.size != REPORT_SIZE || at(1, frame) != 0 || at(2, frame) != 0x0D ||
            at(3, frame) != 0 || at(6, frame) != 0 || at(7, frame) != 0x23 || at(8, frame) != 0x2D ||
            at(9, frame) != 0xB3)
            return reject("Not a Moondrop gen-1 frame")
        val command = at(4, frame)
        val flag = at(5, frame)
        when {
            command == 0x5A && flag == 1 ->
                if (dword(10, frame) != 0x5A) reject("Preset read with another argument")
            command == 0x5A && flag == 0 ->
                if (dword(10, frame) != 0x5A || dword(14, frame) !in 0..5)
                    reject("Preset select out of range")
            command == 0xDD && flag == 1 ->
                if (dword(10, frame) !in 1..MoondropGen1Catalog.Model.bandCount)
                    reject("Band read out of range")
            command == 0xDC && flag == 0 -> {
                // 0xFF is the commit, 0 a band, a rate code a coefficient set
                val code = dword(10, frame)
                if (code == 0xFF) return
                if (code == 0 && dword(14, frame) in 1..MoondropGen1Catalog.Model.bandCount) return
                // A code of 0 with a bad slot reaches this check and fails, since 0 is no rate
                // code; a coefficient set needs a RATES code, a valid slot and 3 in the third
                // dword.
                if (RATES.none { it.first == code } ||
                    dword(14, frame) !in 1..MoondropGen1Catalog.Model.bandCount ||
                    dword(18, frame) != 3)
                    reject("Write code $code is not a band, a coefficient set or the commit")
            }
            else -> throw IllegalArgumentException(
                "Command 0x%02x flag %d is not sent to a gen-1 cable".format(command, flag)
            )
        }
    }

    // ---- payload building --------------------------------------------

    fun payload(command: Int, flag: Int, vararg rest: Int): ByteArray {
        // 13 dwords take 52 bytes, which with the 9-byte header fill the 61-byte report exactly.
        if (rest.size * 4 > PAYLOAD_MAX) return reject("Too many dwords for one report")
        val frame = ByteArray(REPORT_SIZE)
        // command and flag keep only their low byte.
        val body = ByteArray(9).apply {
            this[0] = REPORT_ID.toByte()
            this[1] = 0x0D
            this[2] = 0
            this[3] = command.toByte()
            this[4] = flag.toByte()
            this[5] = 0
            this[6] = 0x23
            this[7] = 0x2D
            this[8] = 0xB3.toByte()
        }
        body.copyInto(frame)
        // Arguments start at 0-based byte 9, where dword(10, ...) reads them.
        rest.forEachIndexed { i, v -> putDword(frame, 9 + i * 4, v) }
        return frame
    }

    /**
     * Little-endian: 258 is stored as 02 01 00 00.
     */
    private fun putDword(frame: ByteArray, offset: Int, value: Int) {
        frame[offset] = value.toByte()
        frame[offset + 1] = (value ushr 8).toByte()
        frame[offset + 2] = (value ushr 16).toByte()
        frame[offset + 3] = (value ushr 24).toByte()
    }

    /** Unsigned byte at the 1-based [offset]. */
    fun at(offset: Int, frame: ByteArray): Int = frame[offset - 1].toInt() and 0xFF

    /** Little-endian dword starting at the 1-based [offset]. */
    fun dword(offset: Int, frame: ByteArray): Int =
        at(offset, frame) or (at(offset + 1, frame) shl 8) or
            (at(offset + 2, frame) shl 16) or (at(offset + 3, frame) shl 24)

    /**
     * Returns Nothing, so it can stand after return or ?: and in if-else expressions.
     */
    private fun reject(message: String): Nothing = throw IllegalArgumentException(message)

    /**
     * Whole finite values print without decimals, so 20.0 gives 20; others print one decimal in
     * Locale.ROOT, so 20.5 stays 20.5.
     */
    fun num(value: Double): String =
        if (value.isFinite() && value == Math.rint(value) && abs(value) < 1e9) value.toLong().toString()
        else "%.1f".format(Locale.ROOT, value)

    /** Rounds half away from zero; NaN gives 0. */
    fun roundAway(value: Double): Long {
        // Example: 2.5 gives 3, -2.5 gives -3, -2.4 gives -2.
        val whole = truncate(value)
        // Infinity stays infinite, because infinity minus itself is NaN and fails the test, then
        // converts to Long.MAX_VALUE or Long.MIN_VALUE.
        return (if (abs(value - whole) >= 0.5) whole + sign(value) else whole).toLong()
    }

}
