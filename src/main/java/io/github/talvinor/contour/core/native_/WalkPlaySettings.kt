/*
 * Defines the DAC setting rows for WalkPlay devices and chooses a row list for each profile id. It
 * also builds the read request frames for a setting and checks whether a reply frame belongs to
 * it. Rows start from a few base DacSetting values and are specialised with copy, so a profile's
 * row can differ from the base in write command, option order or reconnect flag. readRequests and
 * isReply pair up for balance: two requests go out, and a reply is accepted only when byte 4
 * matches the expected channel value.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.WalkPlay

object WalkPlaySettings {
    /**
     * Public so that maxMic can use it in place of mic's ValueMapper(23); only the read mapping
     * differs between the two rows.
     */
    val maxMicDecode = ValueMapper(24)

    /**
     * A channel's attenuation from byte 6 of its reply, the two's complement byte the balance write
     * sends: 253 reads 3 and 0 reads 0; null outside 0..15.
     */
    val balanceDecode: (ByteArray) -> Int? = { frame ->
        frame.getOrNull(6)?.let { raw ->
            val value = raw.toInt() and 0xFF
            (if (value == 0) 0 else 256 - value).takeIf { it in 0..15 }
        }
    }

    // Base mic gain row; maxMic and readOnlyMic are derived from it.
    private val mic = DacSetting(
        id = "mic",
        label = "MIC GAIN",
        kind = SettingKind.LEVEL,
        evidence = EvidenceRank.VB,
        min = -15,
        max = 15,
        step = 1,
        readCommand = 2,
        read = SettingRead.WalkPlayGet(2, ValueMapper(23)),
        writeCommand = 2,
        reconnectsAfterWrite = false,
    )

    /**
     * Keeps mic's write command 2 and its reconnectsAfterWrite of false, so every list that uses
     * it sets reconnect to true itself.
     */
    val maxMic = mic.copy(read = SettingRead.WalkPlayGet(2, maxMicDecode))

    /**
     * Option index order is what a CHOICE read or write maps to; a write is followed by a
     * reconnect.
     */
    val dacFilter = DacSetting(
        id = "dac-filter",
        label = "FILTER",
        kind = SettingKind.CHOICE,
        evidence = EvidenceRank.VB,
        options = listOf("FAST-LL", "FAST-PC", "SLOW-LL", "SLOW-PC", "NON-OS"),
        step = 0,
        readCommand = 17,
        read = SettingRead.WalkPlayGet(17, ValueMapper(25)),
        writeCommand = 17,
        reconnectsAfterWrite = true,
    )

    /**
     * Base option order, used unchanged by max and trn.
     */
    val workMode = DacSetting(
        id = "work-mode",
        label = "OUTPUT",
        kind = SettingKind.CHOICE,
        evidence = EvidenceRank.VB,
        options = listOf("CLASS H", "CLASS AB"),
        step = 0,
        readCommand = 29,
        read = SettingRead.WalkPlayGet(29, ValueMapper(26)),
        writeCommand = 29,
        reconnectsAfterWrite = true,
    )

    val gainMode = DacSetting(
        id = "gain-mode",
        label = "GAIN",
        kind = SettingKind.CHOICE,
        evidence = EvidenceRank.VB,
        options = listOf("LOW", "HIGH"),
        step = 0,
        readCommand = 25,
        read = SettingRead.WalkPlayGet(25, ValueMapper(27)),
        writeCommand = 25,
        reconnectsAfterWrite = true,
    )

    /**
     * Same as mic with no write command, for profiles that only read the mic.
     */
    val readOnlyMic = mic.copy(writeCommand = null)

    /**
     * No min and no options; max 15 matches balanceDecode, which returns null for anything outside
     * 0..15.
     */
    val balance = DacSetting(
        id = "balance",
        label = "BALANCE",
        kind = SettingKind.BALANCE,
        evidence = EvidenceRank.VB,
        max = 15,
        step = 0,
        readCommand = 22,
        read = SettingRead.WalkPlayGet(22, balanceDecode),
        writeCommand = 22,
        reconnectsAfterWrite = true,
    )

    /**
     * Reconnect is false here, but only space-2 lists dre, and its copy sets it to true.
     */
    val dre = DacSetting(
        id = "dre",
        label = "DRE",
        kind = SettingKind.TOGGLE,
        evidence = EvidenceRank.VB,
        options = listOf("OFF", "ON"),
        step = 0,
        readCommand = 50,
        read = SettingRead.WalkPlayGet(50, ValueMapper(28)),
        writeCommand = 50,
        reconnectsAfterWrite = false,
    )

    /**
     * Range 0..60 in steps of 1; only space-2 lists volume.
     */
    val volume = DacSetting(
        id = "volume",
        label = "VOLUME",
        kind = SettingKind.LEVEL,
        evidence = EvidenceRank.VB,
        min = 0,
        max = 60,
        step = 1,
        readCommand = 133,
        read = SettingRead.WalkPlayGet(133, ValueMapper(29)),
        writeCommand = 133,
        reconnectsAfterWrite = false,
    )

    /**
     * These copies force reconnectsAfterWrite on, since maxMic inherits false from mic.
     */
    val maxRows = listOf(
        dacFilter,
        workMode.copy(reconnectsAfterWrite = true),
        balance,
        maxMic.copy(reconnectsAfterWrite = true),
    )

    /**
     * Every space-2 row reconnects after a write. The workMode choices are reversed here, so index 0
     * means CLASS AB, not CLASS H.
     */
    val space2Rows = listOf(
        dacFilter,
        workMode.copy(options = listOf("CLASS AB", "CLASS H")),
        gainMode,
        balance,
    ).map { it.copy(reconnectsAfterWrite = true) } +
        dre.copy(reconnectsAfterWrite = true) +
        volume.copy(reconnectsAfterWrite = true) +
        maxMic.copy(reconnectsAfterWrite = true)

    /**
     * Matches on the profile id string, so an unknown id gives an empty list and shows no rows.
     * trn uses the base rows as they are, so its mic row has no write command.
     */
    fun of(profile: WalkPlayProfile): List<DacSetting> = when (profile.id) {
        "space-2" -> space2Rows
        "max" -> maxRows
        "trn" -> listOf(dacFilter, workMode, gainMode, balance, readOnlyMic)
        "micro" -> listOf(readOnlyMic)
        "echo-a" -> listOf(readOnlyMic)
        else -> emptyList()
    }

    /**
     * Balance needs one request per channel; the two frames differ only in their fourth argument,
     * 0x00 or 0x01.
     */
    fun readRequests(setting: DacSetting): List<ByteArray> = if (setting.id == "balance") {
        listOf(
            WalkPlay.report(128, 22, 0x02, 0x00, 0x00),
            WalkPlay.report(128, 22, 0x02, 0x01, 0x00),
        )
    } else {
        // checkNotNull throws IllegalStateException if the setting has no readCommand.
        listOf(WalkPlay.report(128, checkNotNull(setting.readCommand), 0))
    }

    /**
     * expected is only used for balance; other settings ignore it.
     */
    fun isReply(setting: DacSetting, bytes: ByteArray, expected: Int?): Boolean {
        // A frame is rejected if it is shorter than 64 bytes, fails WalkPlay.isReply for the read
        // command, or has a byte 1 other than 128, the first value passed to report.
        if (bytes.size < 64 || !WalkPlay.isReply(checkNotNull(setting.readCommand), bytes) || (bytes[1].toInt() and 0xff) != 128) {
            return false
        }
        // A non-balance reply needs no channel check.
        if (setting.id != "balance") {
            return true
        }
        // A byte 4 of 0 or 1 is taken as the channel; 2 gives null. With expected 1, byte 4 = 1
        // returns true and byte 4 = 2 returns false. A null expected always returns false.
        val decoded = if (bytes.size >= 5 && (bytes[4].toInt() and 0xff) in 0..1) bytes[4].toInt() and 0xff else null
        return expected != null && decoded == expected
    }
}
