package io.github.talvinor.contour.core

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale
import kotlin.math.roundToLong

/** Build-channel switches, number formatting and the UAC descriptor parser. */
object Proven {

    /**
     * Read without locking by on() and READ_ONLY_ISSUE. Because the field is volatile, other
     * threads see a new value at their next read.
     */
    @JvmField
    @Volatile
    var channel: BuildChannel = BuildChannel.RELEASE

    val READ_ONLY_ISSUE: String
        get() =
            // Perf builds also say that the unit is not verified on hardware.
            if (channel == BuildChannel.PERF) {
                "%s is read only: not verified on hardware, Contour sends nothing to it"
            } else {
                "%s is read only in Contour"
            }

    /** True when [deviceGated] holds, and always in a perf build. */
    @JvmStatic
    fun on(deviceGated: Boolean): Boolean =
        deviceGated || channel == BuildChannel.PERF

    /** The key under which [target] sits in [DeviceTarget.byRecord], or null when it is not there. */
    fun recordIdOf(target: DeviceTarget): String? =
        DeviceTarget.byRecord.entries.firstOrNull { it.value == target }?.key

    /** Decode two little-endian bytes as dB in Q8.8; -32768 reads as silence. */
    fun volumeText(len: Int, data: ByteArray): String {
        if (len < 2) return "short reply"
        // The high byte is sign-extended, but only the low 16 bits survive the cast below. Bytes
        // 0x00 0xFF give -256, which reads as -1.00 dB.
        val raw = (data[0].toInt() and 0xff) or (data[1].toInt() shl 8)
        val s = raw.toShort()
        // Q8.8 means raw / 256, so 0x0180 (384) reads as 1.50 dB.
        val db = if (s.toInt() == -32768) null else s.toInt() / 256.0
        return buildString {
            append(if (db != null) "%.2f dB".format(Locale.ROOT, db) else "silence")
            append(" (raw ").append(s).append(")")
        }
    }

    /** Trim a float for display: whole numbers without the trailing `.0`. */
    fun num(v: Double): String =
        if (v.isFinite() && v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e9) {
            // Only whole values below 1e9 lose the `.0`. So 3.0 prints `3`, while 1e10 prints
            // `10000000000.0`.
            v.toLong().toString()
        } else {
            "%.1f".format(Locale.ROOT, v)
        }

    /**
     * Text form of a Double. Non-finite values keep their `toString`, magnitudes from 1e9 up their
     * plain decimal. Otherwise the value is rounded to 4 decimals; when [keepFractional] accepts the
     * rounded value, that value is used, whole numbers without a trailing `.0`. Else the exact
     * shortest plain decimal of the original value is used, `0` for zero.
     */
    fun dbText(v: Double, keepFractional: (Double) -> Boolean): String {
        if (!v.isFinite()) return v.toString() // Infinity / NaN
        if (kotlin.math.abs(v) >= 1e9) {
            // Large magnitudes: the plain decimal, never scientific notation.
            return java.math.BigDecimal.valueOf(v).toPlainString()
        }
        // Rounds half up to 4 decimals, so 1.23456 becomes 1.2346. The magnitude check above keeps
        // v * 10000 well inside Long range.
        val r = (v * 10_000.0).roundToLong() / 10_000.0
        if (!keepFractional(r)) {
            val decimal = java.math.BigDecimal.valueOf(v)
            // Zero is built explicitly so that 0.0 and -0.0 both print as `0`.
            return (if (decimal.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else decimal.stripTrailingZeros())
                .toPlainString()
        }
        // 2.00001 rounds to 2.0 and prints as `2`.
        if (r == kotlin.math.floor(r)) return r.toLong().toString()
        return r.toString()
    }

    fun isPass(type: FilterType): Boolean =
        type == FilterType.LOW_PASS || type == FilterType.HIGH_PASS || type == FilterType.BAND_PASS ||
            type == FilterType.ALL_PASS

    fun isShelf(type: FilterType): Boolean =
        type == FilterType.LOW_SHELF || type == FilterType.HIGH_SHELF

    /* -- the parser -------------------------------------------------------------------------- */

    /** A mixer or selector unit: its id, subtype and the source ids listed from byte 5 on. */
    fun mixer(bytes: ByteArray, kind: UacDescriptor.Kind): UacDescriptor.Unit {
        val n = if (bytes.size > 4) bytes[4].toInt() and 0xff else 0
        val t = bytes[3].toInt() and 0xff
        val id = bytes[2].toInt() and 0xff
        // Source count comes from byte 4 and is cut to what the descriptor holds. With a count of
        // 3 and a length of 7, only bytes 5 and 6 are read.
        val srcIdx = (0 until n).filter { 5 + it < bytes.size }.map { 5 + it }
        return UacDescriptor.Unit(t, kind, id, 0, srcIdx.map { bytes[it].toInt() and 0xff })
    }

    /**
     * Parse the audio-control part of a USB configuration descriptor blob: the first interface of
     * class 1 / subclass 1, whether its protocol is 0x20, the 16-bit value at offset 3 of its
     * class-specific header, and the units that follow it. Reading stops at a second configuration
     * descriptor; null when no such interface is found.
     */
    fun parse(descriptors: ByteArray): UacDescriptor.AudioControl? {
        fun u16(pos: Int, b: ByteArray): Int =
            (b[pos].toInt() and 0xff) or ((b[pos + 1].toInt() and 0xff) shl 8)

        var acIfaceNum = -1
        var usesMasterCh0 = false
        var adcVersion = 0
        val units = ArrayList<UacDescriptor.Unit>()
        var configurations = 0
        var inAcBlock = false
        var pos = 0
        while (pos + 1 < descriptors.size) {
            val length = descriptors[pos].toInt() and 0xff
            // A length below 2 would never advance pos. A descriptor running past the end is cut
            // off, so parsing stops and keeps what it has.
            if (length < 2 || pos + length > descriptors.size) break
            val bytes = descriptors.copyOfRange(pos, pos + length)
            when (bytes[1].toInt() and 0xff) {
                // This break leaves the while loop, not just the when.
                0x02 -> { // CONFIGURATION: only the first one is read
                    configurations++
                    if (configurations > 1) break
                }
                0x04 -> if (length >= 9) { // INTERFACE
                    val isAudioControl = (bytes[5].toInt() and 0xff) == 1 && (bytes[6].toInt() and 0xff) == 1
                    if (isAudioControl && acIfaceNum < 0) {
                        acIfaceNum = bytes[2].toInt() and 0xff
                        usesMasterCh0 = (bytes[7].toInt() and 0xff) == 0x20
                    }
                    // Recomputed at every interface descriptor. Class-specific descriptors count
                    // only while the latest interface is the first audio-control one found.
                    inAcBlock = isAudioControl && acIfaceNum == (bytes[2].toInt() and 0xff)
                }
                0x24 -> if (inAcBlock && length >= 4) {
                    val t = bytes[3].toInt() and 0xff
                    val id = bytes[2].toInt() and 0xff
                    // Dispatch is on byte 2. Byte 3 goes into each unit as t.
                    when (id) {
                        0x01 -> if (length >= 5) {
                            adcVersion = u16(3, bytes)
                        }
                        0x02 -> if (length >= 6) // INPUT_TERMINAL
                            units += UacDescriptor.Unit(t, UacDescriptor.Kind.INPUT, 0x02, u16(4, bytes))
                        0x03 -> if (length >= 8) // OUTPUT_TERMINAL
                            units += UacDescriptor.Unit(t, UacDescriptor.Kind.OUTPUT, 0x03, u16(4, bytes),
                                listOf(bytes[7].toInt() and 0xff))
                        0x04 -> units += mixer(bytes, UacDescriptor.Kind.MIXER)
                        0x05 -> units += mixer(bytes, UacDescriptor.Kind.SELECTOR)
                        0x06 -> if (length >= 7) {
                            val perCh = mutableListOf<UacDescriptor.Channel>()
                            if (usesMasterCh0) {
                                // Each channel has a 4-byte block starting at byte 5, and only
                                // bits 0-3 of its first byte are read. A length of 14 gives 2
                                // channels, at bytes 5 and 9.
                                val n = (bytes.size - 6) / 4
                                for (ch in 0 until n) {
                                    val b = bytes[5 + ch * 4].toInt()
                                    // `b and 0xff shr 2` groups as (b and 0xff) shr 2.
                                    perCh += UacDescriptor.Channel(ch, b and 0x03, (b and 0xff shr 2) and 0x03)
                                }
                            } else {
                                // Byte 5 is the block size; zero is taken as 1 so the division
                                // below cannot fail. A length of 10 with size 1 gives 3 channels,
                                // at bytes 6, 7 and 8.
                                val cs = (bytes[5].toInt() and 0xff).let { if (it < 1) 1 else it }
                                val n = (bytes.size - 7) / cs
                                for (ch in 0 until n) {
                                    val b = bytes[6 + ch * cs].toInt()
                                    perCh += UacDescriptor.Channel(ch, b and 0x01, (b and 0xff shr 1) and 0x01)
                                }
                            }
                            // Channels with no bits set are dropped, and the rest keep their
                            // original index.
                            units += UacDescriptor.Unit(
                                t, UacDescriptor.Kind.FEATURE, 0x06, 0,
                                listOf(bytes[4].toInt() and 0xff),
                                perCh.filter { it.mute != 0 || it.volume != 0 },
                            )
                        }
                        else -> {
                            val kind = UacDescriptor.Kind.OTHER
                            when {
                                // This must come before the generic 0x07..0x09 case. With protocol
                                // 0x20, subtype 0x07 takes a single source from byte 6.
                                usesMasterCh0 && id == 0x07 && length >= 7 ->
                                    units += UacDescriptor.Unit(t, kind, id, 0, listOf(bytes[6].toInt() and 0xff))
                                id in 0x07..0x09 && length >= 7 -> {
                                    val nr = bytes[6].toInt() and 0xff
                                    val srcIdx = (0 until nr).filter { 7 + it < length }.map { 7 + it }
                                    units += UacDescriptor.Unit(t, kind, id, 0, srcIdx.map { bytes[it].toInt() and 0xff })
                                }
                                else -> units += UacDescriptor.Unit(t, kind, id)
                            }
                        }
                    }
                }
            }
            pos += length
        }
        // Units are only gathered after an audio-control interface is found, so nothing is lost
        // here.
        if (acIfaceNum < 0) return null
        return UacDescriptor.AudioControl(acIfaceNum, usesMasterCh0, adcVersion, units)
    }
}
