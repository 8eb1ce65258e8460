package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import kotlin.math.roundToInt

/**
 * The FiiO codec: the frames one FiiO (or SnowSky) product takes, and its EQ registers in the
 * app's terms. A frame is `BB dir 00 00 command length data...`: dir 01 asks, 02 sets, and a reply
 * comes back with dir 81. A set is answered by an echo whose first byte is its command.
 *
 * The DAC plays [FiioConfig.bands] band registers of its active bank, the first `count` of them;
 * the preamp register holds tenths of a dB above [offsetTenths]. A write goes to the active bank,
 * and a save stores the bank in a USER slot.
 */
class FiioDevice(@JvmField val config: FiioConfig) {
    /** The preamp register of 0 dB: it counts tenths up from the lowest gain the DAC takes. */
    val offsetTenths: Int get() = (-config.gainMinDb * 10).roundToInt()

    /** A query for [command], carrying [data] (a band or slot index) where the command needs one. */
    fun querySetting(command: Int, vararg data: Int): FiioFrame = frame(GET, command, data.toList(), FiioEffect.READ_ONLY)

    /** Sets [setting] to [value]; throws for a setting this product does not list or a value it cannot take. */
    fun setSetting(setting: DacSetting, value: Int): FiioFrame {
        val command = DacWrite.checkSetting(config, setting)
        DacWrite.checkValue(setting, value)
        return frame(SET, command, listOf(value and 0xFF), FiioEffect.WRITE_SETTING)
    }

    /** Names USER slot [slot] [name]: 1 to 16 printable ASCII characters. */
    fun writeName(name: String, slot: Int): FiioFrame {
        require(config.userSlotNames && slot in config.userSlots) { "${config.productName} has no name for slot $slot" }
        require(name.length in 1..NAME_MAX && name.all { it in ' '..'~' }) {
            "A slot name is 1 to $NAME_MAX plain letters, digits or signs: \"$name\""
        }
        return frame(SET, NAME, listOf(slot) + name.map { it.code }, FiioEffect.RENAME_USER_BANK)
    }

    /** Makes [slot] the active bank. */
    fun selectSlot(slot: Int): FiioFrame {
        require(slot in 0..0xFF) { "Slot $slot out of range" }
        return frame(SET, SLOT, listOf(slot), FiioEffect.SELECT_ACTIVE_USER_BANK)
    }

    /** The factory reset, carrying [FiioReset.DATA]. */
    fun factoryReset(): FiioFrame =
        frame(SET, RESET, FiioReset.DATA.map { (it as Number).toInt() }, FiioEffect.FACTORY_RESET)

    /** [bands] with flat, disabled bands added up to the DAC's band count. */
    fun padToDeviceCount(bands: List<Band>): List<Band> =
        bands + List(maxOf(0, config.bands - bands.size)) { i -> neutral(bands.size + i).copy(enabled = false) }

    /**
     * The write of [profile] to USER slot [targetSlot]: select it, write count, preamp and every
     * band register of the active bank (the enabled bands first, flat ones after), save.
     */
    fun planOnExplicitSend(targetSlot: Int, profile: Profile): FiioWritePlan {
        require(targetSlot in config.userSlots) {
            "${config.productName}: slot $targetSlot is not a USER slot (${config.userSlots.sorted().joinToString()})"
        }
        val enabled = profile.bands.filter { it.enabled }
        require(enabled.size <= config.bands) { "${enabled.size} bands; ${config.productName} has ${config.bands}" }
        val preampDb = profile.effectivePreampDb(config.shelfForm)
        require(preampDb in config.gainMinDb..0.0) { "Preamp $preampDb dB outside ${config.gainMinDb}..0 dB" }
        val registers = List(config.bands) { i -> registers(i, enabled.getOrNull(i) ?: neutral(i)) }
        val expected = FiioSnapshot(
            config.productName, targetSlot, enabled.size, (preampDb * 10).roundToInt() + offsetTenths, registers,
        )
        val writes = arrayListOf(
            frame(SET, COUNT, listOf(expected.count), FiioEffect.WRITE_ACTIVE_BANK),
            frame(SET, PREAMP, word(expected.preampTenths), FiioEffect.WRITE_ACTIVE_BANK),
        )
        registers.mapTo(writes) { frame(SET, BAND, bandData(it), FiioEffect.WRITE_ACTIVE_BANK) }
        return FiioWritePlan(
            config.productName, targetSlot, expected, selectSlot(targetSlot), querySetting(SLOT), readQueries(),
            writes, frame(SET, SAVE, listOf(targetSlot), FiioEffect.SAVE_USER_BANK), ArrayList(readQueries()),
            if (config.disconnectOnSave) FiioSaveVerification.RECONNECT_AND_READ_REQUIRED
            else FiioSaveVerification.POST_SAVE_READ_REQUIRED,
            config.writeGapMs,
        )
    }

    /** The queries of the active bank: count, preamp and every band. */
    fun readQueries(): List<FiioFrame> =
        listOf(querySetting(COUNT), querySetting(PREAMP)) + List(config.bands) { querySetting(BAND, it) }

    /** Whether [raw] holds what [expected] asked for: slot, count, preamp and the bands that play. */
    fun matches(expected: FiioSnapshot, raw: FiioSnapshot): Boolean =
        expected.activeSlot == raw.activeSlot && expected.count == raw.count && expected.preampTenths == raw.preampTenths &&
            expected.bands.take(expected.count) == raw.bands.sortedBy { it.index }.take(raw.count)

    /** The EQ [raw] plays, exactly; throws where a register means nothing Contour writes. */
    fun importExact(raw: FiioSnapshot): FiioExactEq {
        require(raw.count in 0..config.bands) { "The DAC reports ${raw.count} bands; ${config.productName} has ${config.bands}" }
        val bands = raw.bands.sortedBy { it.index }.take(raw.count)
        require(bands.size == raw.count) { "Only ${bands.size} of ${raw.count} bands were read" }
        val imported = bands.mapIndexedTo(ArrayList()) { i, r ->
            val type = config.typeCodes.entries.firstOrNull { it.value == r.typeCode }?.key
                ?: throw IllegalArgumentException("Band ${r.index + 1}: type code ${r.typeCode} is not one Contour writes to ${config.productName}")
            Band("dac$i", type, r.frequencyHz.toDouble(), r.gainTenths / 10.0, r.qHundredths / 100.0, true)
        }
        return FiioExactEq(imported, (raw.preampTenths - offsetTenths) / 10.0)
    }

    /** Band [index] of [band] as the DAC stores it; throws when a value does not fit its register. */
    fun registers(index: Int, band: Band): FiioRegisters {
        val code = config.typeCodes[band.type]
            ?: throw IllegalArgumentException("Band ${index + 1}: ${band.type} is not offered for ${config.productName}")
        require(band.freqHz in 20.0..20000.0) { "Band ${index + 1}: freq ${band.freqHz} Hz outside 20-20000 Hz" }
        require(band.gainDb in config.gainMinDb..config.gainMaxDb) {
            "Band ${index + 1}: gain ${band.gainDb} dB outside ${config.gainMinDb}..${config.gainMaxDb} dB"
        }
        require(band.q in config.qMin..config.qMax) { "Band ${index + 1}: Q ${band.q} outside ${config.qMin}-${config.qMax}" }
        return FiioRegisters(index, band.freqHz.roundToInt(), (band.gainDb * 10).roundToInt(), (band.q * 100).roundToInt(), code)
    }

    /** A band reply's registers; null when [decoded] is not the reply of band [index]. */
    fun parseBand(decoded: ByteArray, index: Int): FiioRegisters? {
        if (decoded.size < 14 || u(decoded, 6) != index) return null
        return FiioRegisters(index, u16(decoded, 7), u16(decoded, 9).toShort().toInt(), u16(decoded, 11), u(decoded, 13))
    }

    private fun neutral(index: Int): Band =
        Band("flat$index", FilterType.PEAK, FLAT_HZ[index % FLAT_HZ.size].toDouble(), 0.0, 1.0, true)

    private fun bandData(r: FiioRegisters): List<Int> =
        listOf(r.index) + word(r.frequencyHz) + word(r.gainTenths) + word(r.qHundredths) + r.typeCode

    private fun word(value: Int): List<Int> = listOf(value shr 8 and 0xFF, value and 0xFF)

    private fun frame(dir: Int, command: Int, data: List<Int>, effect: FiioEffect): FiioFrame {
        require(command !in ProbePlan.FIIO_FORBIDDEN || effect == FiioEffect.FACTORY_RESET) {
            "0x%02x is on the never-send list".format(command)
        }
        return FiioFrame(config.reportId, ArrayList(listOf(HEAD, dir, 0, 0, command, data.size) + data.map { it and 0xFF }), effect)
    }

    companion object {
        const val HEAD = 0xBB
        const val GET = 0x01
        const val SET = 0x02
        const val REPLY = 0x81
        /** The active slot (a query), or the slot to make active (a set). */
        const val SLOT = 0x16
        const val NAME = 0x13
        const val SAVE = 0x14
        const val BAND = 0x15
        const val COUNT = 0x17
        const val PREAMP = 0x18
        /** RESET_TO_FACTORY: never a setting, never probed. */
        const val RESET = 0x21
        const val NAME_MAX = 16

        /** Where the flat bands stand, one per register. */
        private val FLAT_HZ = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

        /** Whether [reply] (after the report id) answers the query of [command]. */
        @JvmStatic
        fun isReply(command: Int, reply: ByteArray): Boolean =
            reply.size >= 6 && u(reply, 0) == HEAD && u(reply, 1) == REPLY && u(reply, 4) == (command and 0xFF)

        /**
         * The reply [raw] to the query of [command], cut to its data: the value starts at byte 6
         * and byte 5 counts the data bytes, at least [replyData] of them, or exactly that many when
         * [exact]. Throws for anything else.
         */
        @JvmStatic
        fun settingReply(raw: ByteArray, command: Int, replyData: Int, exact: Boolean): ByteArray {
            require(isReply(command, raw)) { "Not a reply to 0x%02x".format(command and 0xFF) }
            val length = u(raw, 5)
            require(raw.size >= 6 + length) { "The reply to 0x%02x is cut short".format(command and 0xFF) }
            require(if (exact) length == replyData else length >= replyData) {
                "The reply to 0x%02x carries %d bytes, not %d".format(command and 0xFF, length, replyData)
            }
            return raw.copyOf(6 + length)
        }

        private fun u(bytes: ByteArray, at: Int): Int = bytes[at].toInt() and 0xFF

        private fun u16(bytes: ByteArray, at: Int): Int = (u(bytes, at) shl 8) or u(bytes, at + 1)
    }
}
