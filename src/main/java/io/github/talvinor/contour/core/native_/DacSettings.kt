/*
 * Builds the settings and info reads a DAC model exposes from fixed templates. Every setting
 * template decodes byte 6 of a reply with one of the small decoders here, and it uses the same
 * command number for reading and for writing. A model's placements go through forModel, which
 * picks templates by id and lays the model's group, section and write flags over them. infoFor
 * picks info reads by id in the same way. Both fail at once on an id with no template. The volume
 * maxRule survives only when the model also places volume-steps, and that is what lets
 * DacWrite.hardMax allow levels up to 120.
 */
package io.github.talvinor.contour.core.native_

/** Every wired DAC setting template keyed by its id, plus the info reads.
 *  Which settings a model shows, and where, comes from its placements in
 *  devices/. */
internal object DacSettings {

    // The value byte of a reply, unsigned.
    val rawByte: (ByteArray) -> Int = { bytes -> bytes[6].toInt() and 0xff }

    // An OFF/ON value byte: anything but zero counts as ON.
    private val onOff: (ByteArray) -> Int = { bytes -> if (bytes[6].toInt() == 0) 0 else 1 }

    // The balance value byte, signed.
    private val balance: (ByteArray) -> Int = { bytes -> bytes[6].toInt() }

    /**
     * associateBy keys the map by id, so a repeated id would keep only its last template. In every
     * entry the first FiioGet argument equals writeCommand. The decoded byte indexes the option
     * list: for filter, a reply byte of 2 gives index 2, which is MINIMUM PHASE SLOW, while 5 or
     * more decodes to null because optionIndex(5) rejects it. Balance is read signed, so a byte
     * 0xF6 decodes to -10, inside the -12..12 range that DacWrite.checkValue accepts.
     */
    val templates = listOf(
        DacSetting(
            id = "volume",
            label = "VOLUME",
            kind = SettingKind.LEVEL,
            evidence = EvidenceRank.VB_MINUS,
            min = 0,
            max = 60,
            group = 0,
            read = SettingRead.FiioGet(2, rawByte, 1),
            writeCommand = 2,
            maxRule = DacSetting.MaxRule(listOf(60, 120)),
        ),
        DacSetting(
            id = "volume-steps",
            label = "VOLUME STEPS",
            kind = SettingKind.CHOICE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("60", "120"),
            group = 0,
            read = SettingRead.FiioGet(12, optionIndex(2), 1),
            writeCommand = 12,
        ),
        DacSetting(
            id = "balance",
            label = "BALANCE",
            kind = SettingKind.BALANCE,
            evidence = EvidenceRank.VB_MINUS,
            max = 12,
            group = 0,
            read = SettingRead.FiioGet(7, balance, 2),
            writeCommand = 7,
        ),
        DacSetting(
            id = "mic",
            label = "IN-LINE MIC",
            kind = SettingKind.TOGGLE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("OFF", "ON"),
            group = 0,
            read = SettingRead.FiioGet(18, onOff, 1),
            writeCommand = 18,
        ),
        DacSetting(
            id = "light",
            label = "LIGHT",
            kind = SettingKind.TOGGLE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("OFF", "ON"),
            group = 0,
            read = SettingRead.FiioGet(6, onOff, 1),
            writeCommand = 6,
        ),
        DacSetting(
            id = "uac",
            label = "USB AUDIO",
            kind = SettingKind.CHOICE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("UAC 1.0", "UAC 2.0"),
            group = 0,
            read = SettingRead.FiioGet(32, optionIndex(2), 1),
            writeCommand = 32,
        ),
        DacSetting(
            id = "filter",
            label = "FILTER",
            kind = SettingKind.CHOICE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf(
                "MINIMUM PHASE FAST", "LINEAR PHASE FAST", "MINIMUM PHASE SLOW",
                "LINEAR PHASE SLOW", "NON OVER-SAMPLING",
            ),
            shortOptions = listOf("MIN F", "LIN F", "MIN S", "LIN S", "NOS"),
            group = 0,
            read = SettingRead.FiioGet(3, optionIndex(5), 1),
            writeCommand = 3,
        ),
        DacSetting(
            id = "gain",
            label = "GAIN",
            kind = SettingKind.CHOICE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("HIGH", "LOW"),
            group = 0,
            read = SettingRead.FiioGet(4, optionIndex(2), 1),
            writeCommand = 4,
        ),
        DacSetting(
            id = "output",
            label = "OUTPUT",
            kind = SettingKind.CHOICE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("CLASS AB", "CLASS H"),
            group = 0,
            read = SettingRead.FiioGet(5, optionIndex(2), 1),
            writeCommand = 5,
        ),
        DacSetting(
            id = "dre",
            label = "DRE",
            kind = SettingKind.TOGGLE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("OFF", "ON"),
            group = 0,
            read = SettingRead.FiioGet(50, onOff, 1),
            writeCommand = 50,
        ),
        DacSetting(
            id = "buttons",
            label = "BUTTONS",
            kind = SettingKind.CHOICE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("MODE A", "MODE B"),
            group = 1,
            read = SettingRead.FiioGet(13, optionIndex(2), 1),
            writeCommand = 13,
        ),
        DacSetting(
            id = "brightness",
            label = "BRIGHTNESS",
            kind = SettingKind.LEVEL,
            evidence = EvidenceRank.VB_MINUS,
            min = 0,
            max = 10,
            group = 2,
            read = SettingRead.FiioGet(14, rawByte, 1),
            writeCommand = 14,
        ),
        DacSetting(
            id = "screen-off",
            label = "SCREEN OFF",
            kind = SettingKind.CHOICE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("15 S", "30 S", "1 MIN", "2 MIN", "5 MIN", "10 MIN", "30 MIN"),
            group = 2,
            read = SettingRead.FiioGet(15, optionIndex(7), 1),
            writeCommand = 15,
        ),
        DacSetting(
            id = "rotation",
            label = "ROTATION",
            kind = SettingKind.TOGGLE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("OFF", "ON"),
            group = 2,
            read = SettingRead.FiioGet(16, onOff, 1),
            writeCommand = 16,
        ),
        DacSetting(
            id = "language",
            label = "LANGUAGE",
            kind = SettingKind.CHOICE,
            evidence = EvidenceRank.VB_MINUS,
            options = listOf("CHINESE", "ENGLISH"),
            group = 2,
            read = SettingRead.FiioGet(17, optionIndex(2), 1),
            writeCommand = 17,
        ),
    ).associateBy(DacSetting::id)

    /** Sample rate names in the order of the rate read's index. */
    val RATES = listOf(
        "32 kHz", "44.1 kHz", "48 kHz", "88.2 kHz", "96 kHz", "176.4 kHz",
        "192 kHz", "352.8 kHz", "384 kHz", "705.6 kHz", "768 kHz",
        "DSD64", "DSD128", "DSD256", "DSD512",
    )

    /**
     * Each info read pairs a byte decoder with a formatter. A rate index past the end of RATES is
     * shown as the bare number, so 1 reads "44.1 kHz" and 20 reads "20". The firmware reads copy
     * bytes 6..8 or 6..7 of the reply and print them unsigned, joined with dots, so the bytes 1,
     * 0xC8, 3 give "1.200.3". A reply shorter than 9 or 8 bytes makes copyOfRange throw.
     */
    val infos = listOf(
        DacInfo("rate", 9, 1, rawByte) { index -> RATES.getOrElse(index) { index.toString() } },
        DacInfo("fw", 11, 3, { bytes -> bytes.copyOfRange(6, 9) }) { version ->
            version.joinToString(".") { (it.toInt() and 0xff).toString() }
        },
        DacInfo("fw2", 11, 2, { bytes -> bytes.copyOfRange(6, 8) }) { version ->
            version.joinToString(".") { (it.toInt() and 0xff).toString() }
        },
    ).associateBy(DacInfo<*>::id)

    // The value byte as an option index, null when it names none of the `count` options.
    private fun optionIndex(count: Int): (ByteArray) -> Int? = { bytes ->
        val index = bytes[6].toInt() and 0xff
        if (index < 0 || index >= count) null else index
    }

    /**
     * Returns one setting per placement, in placement order. An id with no template throws
     * IllegalStateException naming that id. Each result is a copy, so the shared templates in the
     * map are never changed by a model.
     */
    internal fun forModel(entries: List<SettingPlacement>): List<DacSetting> =
        entries.map { entry ->
            val template = templates[entry.id]
                ?: error("no DAC setting template for the id \"${entry.id}\" (devices/)")
            // the extended maxima only hold where the model also places volume-steps
            val maxRule = template.maxRule?.takeIf {
                // This scans the whole placement list, so volume-steps counts wherever it appears.
                // Without it maxRule becomes null, and DacWrite.hardMax then caps volume at its
                // nominal 60 instead of 120.
                entries.any { placement -> placement.id == "volume-steps" }
            }
            // Only group, section, writeVerified, maxRule and reconnectsAfterWrite come from the
            // placement. Id, label, kind, options, range, read and writeCommand stay as the
            // template has them.
            template.copy(
                group = entry.group.toInt(),
                section = entry.section,
                writeVerified = entry.writeVerified,
                maxRule = maxRule,
                reconnectsAfterWrite = entry.reconnectsAfterWrite,
            )
        }

    /**
     * Keeps the order of the ids and returns the same read twice for a repeated id. An unknown id
     * throws, naming the id.
     */
    internal fun infoFor(ids: List<String>): List<DacInfo<*>> =
        ids.map { id -> infos[id] ?: error("no DAC info read for the id \"$id\" (devices/)") }
}
