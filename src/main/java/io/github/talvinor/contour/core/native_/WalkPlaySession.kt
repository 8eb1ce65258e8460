package io.github.talvinor.contour.core.native_

import android.os.SystemClock

import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DevicePlan.Ready
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.WalkPlay.DeviceBand
import io.github.talvinor.contour.usb.WalkPlayPort

import java.io.IOException

import io.github.talvinor.contour.usb.UsbLog

/**
 * One WalkPlay session: every frame passes [checked] before it reaches the port.
 */
class WalkPlaySession(val profile: WalkPlayProfile, port: WalkPlayPort) {

    val io = GuardedPort(port)

    /** The save the frame being sent belongs to; [checked] lets some frames out only inside one. */
    var context = WalkPlayGuard.Context.NORMAL

    /** The slot the last read found. */
    var lastSlot: Int? = null
        private set

    /** Throw unless [report] is a frame this profile may receive in the current [context]. */
    fun checked(report: ByteArray) {
        val frame = payload(report)
        // Every rule below sees the context read once at entry.
        val context = context
        val name = profile.name
        val protocol = profile.protocol
        val reason: String? = run {
            val kind = WalkPlayGuard.u(0, frame)
            val command = WalkPlayGuard.u(1, frame)
            // Every protocol but the EPZ TP65 is checked against a deny list; the TP65 below is
            // checked against an allow list, so a new frame for it is refused until added there.
            if (protocol != DeviceProtocol.EPZ_TP65) {
                for (candidate in WalkPlayGuard.CANDIDATES) {
                    if (candidate.indices.all { WalkPlayGuard.u(it, frame) == candidate[it] })
                        return@run "reset/probe candidate of another WalkPlay class (" +
                            candidate.joinToString(" ") { "%02x".format(it) } + "): never sent"
                }
                if (kind == 0x01) {
                    if (command in WalkPlayGuard.CB1300D_WRITES)
                        return@run "0x%02x is a CB1300D frame: never sent".format(command)
                    if (command == 0xFF) return@run "01 FF is the firmware update: never sent"
                    if (command == 0x1B) return@run "01 1B (noise reduction) is disabled for class CB: never sent"
                    val trn = protocol == DeviceProtocol.TRN
                    val maxLike = protocol == DeviceProtocol.MAX || protocol == DeviceProtocol.SPACE_2
                    val schemeNo16 = trn || maxLike
                    when (command) {
                        0x01 -> if (maxLike && WalkPlayGuard.u(2, frame) == 0 && context != WalkPlayGuard.Context.MIC_SAVE)
                            return@run "01 01 00 is sent to $name only as the flash save after a mic write: " +
                                "its `01 01 x` is also the EQ enable / flash frame"
                        0x11, 0x1D, 0x16 -> if (!schemeNo16)
                            return@run "0x%02x is not a setting of $name (WalkPlay shows it for SchemeNo16 only)".format(command)
                        0x19 -> if (!trn && protocol != DeviceProtocol.SPACE_2)
                            return@run "0x%02x (gain mode) is not a setting of $name: ".format(command) +
                                (if (protocol == DeviceProtocol.MAX) "its physical Eco / Boost switch sets it and wins after every replug"
                                else "WalkPlay shows it for SchemeNo16 only")
                        0x32, 0x85 -> if (protocol != DeviceProtocol.SPACE_2)
                            return@run "0x%02x is a setting of the Tanchjim Space II only, not of $name".format(command)
                        0x03 -> {
                            // The preamp byte is signed, so raw bytes above 0x7F count as negative
                            // and pass; only a positive value is refused when preampMaxDb is at
                            // most 0.
                            val preamp: Byte = frame.getOrNull(4) ?: 0
                            if (preamp > 0 && profile.preampMaxDb <= 0)
                                return@run "a positive preamp ($preamp dB) is not verified on a unit: never sent"
                        }
                        0x04 -> if (!trn && (protocol != DeviceProtocol.SPACE_2 || context != WalkPlayGuard.Context.VOLUME_SAVE))
                            return@run "01 04 is sent to the Tanchjim Space II only as the flash save right after its volume write " +
                                "(the TRN's write sequence has its own); never to $name otherwise"
                        0x05 -> {
                            val step = WalkPlayGuard.u(2, frame)
                            if (step in 1..4) {
                                if (context != WalkPlayGuard.Context.RESET)
                                    return@run "01 05 0$step is the factory reset's: sent only inside a confirmed reset"
                            } else if (step != 0 || (trn && context != WalkPlayGuard.Context.RESET)) {
                                return@run "01 05 %02x is not a step of $name's write".format(step)
                            }
                        }
                        0x17 -> if (WalkPlayGuard.u(2, frame) != 0 || (trn && context != WalkPlayGuard.Context.RESET))
                            return@run "01 17 is not a step of $name's write"
                    }
                } else if (kind == 0x80 && command in WalkPlayGuard.CB1300D_READS) {
                    return@run "0x%02x is a CB1300D read: never sent".format(command)
                }
                null
            } else {
                // The EPZ TP65 takes only the frames listed here.
                val bands = profile.bands
                val validated = when (kind) {
                    0x01 -> when (command) {
                        0x09 -> WalkPlayGuard.u(2, frame) == 0x18 && WalkPlayGuard.u(3, frame) == 0 &&
                            WalkPlayGuard.u(4, frame) in 0 until bands &&
                            WalkPlayGuard.u(5, frame) == 0 && WalkPlayGuard.u(6, frame) == 0
                        // Must equal the payload of that exact report byte for byte, trailing
                        // zeros included.
                        0x0A -> frame.contentEquals(WalkPlay.report(0x01, 0x0A, 4, 0, 0, 0xFF, 0xFF, 0).copyOfRange(1, 64))
                        else -> false
                    }
                    0x80 -> when (command) {
                        0x03 -> WalkPlayGuard.u(2, frame) == 1 && WalkPlayGuard.zerosFrom(3, frame)
                        0x09 -> WalkPlayGuard.u(2, frame) == 0 && WalkPlayGuard.u(3, frame) == 0 &&
                            WalkPlayGuard.u(4, frame) in 0 until bands && WalkPlayGuard.zerosFrom(5, frame)
                        0x0C -> WalkPlayGuard.zerosFrom(2, frame)
                        else -> false
                    }
                    else -> false
                }
                if (validated) null
                else frame.take(7).map { it.toInt() and 0xFF }.joinToString(" ") { "%02x".format(it) } +
                    " is not a frame validated on the $name (only its band reads and writes, the version, the slot byte, " +
                    "the preamp read 80 03 01 and the RAM apply 01 0A leave for it): never sent"
            }
        }
        if (reason != null) throw IllegalArgumentException("Refused, never sent: $reason")
    }

    /**
     * Send [report] after [checked] and return the reply [validate] accepts; a reply timeout is
     * retried up to three times in all.
     */
    fun request(report: ByteArray, label: String, validate: (ByteArray) -> Boolean): ByteArray {
        // The check runs once, before any attempt; a refused frame throws
        // IllegalArgumentException, which readValue does not catch.
        checked(report)
        var last: IOException? = null
        // Three attempts in all; only a reply timeout is retried, any other IOException leaves on
        // the first failure.
        repeat(3) { _ ->
            try {
                // The reply is prefixed with 0x4B before [validate] sees it and before it is
                // returned, so validators and decoders index replies like reports: reply[3] is
                // payload byte 2.
                val reply = io.request(0x4B, payload(report)) { reply -> validate(byteArrayOf(0x4B) + reply) }
                return byteArrayOf(0x4B) + reply
            } catch (e: IOException) {
                last = e
                if (!GuardedPort.isReplyTimeout(e)) throw e
            }
        }
        // readValue matches this message by its prefix to turn an unanswered read into null;
        // rewording it makes those reads throw instead.
        throw IOException("the DAC did not answer $label", last)
    }

    /** Send [report] without waiting for a reply (write-only procedures). */
    fun send(report: ByteArray) {
        checked(report)
        val packet = payload(report)
        io.send(packet)
    }

    /** Read one setting; null when the DAC did not answer (other failures propagate). */
    fun readValue(setting: DacSetting): Int? {
        try {
            if (setting.id == "balance") {
                val requests = WalkPlaySettings.readRequests(setting)
                val left = request(requests[0], "${setting.label} channel 0") { reply ->
                    WalkPlaySettings.isReply(setting, reply, 0)
                }
                val right = request(requests[1], "${setting.label} channel 1") { reply ->
                    WalkPlaySettings.isReply(setting, reply, 1)
                }
                val l = WalkPlaySettings.balanceDecode(left) ?: return null
                val r = WalkPlaySettings.balanceDecode(right) ?: return null
                // Balance reads as left minus right; either channel failing to decode gives null.
                return l - r
            }
            val request = WalkPlaySettings.readRequests(setting).single()
            val reply = request(request, setting.label) { reply ->
                WalkPlaySettings.isReply(setting, reply, null)
            }
            // When the read is not a WalkPlayGet the request was still sent, and null is returned.
            val get = setting.read as? SettingRead.WalkPlayGet ?: return null
            return get.decode(reply) as Int?
        } catch (e: IOException) {
            if (e.message?.startsWith("the DAC did not answer") != true) throw e
            return null
        }
    }

    /** Read every band, the preamp and the slot the DAC is in. */
    fun read(): WalkPlaySnapshot = io.guarded {
        val bands = ArrayList<DeviceBand>(profile.bands)
        for (i in 0 until profile.bands) {
            val reply = request(WalkPlay.report(0x80, 0x09, 0, 0, i), "band ${i + 1}") { reply ->
                profile.protocol.isBandReply(i, reply)
            }
            bands.add(decodeBand(profile.protocol, reply))
        }
        val preamp = decodePreamp(
            profile.protocol,
            request(WalkPlay.report(0x80, 0x03, 0x01), "the DAC gain read") { reply -> profile.protocol.isReply(3, reply) },
        )
        val version = request(WalkPlay.report(0x80, 0x0C), "the slot read") { reply ->
            profile.protocol.isReply(12, reply)
        }
        // The slot byte is unsigned; the firmware text follows it.
        val slot = WalkPlay.parseSlot(version)
        val firmware = version.copyOfRange(4, version.size).filter { it != 0.toByte() }.toByteArray().decodeToString()
        // Set only after every band, preamp and slot read has succeeded.
        lastSlot = slot
        WalkPlaySnapshot(firmware, slot, bands, preamp)
    }

    /**
     * A band read's reply (0x4B first): `80 09 18 00 i 00 00`, the five coefficients, then
     * frequency, Q and gain as 16-bit words (low byte first) and the type code; type 0 is a
     * stopped band.
     */
    fun decodeBand(protocol: DeviceProtocol, reply: ByteArray): DeviceBand {
        require(reply.size >= 35) { "Band reply too short" }
        fun u16(at: Int) = (reply[at].toInt() and 0xFF) or ((reply[at + 1].toInt() and 0xFF) shl 8)
        val typeCode = reply[34].toInt() and 0xFF
        val registers = WalkPlay.Registers(reply[5].toInt() and 0xFF, u16(28), u16(30), u16(32).toShort().toInt(), typeCode)
        val type = WalkPlay.TYPE_CODES.entries.firstOrNull { it.value == typeCode }?.key ?: FilterType.PEAK
        return DeviceBand(
            registers, type, registers.freq.toDouble(), registers.gain256 / 256.0,
            registers.q256 / 256.0 / protocol.caps.qScale(type), typeCode != 0,
        )
    }

    /** The preamp read's reply (0x4B first): `80 03 02 00 preamp`, the preamp a signed byte in dB. */
    fun decodePreamp(protocol: DeviceProtocol, reply: ByteArray): Int {
        require(reply.size > 5) { "${protocol.caps.name}: preamp reply too short" }
        return reply[5].toInt()
    }

    /** What the read-back contradicts in the written plan, one entry per difference. */
    fun mismatches(
        ready: Ready,
        snapshot: WalkPlaySnapshot,
        targetSlot: Int,
    ): ArrayList<String> {
        val differences = ArrayList<String>()
        // Walks the plan's bands, so the snapshot must hold at least as many.
        for (i in ready.bands.indices) {
            val expected = ready.bands[i].registers()
            val actual = snapshot.bands[i].registers
            if (expected != actual) differences.add("band ${i + 1}: wrote $expected, read $actual")
        }
        if (snapshot.preampDb != ready.preampDb)
            differences.add("preamp: wrote ${ready.preampDb}, read ${snapshot.preampDb}")
        // The slot is only compared on experimental protocols.
        if (profile.protocol.experimental && snapshot.slot != targetSlot)
            differences.add("slot: wrote $targetSlot, read ${snapshot.slot}")
        return differences
    }

    /** How many frames a write of [ready] sends. */
    fun plannedFrames(ready: Ready): Int {
        // Experimental protocols verify with one read per band plus three; others count two.
        val verify = if (profile.protocol.experimental) profile.bands + 3 else 2
        // Eight frames over the band count stand in when the protocol cannot plan the write.
        val write = runCatching { profile.protocol.writeSequence(0, ready, null).size }
            .getOrDefault(ready.bands.size + 8)
        // Example: 10 bands, not experimental, a 15-frame write: 10 + (15 + 2) + 3 = 30.
        return profile.bands + (write + verify) + 3
    }

    /**
     * Write the setting [id], read it back and report whether the DAC took [value]. A volume
     * write is followed by its own flash save; other settings are saved only when [persist].
     */
    fun writeSetting(id: String, value: Int, persist: Boolean = true): WriteOutcome = io.guarded {
        fun write(frames: List<ByteArray>) {
            for (frame in frames) {
                send(frame)
                io.pause(100L)
            }
            if (id == "volume") {
                val saved = context
                // Without VOLUME_SAVE the Space II's 01 04 is refused by checked.
                context = WalkPlayGuard.Context.VOLUME_SAVE
                try {
                    send(WalkPlay.report(0x01, 0x04, 0))
                } finally {
                    // Restored in finally so a failed send cannot leave the relaxed context in
                    // force for later frames.
                    context = saved
                }
                io.pause(200L)
                // A volume write always ends here, so [persist] is ignored for it and no 01 01 00
                // follows.
                return
            }
            if (persist) {
                val saved = context
                // MAX and Space II refuse 01 01 00 outside MIC_SAVE; other settings keep the
                // current context.
                if (id == "mic") context = WalkPlayGuard.Context.MIC_SAVE
                try {
                    send(WalkPlay.report(0x01, 0x01, 0))
                } finally {
                    context = saved
                }
                io.pause(200L)
            }
        }

        // The error lists the profile's setting ids, or "none" when it has none.
        val setting = WalkPlaySettings.of(profile).firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("${profile.name} has no setting \"$id\" (${
                WalkPlaySettings.of(profile).joinToString { it.id }.ifEmpty { "none" }
            })")
        val label = setting.label
        if (setting.writeCommand == null) error("$label is read only")
        DacWrite.checkValue(setting, value)
        val frames = when (setting.id) {
            "dac-filter" -> listOf(WalkPlay.report(0x01, 0x11, 1, value + 1))
            "volume" -> listOf(WalkPlay.report(0x01, 0x85, 1, value))
            // One frame per channel: channel 1 takes the negative side, channel 0 the positive one.
            "balance" -> {
                val negative = maxOf(-value, 0)
                // Two's complement byte of the magnitude: value -3 gives 253 on channel 1 and 0 on
                // channel 0; value 0 sends 0 on both.
                val first = WalkPlay.report(0x01, 0x16, 4, 1, 0, if (negative == 0) 0 else 256 - negative, 0)
                val positive = maxOf(value, 0)
                listOf(first, WalkPlay.report(0x01, 0x16, 4, 0, 0, if (positive != 0) 256 - positive else 0, 0))
            }
            "dre" -> listOf(WalkPlay.report(0x01, 0x32, 1, 1 - value))
            "mic" -> {
                val get = setting.read as? SettingRead.WalkPlayGet
                listOf(
                    if (get?.decode === WalkPlaySettings.maxMicDecode) {
                        // 32767 / 15 per step, sent as a 16-bit two's complement word, low byte first.
                        var raw = Math.round(value * 2184.4666666666667).toInt().coerceIn(-32512, 32512)
                        if (raw < 0) raw += 65536
                        WalkPlay.report(0x01, 0x02, 2, raw and 0xFF, raw shr 8 and 0xFF)
                    } else {
                        WalkPlay.report(0x01, 0x02, 2, 0x80, value and 0xFF)
                    },
                )
            }
            "work-mode" -> listOf(WalkPlay.report(0x01, 0x1D, 1, value))
            "gain-mode" -> listOf(WalkPlay.report(0x01, 0x19, 1, value))
            else -> throw IllegalArgumentException("$label has no write")
        }
        // A read before the write; its value is not used.
        readValue(setting)
        write(frames)
        var after = readValue(setting)
        // The Space II gets the frames once more when the read-back differs.
        if (after != value && profile.protocol == DeviceProtocol.SPACE_2) {
            UsbLog.line("setting ${setting.id}: the DAC reads ${after ?: "nothing"}, wrote $value: sent once more")
            write(frames)
            after = readValue(setting)
        }
        WriteOutcome(
            after == value,
            false,
            if (after != value) "the DAC reads ${after ?: "nothing"}, wrote $value" else null,
            after,
        )
    }

    /**
     * Writes [ready] to [slot] (null: the slot the DAC is on), reads the DAC back and reports what
     * differs; the readback is a [WalkPlaySnapshot].
     */
    fun writePlan(ready: Ready, slot: Int?): WriteOutcome {
        val walkPlaySession = this
        val deviceProtocol = walkPlaySession.profile
        val actualPlan = runCatching {
            deviceProtocol.protocol.writeSequence(0, ready, null)
        }.getOrNull()
        checkNotNull(actualPlan) { "The plan does not encode" }
        val protocol = deviceProtocol.protocol
        val readSlot: Int
        val keepPreamp = if (protocol.experimental) {
            val bands = ready.bands
            // Register protocols need one band per device band, listed in index order 0, 1, 2 and
            // so on.
            require(bands.size == protocol.caps.bands && bands.indices.all { i -> bands[i].index == i }) {
                "Plan does not cover every ${deviceProtocol.name} slot"
            }
            val expectedPreamp = walkPlaySession.read()
            readSlot = expectedPreamp.slot
            // This protocol's preamp is not written. If the plan's preamp differs from the
            // device's, the write stops before anything is sent. Otherwise the device's own band
            // registers are kept.
            if (protocol == DeviceProtocol.EPZ_TP65) {
                if (ready.preampDb != expectedPreamp.preampDb) {
                    throw IOException(
                        "the ${deviceProtocol.name} holds a preamp of ${expectedPreamp.preampDb} dB and Contour does not write it yet; this EQ asks for ${ready.preampDb} dB: nothing was sent"
                    )
                }
                expectedPreamp.bands.map { deviceBand -> deviceBand.registers }
            } else {
                null
            }
        } else {
            // The other protocols ask for version, whose reply carries the slot, and then band 0.
            // A reply counts only when its byte 2 (after the 0x4B that request puts in front)
            // echoes the request code, 12 or 9.
            readSlot = WalkPlay.parseSlot(
                walkPlaySession.request(WalkPlay.report(128, 12, 0), "version") { reply ->
                    reply.getOrNull(2) == 12.toByte()
                },
            )
            walkPlaySession.request(WalkPlay.report(128, 9, 0), "slot") { reply ->
                reply.getOrNull(2) == 9.toByte()
            }
            null
        }
        // An explicit slot wins. Otherwise the slot read from the device is written to.
        val effectiveSlot = slot ?: readSlot
        // lastSlot is set before sending, so it names the target even when a send throws partway.
        walkPlaySession.lastSlot = effectiveSlot
        for (step in protocol.writeSequence(effectiveSlot, ready, keepPreamp)) {
            walkPlaySession.send(step.report)
            walkPlaySession.io.pause(step.delayAfterMs)
        }
        val system = walkPlaySession.read()
        // Verification compares the plan with a fresh read. The WriteOutcome reason is null when
        // nothing mismatched.
        val effectiveSlot2 = walkPlaySession.mismatches(ready, system, effectiveSlot)
        val verification = effectiveSlot2.isEmpty()
        val asSequence = effectiveSlot2.joinToString("; ")
        val joinToString = if (asSequence.length == 0) null else asSequence
        return WriteOutcome(verification, false, joinToString, system)
    }


    /** Writes [ready] to the slot the DAC is on; see [writePlan]. */
    fun write(ready: Ready): WriteOutcome = writePlan(ready, null)

    /**
     * Reads what a factory reset would erase: bands, preamp, slot and firmware, then each setting
     * of the profile while [deadline] (elapsed realtime) is not reached; a setting that gives no
     * value is listed as unread.
     */
    fun readResetBackup(deadline: Long): WalkPlayResetBackup {
        val snapshot = read()
        val settings = LinkedHashMap<String, Int>()
        val unread = ArrayList<String>()
        for (setting in WalkPlaySettings.of(profile)) {
            val value = if (SystemClock.elapsedRealtime() < deadline) readValue(setting) else null
            if (value != null) settings[setting.id] = value else unread.add(setting.id)
        }
        return WalkPlayResetBackup(
            profile.id, System.currentTimeMillis(), snapshot.firmware, snapshot.slot, snapshot.preampDb,
            snapshot.bands.map { it.registers }, settings, unread,
        )
    }

    /**
     * Sends the factory reset, `01 05 01` to `01 05 04`, to a DAC whose profile offers it, once
     * per [ticket] confirmed for it.
     */
    fun factoryReset(profile: WalkPlayProfile, ticket: FiioResetTicket): WalkPlayResetSent = io.guarded {
        require(profile == this.profile && WalkPlayReset.enabled(profile)) { "${profile.name} has no factory reset in Contour" }
        require(ticket.productName == profile.name && !ticket.spent) { "The reset was not confirmed for ${profile.name}" }
        ticket.spent = true
        val saved = context
        context = WalkPlayGuard.Context.RESET
        var steps = 0
        try {
            for (step in 1..4) {
                send(WalkPlay.report(0x01, 0x05, step))
                steps++
                io.pause(200L)
            }
        } finally {
            context = saved
        }
        WalkPlayResetSent(null, steps)
    }

    /**
     * Writes [backup] back after a factory reset: bands and preamp as one plan to the backed-up
     * slot, then each of [settings] that the backup holds; [sh] takes the log lines.
     */
    fun restore(backup: WalkPlayResetBackup, sh: (String) -> Unit, settings: List<DacSetting>): WalkPlayRestoreResult {
        val session = this
        val port = session.io
        val prof = session.profile
        if (!WalkPlayReset.offered(prof)) {
            throw IllegalArgumentException("""${prof.name} has no factory reset in Contour""")
        }
        val problems = backup.problems(prof)
        // An incomplete backup is refused before anything is written.
        if (problems.isNotEmpty()) {
            throw IllegalArgumentException("""Backup incomplete: ${problems.joinToString("; ")}""")
        }
        val lines2 = ArrayList<String>()
        // set once the DAC session is lost; later settings are then not tried
        var usbGone = false
        var ok = false
        // bands and preamp are restored first, as one plan
        try {
            val writes = backup.writes(prof.caps.coefficientRateHz)
            val preampDb = backup.preampDb
            val plan = DevicePlan.Ready(preampDb, writes)
            val slot = backup.slot
            val bg = port.guarded { session.writePlan(plan, slot) }
            val verified = bg.verified
            val reason = bg.reason
            sh("reset restore: bands and preamp " +
                (if (verified) "VERIFIED" else "NOT VERIFIED") +
                (reason?.let { ": $it" } ?: ""))
            lines2.add(if (verified) "Bands and preamp: restored"
                else "Bands and preamp: NOT restored: $reason")
            // ok comes first from the band restore. Later failures only clear it and never
            // set it again.
            ok = verified
        } catch (e: IOException) {
            lines2.add("Bands and preamp: NOT restored: ${e.message}")
            ok = false
            usbGone = true
        } catch (e: IllegalArgumentException) {
            lines2.add("Bands and preamp: NOT restored: ${e.message}")
            ok = false
        }
        val byId = settings.associateBy { it.id }
        // Sorting by id keeps the restore order and the report lines stable. Ids missing
        // from settings are skipped without a line.
        for ((id, value) in backup.settings.entries.sortedBy { it.key }) {
            val old = value.toInt()
            val setting = byId[id] ?: continue
            val label = setting.label
            if (usbGone) {
                lines2.add("$label: not restored (the DAC session ended)")
                ok = false
                continue
            }
            // Read-only settings get a line but leave ok unchanged.
            if (setting.writeCommand == null) { lines2.add("$label: read only, not written back"); continue }
            try {
                val before = session.readValue(setting)
                // A matching reading skips the write. A null reading still writes.
                if (before != null && before.toInt() == old) { lines2.add("$label: unchanged"); continue }
                val writeBack = port.guarded { session.writeSetting(id, old, false) }
                if (writeBack.verified) lines2.add("$label: restored")
                else lines2.add("$label: NOT restored: ${writeBack.reason}")
                if (!writeBack.verified) ok = false
            } catch (e: IOException) {
                lines2.add("$label: NOT restored: ${e.message}")
                ok = false
                usbGone = true
            } catch (e: IllegalArgumentException) {
                lines2.add("$label: NOT restored: ${e.message}")
                ok = false
            }
        }
        // ok is true only when the bands are verified and every written setting is
        // verified.
        return WalkPlayRestoreResult(lines2, ok)
    }

    companion object {
        /** The `01 xx ...` payload of a `4B` output report. */
        fun payload(report: ByteArray): ByteArray {
            // The 64-byte report minus its leading 0x4B gives a 63-byte payload, so payload index
            // n is report byte n + 1: index 0 is the kind (0x01 write, 0x80 read) and index 1 is
            // the command.
            require(report.size == 64 && (report[0].toInt() and 0xFF) == 0x4B) { "Not a 64-byte WalkPlay report" }
            return report.copyOfRange(1, report.size)
        }
    }
}
