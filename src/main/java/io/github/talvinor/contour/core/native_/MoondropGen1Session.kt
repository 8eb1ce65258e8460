package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.usb.WalkPlayPort

/**
 * One session with a Moondrop DUSK-SP, the gen-1 cable of [model], over [port]: the active preset
 * and its bands, the preset select, and the run of a Custom EQ write.
 */
class MoondropGen1Session(val model: MoondropGen1Catalog.Model, val port: WalkPlayPort) {
    val io = GuardedPort(port)

    /** The plan of the last write, kept for the check once the cable is back. */
    var last: Any? = null

    private fun ask(frame: MoondropGen1Codec.Frame, accept: (ByteArray) -> Boolean): ByteArray {
        MoondropGen1Codec.requireSendable(frame.payload)
        return io.request(port.reportId, frame.payload, accept)
    }

    /** The preset the cable plays. */
    fun readPreset(): Int =
        MoondropGen1Codec.dword(14, ask(MoondropGen1Codec.presetQuery(), MoondropGen1Codec::isPresetReply))

    /** The active preset and the nine bands the cable reports for it. */
    fun readSnapshot(): MoondropGen1Codec.Snapshot {
        val preset = readPreset()
        val bands = (1..MoondropGen1Catalog.Model.bandCount).map { index ->
            val reply = ask(MoondropGen1Codec.bandQuery(index)) { MoondropGen1Codec.isBandReply(index, it) }
            // The gain is 24-bit two's complement.
            val gain24 = MoondropGen1Codec.dword(30, reply) and 0xFFFFFF
            MoondropGen1Codec.RawBand(
                index, MoondropGen1Codec.dword(18, reply), MoondropGen1Codec.dword(22, reply),
                MoondropGen1Codec.dword(26, reply), if (gain24 >= 0x800000) gain24 - 0x1000000 else gain24,
            )
        }
        return MoondropGen1Codec.Snapshot(model, preset, bands)
    }

    /** Selects preset [preset] and returns the preset the cable then reports. */
    fun selectPreset(preset: Int): Int {
        val payload = MoondropGen1Codec.payload(0x5A, 0, 0x5A, preset)
        MoondropGen1Codec.requireSendable(payload)
        io.send(payload)
        io.pause(12L)
        return readPreset()
    }

    /** Sends every frame, each after its check and followed by its pause. */
    fun runSteps(frames: List<MoondropGen1Codec.Frame>) {
        for (frame in frames) MoondropGen1Codec.requireSendable(frame.payload)
        for (frame in frames) {
            io.send(frame.payload)
            io.pause(frame.delayAfterMs)
        }
    }
}
