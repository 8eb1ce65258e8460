package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.devices.PendingRecords
import io.github.talvinor.contour.usb.UsbLog
import io.github.talvinor.contour.usb.WalkPlayPort
import java.io.IOException

/**
 * One session with a Moondrop Dawn Pro 2 of [model] over [port]: what it holds, the EQ write to
 * the index it is on, the EQ index switch and the gain writes.
 */
class MoondropSession(val model: MoondropCatalog.Model, val port: WalkPlayPort) {
    val io = GuardedPort(port)

    /** What the DAC held before the last write. */
    var last: Any? = null

    /** Sends the read [frame] and returns the reply that echoes its opcode (and band index). */
    private fun ask(frame: MoondropCodec.Frame): MoondropCodec.Reply {
        MoondropCodec.requireSendable(frame.bytes)
        val opcode = frame.bytes[1]
        val bytes = io.request(port.reportId, frame.bytes) { r ->
            r.size > 4 && (r[0].toInt() and 0xFF) == 0x80 && r[1] == opcode && (frame.index == null || r[4].toInt() == frame.index)
        }
        return MoondropCodec.Reply(port.deviceKey, bytes)
    }

    /**
     * Reads the EQ index, its eight bands, the global gain and the firmware, and the pre-gain
     * where [withPreGain] asks for it (null when that read gives nothing valid). The EQ index is
     * read before and after the bands; the two must agree.
     */
    fun read(withPreGain: Boolean): MoondropCodec.Snapshot {
        val key = port.deviceKey
        val queries = MoondropCodec.readQueries(model)
        val index = MoondropCodec.parseSlot(ask(queries.first()), key, INPUT_LENGTH)
        val bands = queries.filter { it.kind == MoondropCodec.Kind.BAND }.map { frame ->
            MoondropCodec.parseBand(ask(frame), key, model, requireNotNull(frame.index), index, INPUT_LENGTH)
        }
        val globalGain = MoondropCodec.parseGain(ask(queries.single { it.kind == MoondropCodec.Kind.GLOBAL_GAIN }), key, INPUT_LENGTH, 0x03)
        val after = MoondropCodec.parseSlot(ask(queries.last()), key, INPUT_LENGTH)
        if (after != index) throw IOException("the DAC moved from EQ index $index to $after during the read")
        val firmware = MoondropCodec.parseVersion(
            ask(MoondropCodec.Frame(MoondropCodec.Kind.VERSION, byteArrayOf(0x80.toByte(), 0x0C))), key, INPUT_LENGTH,
        )
        val preGain = if (!withPreGain) null else try {
            MoondropCodec.parseGain(ask(MoondropCodec.Frame(MoondropCodec.Kind.PRE_GAIN, byteArrayOf(0x80.toByte(), 0x23))), key, INPUT_LENGTH, 0x23)
        } catch (e: IOException) {
            if (!GuardedPort.isReplyTimeout(e)) throw e
            null
        } catch (e: IllegalArgumentException) {
            null
        }
        return MoondropCodec.Snapshot(model, firmware.text, bands, firmware.raw, index, globalGain, preGain)
    }

    /** Switches the DAC to EQ index [index] and returns the index it confirms. */
    fun writeEqIndex(index: Int): Int {
        require(index in PendingRecords.DAWN_EQ_INDEX_RANGE) { "EQ index $index out of range" }
        val payload = byteArrayOf(1, 0x0F, 1, index.toByte())
        MoondropCodec.requireSendable(payload)
        io.send(payload)
        io.pause(160L)
        return MoondropCodec.parseSlot(ask(MoondropCodec.readQueries(model).first()), port.deviceKey, INPUT_LENGTH)
    }

    /** Writes [db] (on the 0.1 dB grid) to the gain [register] and reads it back. */
    fun writeGain(register: MoondropCodec.GainRegister, db: Double): WriteOutcome {
        val onGrid = MoondropCodec.gainOnGrid(model, register, db)
        val raw = WalkPlay.jsRound(onGrid * 256.0).toInt()
        val payload = byteArrayOf(1, register.command, 2, (raw and 0xFF).toByte(), (raw shr 8 and 0xFF).toByte())
        MoondropCodec.requireSendable(payload)
        io.send(payload)
        io.pause(65L)
        val snapshot = read(register == MoondropCodec.GainRegister.PRE)
        val back = if (register == MoondropCodec.GainRegister.PRE) snapshot.preGain else snapshot.globalGain
        val verified = back?.rawQ8 == raw
        return WriteOutcome(
            verified, false, if (verified) null else "${register.what} reads ${back?.db ?: "nothing"} dB, wrote $onGrid dB", snapshot,
        )
    }

    /**
     * Writes [list2] (band i at position i; missing ones neutral) and [pregain] to the EQ index
     * the DAC is on, which must be one Contour writes, and reads the DAC back. The state found
     * before the write is kept in [last]; the readback is a [MoondropCodec.Snapshot].
     */
    fun write(list2: List<MoondropCodec.BandWrite?>, pregain: Double?): WriteOutcome {
        val metadataRepo = this
        val weakReference = metadataRepo.io
        val bands = model.writableIndexes
        // At most 8 bands. A missing or null position becomes a neutral band, so a list of
        // 3 writes neutral bands at 3 to 7. A band given at position i must carry index i.
        require(list2.size <= 8) { "${list2.size} bands; DAWN PRO2 has 8" }
        val steps = ArrayList<MoondropCodec.BandWrite>(8)
        for (i2 in 0 until 8) {
            val given = list2.getOrNull(i2) as MoondropCodec.BandWrite?
            val bandWrite = if (given == null) {
                MoondropCodec.neutralBand(i2)
            } else {
                require(given.index == i2) { "Band ${given.index} stands at position $i2" }
                given
            }
            steps.add(bandWrite)
        }
        // Dry run: rejects a plan that cannot be encoded before anything is read or sent
        MoondropCodec.writeSteps(model, steps, pregain, 0)
        val readState = metadataRepo.read(false)
        metadataRepo.last = readState
        // Writes go only to the writable EQ indexes. If the DAC sits on one of its own
        // presets, this throws before any payload is sent.
        require(readState.activeIndex.toInt() in bands) {
            "The DAC is on EQ index ${readState.activeIndex}, one of the unit's own presets (Contour writes EQ index ${bands.sorted().joinToString(" or ")}): switch the DAC to its PEQ mode first; nothing written"
        }
        // The real sequence is encoded with the global gain that was just read, so that
        // gain is carried into the write.
        val sequence = MoondropCodec.writeSteps(model, steps, pregain, readState.globalGain.rawQ8)
        // Every payload is checked before the first is sent, so a payload that cannot be
        // sent never leaves the DAC half written.
        for (i5 in sequence) {
            MoondropCodec.requireSendable(i5.payload)
        }
        for (i9 in sequence) {
            weakReference.send(i9.payload)
            weakReference.pause(i9.delayAfterMs)
        }
        // Reads the DAC back after the write. The written bands and EQ index are judged
        // only from this read.
        val verifiedState = metadataRepo.read(pregain != null)
        val verifiedIndex = verifiedState.activeIndex
        UsbLog.line("Moondrop write: EQ index found ${readState.activeIndex}, after the write $verifiedIndex")
        val queued = ArrayList<String>(MoondropCodec.matches(steps, verifiedIndex.toInt(), verifiedState.bands))
        // Pre-gain is stored in Q8, so -1.25 dB is expected as -320. A missing pre-gain
        // read only adds a note. It does not fail verification, because only queued
        // decides the verified flag.
        val preGainNote = if (pregain != null) {
            val expectedQ8 = WalkPlay.jsRound(pregain * 256.0).toLong().toInt()
            val preGain = verifiedState.preGain
            if (preGain == null) {
                "pre-gain not confirmed: no valid read of 0x23"
            } else {
                if (preGain.rawQ8 != expectedQ8) {
                    queued.add("pre-gain $expectedQ8 -> ${preGain.rawQ8} (Q8)")
                }
                null
            }
        } else {
            null
        }
        // The EQ index change is added only when something else already mismatched, to
        // give that failure its context.
        if (queued.isNotEmpty()) {
            queued.add("EQ index ${readState.activeIndex} -> $verifiedIndex")
        }
        val length2 = (queued + listOfNotNull(preGainNote)).joinToString("; ")
        val joinToString = if (length2.length == 0) null else length2
        return WriteOutcome(queued.isEmpty(), false, joinToString, verifiedState)
    }

    private companion object {
        /** The input report's size after its id (reports of 64 bytes, id 75). */
        const val INPUT_LENGTH = 63
    }
}
