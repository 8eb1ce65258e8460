package io.github.talvinor.contour.core.native_

import android.os.SystemClock
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Profile
import java.io.IOException

/**
 * One session with a FiiO (or SnowSky) DAC over its native [port]: setting reads and writes, slot
 * names, what its active bank holds, EQ writes to a USER slot, and the factory reset with the
 * backup that is written back after it.
 */
class NativeSession(val target: DeviceTarget, val port: NativePort) {
    /** The codec of the target's FiiO config. */
    fun codec(): FiioDevice = FiioDevice(requireNotNull(target.fiio) { "${target.caps.name} is not a FiiO" })

    /** Runs [block] inside this session: it throws once the DAC the session opened is gone. */
    fun <T> guarded(block: () -> T): T {
        port.guard()
        val result = block()
        port.guard()
        return result
    }

    fun request(reportId: Byte, payload: ByteArray, accept: (ByteArray) -> Boolean): ByteArray =
        port.request(reportId.toInt() and 0xFF, payload, accept)

    fun pause(ms: Long) = SystemClock.sleep(ms)

    fun pause(ms: Int) = pause(ms.toLong())

    /** Asks [frame] and returns its reply cut to its data, at least [replyData] bytes of it (exactly, when [exact]). */
    private fun ask(frame: FiioFrame, replyData: Int, exact: Boolean): ByteArray {
        val payload = frame.payload()
        val command = payload[4].toInt() and 0xFF
        val raw = request(frame.reportId, payload) { r -> FiioDevice.isReply(command, r) }
        return FiioDevice.settingReply(raw, command, replyData, exact)
    }

    /**
     * Reads [id] with the query [command] and [decode]s the reply; null, logged, when the DAC did
     * not answer in time. [exact] asks for exactly [replyData] data bytes.
     */
    fun readOne(
        codec: FiioDevice,
        id: String,
        command: Byte,
        replyData: Byte,
        decode: (ByteArray) -> Any?,
        exact: Boolean,
        log: (String) -> Unit,
    ): Any? {
        val decoded = try {
            ask(codec.querySetting(command.toInt() and 0xFF), replyData.toInt(), exact)
        } catch (e: IOException) {
            if (!isReplyTimeout(e)) throw e
            log("read $id: no reply")
            return null
        }
        val value = decode(decoded)
        log("read $id: $value")
        return value
    }

    /** Reads [setting]; null when it has no FiiO read or the DAC did not answer. */
    fun readValue(codec: FiioDevice, setting: DacSetting, log: (String) -> Unit): Int? {
        val get = setting.read as? SettingRead.FiioGet ?: return null
        return readOne(codec, setting.id, get.command, get.replyData, { get.decode.invoke(it) }, false, log) as Int?
    }

    /** Writes [value] to [setting] and reads it back. */
    fun writeOne(codec: FiioDevice, setting: DacSetting, value: Int, log: (String) -> Unit): SettingWriteOutcome {
        val frame = codec.setSetting(setting, value)
        log("write ${setting.id}: $value")
        writeAndConsumeEcho(frame, setting.reconnectsAfterWrite)
        pause(codec.config.writeGapMs)
        val back = readValue(codec, setting, log) ?: return SettingWriteOutcome.NoReply.INSTANCE
        return if (back == value) SettingWriteOutcome.Verified.INSTANCE else SettingWriteOutcome.Mismatch(back)
    }

    /** The name of USER slot [slot]. */
    fun readName(codec: FiioDevice, slot: Int): String {
        val decoded = ask(codec.querySetting(FiioDevice.NAME, slot), 1, false)
        require((decoded[6].toInt() and 0xFF) == slot) { "The name read answered for slot ${decoded[6].toInt() and 0xFF}, not $slot" }
        return decoded.copyOfRange(7, decoded.size).decodeToString()
    }

    /**
     * Sends [frame] and waits for its echo. Where the DAC may leave the bus with the frame
     * ([mayLeave]), a missing echo is not an error.
     */
    fun writeAndConsumeEcho(frame: FiioFrame, mayLeave: Boolean) {
        val payload = frame.payload()
        val opcode = payload[4]
        try {
            request(frame.reportId, payload) { r -> r.isNotEmpty() && r[0] == opcode }
        } catch (e: IOException) {
            if (!mayLeave || !isReplyTimeout(e)) throw e
        }
    }

    /** The slot the DAC has active. */
    fun readSlot(codec: FiioDevice): Int = ask(codec.querySetting(FiioDevice.SLOT), 1, false)[6].toInt() and 0xFF

    /** What the active bank holds: its slot, count, preamp and every band register. */
    fun readFiio(codec: FiioDevice): NativeState.Fiio {
        val config = codec.config
        val read = ParseSlot(
            readSlot(codec),
            ask(codec.querySetting(FiioDevice.COUNT), 1, false)[6].toInt() and 0xFF,
            ask(codec.querySetting(FiioDevice.PREAMP), 2, false).let { ((it[6].toInt() and 0xFF) shl 8) or (it[7].toInt() and 0xFF) },
            null,
        )
        for (index in 0 until config.bands) {
            val decoded = ask(codec.querySetting(FiioDevice.BAND, index), 8, false)
            read.bands.add(requireNotNull(codec.parseBand(decoded, index)) { "Band ${index + 1} answered for another band" })
        }
        return NativeState.Fiio(codec, FiioSnapshot(config.productName, read.slot, read.count, read.preamp, read.bands))
    }

    /**
     * Writes [profile] to USER slot [slot] (null: the target's destination slot), named after the
     * profile where the DAC names its slots and the name fits, and reads it back. A DAC that
     * leaves the bus on save gives a pending result holding what it should read once it is back.
     */
    fun write(profile: Profile, slot: Int?, progress: ((String) -> Unit)?): NativeWriteResult {
        val codec = codec()
        val config = codec.config
        val targetSlot = slot ?: requireNotNull(target.destinationSlot) { "${config.productName} has no USER slot" }
        val plan = codec.planOnExplicitSend(targetSlot, profile)
        val name = profile.name.takeIf { config.userSlotNames && runCatching { codec.writeName(it, targetSlot) }.isSuccess }
        progress?.invoke("select")
        writeAndConsumeEcho(plan.selection, false)
        pause(300L)
        val selected = ask(plan.selectionVerification, 1, false)[6].toInt() and 0xFF
        if (selected != targetSlot) throw IOException("the DAC reports slot $selected after selecting $targetSlot: nothing written")
        // What the bank held before, for the log.
        for (query in plan.backupQueries) ask(query as FiioFrame, 1, false)
        progress?.invoke("write")
        for ((i, frame) in plan.writes.withIndex()) {
            writeAndConsumeEcho(frame as FiioFrame, false)
            pause(if (i == 0) 100 else config.writeGapMs)
        }
        pause(100L)
        progress?.invoke("save")
        writeAndConsumeEcho(plan.save, plan.saveVerification == FiioSaveVerification.RECONNECT_AND_READ_REQUIRED)
        pause(plan.delayAfterSaveMs.toLong())
        if (plan.saveVerification == FiioSaveVerification.RECONNECT_AND_READ_REQUIRED) {
            return NativeWriteResult(false, "saved; the DAC leaves the bus and is verified once it is read again", null, plan.expected, true)
        }
        if (name != null) {
            writeAndConsumeEcho(codec.writeName(name, targetSlot), false)
            pause(config.writeGapMs)
        }
        progress?.invoke("verify")
        val readback = readFiio(codec)
        val differences = buildList {
            if (!codec.matches(plan.expected, readback.raw)) add("the DAC reads back other registers than were written")
            if (name != null && readName(codec, targetSlot) != name) add("the slot name did not take")
        }
        return NativeWriteResult(differences.isEmpty(), differences.joinToString("; ").ifEmpty { null }, readback)
    }

    /**
     * Reads what a factory reset erases: every USER slot with its name, then the settings while
     * [deadline] (elapsed realtime) is not reached, and returns to the slot the DAC was on.
     */
    fun readResetBackup(log: (String) -> Unit, deadline: Long): FiioResetBackup {
        val codec = codec()
        val config = codec.config
        val active = readSlot(codec)
        val slots = ArrayList<FiioSlotBackup>()
        for (slot in config.userSlots.sorted()) {
            val state = SessionSlotRead(this, slot, 1).invoke() as NativeState.Fiio
            val name = if (config.userSlotNames) readName(codec, slot) else null
            log("reset backup: slot $slot ${name ?: ""} ${state.raw.count} bands")
            slots.add(FiioSlotBackup(slot, name, state.raw))
        }
        val settings = LinkedHashMap<String, Int>()
        val unread = ArrayList<String>()
        for (setting in target.settings) {
            val value = if (SystemClock.elapsedRealtime() < deadline) readValue(codec, setting, log) else null
            if (value != null) settings[setting.id] = value else unread.add(setting.id)
        }
        if (active in config.userSlots) SessionSlotRead(this, active, 0).invoke()
        return FiioResetBackup(config.productName, System.currentTimeMillis(), active, slots, settings, unread)
    }

    /** Sends the factory reset to a DAC that offers it in the app, once per [ticket] confirmed for it. */
    fun factoryReset(ticket: FiioResetTicket): FiioResetSent {
        val codec = codec()
        val config = codec.config
        require(FiioReset.enabledInApp(config)) { "${config.productName} has no factory reset in Contour" }
        require(ticket.productName == config.productName && !ticket.spent) { "The reset was not confirmed for ${config.productName}" }
        ticket.spent = true
        val frame = codec.factoryReset()
        val payload = frame.payload()
        return try {
            request(frame.reportId, payload) { r -> r.isNotEmpty() && r[0] == payload[4] }
            FiioResetSent(null, true)
        } catch (e: IOException) {
            if (!isReplyTimeout(e)) throw e
            FiioResetSent("no echo: the DAC may have restarted with the reset", false)
        }
    }

    /**
     * Writes [fiioResetBackup] back after a factory reset: each USER slot with its name, then each
     * setting the app writes, then the slot the DAC was on; [dacEditorCallback] takes the log lines.
     */
    fun restore(fiioResetBackup: FiioResetBackup, dacEditorCallback: (String) -> Unit): FiioRestoreResult {
        val apoKey = this
        val model2 = apoKey.codec()
        val config = model2.config
        require(FiioReset.offered(config)) { "${config.productName} has no factory reset in Contour" }
        val problems = fiioResetBackup.problems(config)
        val availableSlots = config.userSlots
        val slotLabels = config.slotLabels
        require(problems.isEmpty()) { "Backup incomplete: ${problems.joinToString("; ")}" }
        val lines = ArrayList<String>()
        var unit = true
        // Set once an I/O error ends the DAC session; later items are only reported
        var isFatalError = false
        // Slots are restored in ascending slot order, so the log order stays the same from
        // run to run.
        for (i in fiioResetBackup.slots.sortedBy { it.slot }) {
            val slotNumber = i.slot
            val nameOrNull = slotLabels[slotNumber] ?: "slot $slotNumber"
            if (isFatalError) {
                lines.add("$nameOrNull: not restored (the DAC session ended)")
                unit = false
            } else {
                try {
                    val decoded = model2.importExact(i.snapshot)
                    val name = i.name ?: ""
                    val write = apoKey.write(Profile("restore-$slotNumber", name, bands = decoded.bands, preampDb = decoded.preampDb), slotNumber, null)
                    dacEditorCallback.invoke("reset restore: $nameOrNull ${if (write.verified) "VERIFIED" else "NOT VERIFIED"}${write.reason?.let { ": $it" } ?: ""}")
                    if (write.verified) {
                        lines.add("$nameOrNull: restored${write.reason?.let { " ($it)" } ?: ""}")
                    } else {
                        lines.add("$nameOrNull: NOT restored: ${write.reason}")
                        unit = false
                    }
                } catch (e: IOException) {
                    lines.add("$nameOrNull: NOT restored: ${e.message}")
                    unit = false
                    isFatalError = true
                } catch (e: IllegalArgumentException) {
                    lines.add("$nameOrNull: NOT restored: ${e.message}")
                    unit = false
                }
            }
        }
        val map = apoKey.target.settings.associateBy { it.id }
        for (entry in fiioResetBackup.settings.entries.sortedWith(FiioResetOrder(17).thenComparing(FiioResetOrder(22)))) {
            val id = entry.key as String
            val number = entry.value as Number
            val shelf = number.toInt()
            val setting = map.get(id)
            if (setting == null) {
                // settings absent from this DAC are skipped
            } else {
                val label = setting.label
                if (isFatalError) {
                    lines.add("$label: not restored (the DAC session ended)")
                    unit = false
                } else if (setting.writeEnabled) {
                    try {
                        val read = apoKey.readValue(model2, setting, dacEditorCallback)
                        // Writes only when the read gave no value or a different one. A
                        // matching value is reported as unchanged and nothing is sent.
                        if (read == null || read != shelf) {
                            when (val writeOne = apoKey.writeOne(model2, setting, shelf, dacEditorCallback)) {
                                is SettingWriteOutcome.Verified -> lines.add("$label: restored")
                                is SettingWriteOutcome.Mismatch -> { lines.add("$label: NOT restored: the DAC reads ${writeOne.read}, saved $shelf"); unit = false }
                                is SettingWriteOutcome.NoReply -> { lines.add("$label: NOT restored: no reply"); unit = false }
                            }
                        } else {
                            lines.add("$label: unchanged")
                        }
                    } catch (e: IOException) {
                        lines.add("$label: NOT restored: ${e.message}")
                        unit = false
                        isFatalError = true
                    } catch (e: IllegalArgumentException) {
                        lines.add("$label: NOT restored: ${e.message}")
                        unit = false
                    }
                }
            }
        }
        val activeSlot = fiioResetBackup.activeSlot
        // The return to the saved slot is tried only when the session is still alive and
        // the slot is a user slot. Neither a wrong slot report nor an IOException here
        // changes the overall result.
        if (!isFatalError && activeSlot != null && activeSlot in availableSlots) {
            try {
                val confirmedSlot = (apoKey.guarded(SessionSlotRead(apoKey, activeSlot, 0)) as Number).toInt()
                lines.add(
                    if (confirmedSlot == activeSlot) "The DAC is back on ${slotLabels.get(activeSlot) ?: "slot $activeSlot"}"
                    else "The DAC reports slot $confirmedSlot, not ${slotLabels.get(activeSlot) ?: "slot $activeSlot"}",
                )
            } catch (e: IOException) {
                lines.add("The DAC did not confirm the return to slot $activeSlot: ${e.message}")
            }
        } else if (activeSlot != null && activeSlot !in availableSlots) {
            lines.add("The DAC was on a stock preset or Close EQ before the reset: choose it on the DAC")
        }
        return FiioRestoreResult(lines, unit)
    }

    companion object {
        @JvmStatic
        fun isReplyTimeout(e: IOException): Boolean = GuardedPort.isReplyTimeout(e)

        /** The value the DAC holds after a write of [value] that came out as [outcome]; null without a reply. */
        @JvmStatic
        fun back(outcome: SettingWriteOutcome, value: Int): Int? = when (outcome) {
            is SettingWriteOutcome.Verified -> value
            is SettingWriteOutcome.Mismatch -> outcome.read
            else -> null
        }
    }
}
