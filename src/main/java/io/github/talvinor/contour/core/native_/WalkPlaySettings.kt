package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.WalkPlay

/**
 * Setting rows for each WalkPlay profile, plus how to read them and match their replies.
 */
object WalkPlaySettings {
    val maxMicDecode = VolumeTrimLambda(24)

    val balanceDecode = InstantLambda(1)

    // Base mic gain row; maxMic and readOnlyMic are derived from it.
    private val mic = DacSetting(
        id = "mic",
        label = "MIC GAIN",
        kind = SettingKind.LEVEL,
        evidence = EvidenceRank.VB,
        rangeMin = -15,
        rangeMax = 15,
        rangeStep = 1,
        readCommand = 2,
        decodeNormalized = SettingRead.WalkPlayGet(2, VolumeTrimLambda(23)),
        reviewCommand = 2,
        restartRequired = false,
    )

    /**
     * Same row as mic, but the value is decoded with maxMicDecode instead.
     */
    val maxMic = mic.copy(decodeNormalized = SettingRead.WalkPlayGet(2, maxMicDecode))

    val dacFilter = DacSetting(
        id = "dac-filter",
        label = "FILTER",
        kind = SettingKind.CHOICE,
        evidence = EvidenceRank.VB,
        choices = listOf("FAST-LL", "FAST-PC", "SLOW-LL", "SLOW-PC", "NON-OS"),
        rangeStep = 0,
        readCommand = 17,
        decodeNormalized = SettingRead.WalkPlayGet(17, VolumeTrimLambda(25)),
        reviewCommand = 17,
        restartRequired = true,
    )

    val workMode = DacSetting(
        id = "work-mode",
        label = "OUTPUT",
        kind = SettingKind.CHOICE,
        evidence = EvidenceRank.VB,
        choices = listOf("CLASS H", "CLASS AB"),
        rangeStep = 0,
        readCommand = 29,
        decodeNormalized = SettingRead.WalkPlayGet(29, VolumeTrimLambda(26)),
        reviewCommand = 29,
        restartRequired = true,
    )

    val gainMode = DacSetting(
        id = "gain-mode",
        label = "GAIN",
        kind = SettingKind.CHOICE,
        evidence = EvidenceRank.VB,
        choices = listOf("LOW", "HIGH"),
        rangeStep = 0,
        readCommand = 25,
        decodeNormalized = SettingRead.WalkPlayGet(25, VolumeTrimLambda(27)),
        reviewCommand = 25,
        restartRequired = true,
    )

    /**
     * Same as mic with no review command, for profiles that only read the mic.
     */
    val readOnlyMic = mic.copy(reviewCommand = null)

    val balance = DacSetting(
        id = "balance",
        label = "BALANCE",
        kind = SettingKind.BALANCE,
        evidence = EvidenceRank.VB,
        rangeMax = 15,
        rangeStep = 0,
        readCommand = 22,
        decodeNormalized = SettingRead.WalkPlayGet(22, balanceDecode),
        reviewCommand = 22,
        restartRequired = true,
    )

    val dre = DacSetting(
        id = "dre",
        label = "DRE",
        kind = SettingKind.TOGGLE,
        evidence = EvidenceRank.VB,
        choices = listOf("OFF", "ON"),
        rangeStep = 0,
        readCommand = 50,
        decodeNormalized = SettingRead.WalkPlayGet(50, VolumeTrimLambda(28)),
        reviewCommand = 50,
        restartRequired = false,
    )

    val volume = DacSetting(
        id = "volume",
        label = "VOLUME",
        kind = SettingKind.LEVEL,
        evidence = EvidenceRank.VB,
        rangeMin = 0,
        rangeMax = 60,
        rangeStep = 1,
        readCommand = 133,
        decodeNormalized = SettingRead.WalkPlayGet(133, VolumeTrimLambda(29)),
        reviewCommand = 133,
        restartRequired = false,
    )

    /**
     * These copies force restartRequired on, since maxMic inherits false from mic.
     */
    val maxRows = listOf(
        dacFilter,
        workMode.copy(restartRequired = true),
        balance,
        maxMic.copy(restartRequired = true),
    )

    /**
     * Every space-2 row requires a restart. The workMode choices are reversed here, so index 0
     * means CLASS AB, not CLASS H.
     */
    val space2Rows = listOf(
        dacFilter,
        workMode.copy(choices = listOf("CLASS AB", "CLASS H")),
        gainMode,
        balance,
    ).map { it.copy(restartRequired = true) } +
        dre.copy(restartRequired = true) +
        volume.copy(restartRequired = true) +
        maxMic.copy(restartRequired = true)

    /**
     * Unknown profile ids get no rows rather than an error.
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
     * Balance is read with two reports that differ only in 0x00 versus 0x01. Any other setting
     * without a readCommand throws.
     */
    fun readRequests(setting: DacSetting): List<ByteArray> = if (setting.id == "balance") {
        listOf(
            WalkPlay.report(128, 22, 0x02, 0x00, 0x00),
            WalkPlay.report(128, 22, 0x02, 0x01, 0x00),
        )
    } else {
        listOf(WalkPlay.report(128, checkNotNull(setting.readCommand), 0))
    }

    fun isReply(setting: DacSetting, bytes: ByteArray, expected: Int?): Boolean {
        // A reply must be at least 64 bytes long, with byte 1 equal to the 128 that was sent.
        if (bytes.size < 64 || !WalkPlay.isReply(checkNotNull(setting.readCommand), bytes) || (bytes[1].toInt() and 0xff) != 128) {
            return false
        }
        if (setting.id != "balance") {
            return true
        }
        // A balance reply matches only when byte 4 is 0 or 1 and equals expected. A null expected
        // never matches.
        val decoded = if (bytes.size >= 5 && (bytes[4].toInt() and 0xff) in 0..1) bytes[4].toInt() and 0xff else null
        return expected != null && decoded == expected
    }
}
