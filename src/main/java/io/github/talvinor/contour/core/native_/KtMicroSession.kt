package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.usb.WalkPlayPort

/**
 * One session with a KT Micro dongle of [model] over [port]: register reads, and the run of a
 * compiled write, which ends with the save that takes the dongle off the bus.
 */
class KtMicroSession(val model: KtMicroCatalog.Model, val port: WalkPlayPort) {
    val io = GuardedPort(port)

    /** The plan of the last write, kept for the check once the dongle is back. */
    var last: Any? = null

    /** Sends [frame] and returns the reply that parses as its register with [code]. */
    fun reply(frame: KtMicroCodec.Frame, code: Int): KtMicroCodec.Reply {
        val register = frame.payload[0].toInt() and 0xFF
        val bytes = io.request(port.reportId, frame.payload, ReplyCheck(this, frame, register, code))
        return KtMicroCodec.Reply(port.deviceKey, bytes)
    }

    /** Reads [register]. */
    fun readRegister(register: Int): KtMicroCodec.RegisterValue =
        KtMicroCodec.parseRegister(reply(KtMicroCodec.readRegister(register), KtMicroCodec.READ), port.deviceKey, register, KtMicroCodec.READ)

    /** Reads the EQ switch, the digital gain and every band. */
    fun read(): KtMicroCodec.Snapshot {
        val switchAndGain = KtMicroCodec.readQueries(model).map { readRegister(it.payload[0].toInt() and 0xFF) }
        val bandRegisters = model.registers.bands.mapIndexed { i, pair -> Triple(i, readRegister(pair.gainFrequency), readRegister(pair.qType)) }
        val raw = bandRegisters.map { (i, gainFrequency, qType) -> KtMicroCodec.band(i, gainFrequency, qType) }
        val unknown = raw.firstOrNull { KtMicroCodec.type(it.nativeType) == null }
        return KtMicroCodec.Snapshot(
            model, port.deviceKey, switchAndGain + bandRegisters.flatMap { listOf(it.second, it.third) }, raw, switchAndGain[0].value[0],
            KtMicroCodec.digitalGain(switchAndGain[1]),
            unknown?.let { "Band ${it.index + 1} holds type ${it.nativeType}, which Contour does not know: nothing written" },
        )
    }

    /** Sends every frame of [plan], each followed by its pause. */
    fun run(plan: KtMicroCodec.Plan) {
        for (frame in plan.frames) {
            io.send(frame.payload)
            io.pause(frame.delayAfterMs.toLong())
        }
    }
    /*
     * Reply check for a KtMicro register request: it parses the raw reply bytes with the device key of
     * the port held in the repo and reports whether they decode as the register and slot given at
     * construction.
     */
    class ReplyCheck(
        @JvmField val repo: KtMicroSession,
        @JvmField val frame: KtMicroCodec.Frame,
        @JvmField val register: Int,
        slot: Int,
    ) : (ByteArray) -> Boolean {
        // Narrowed to a byte, so only the low 8 bits of the slot reach parseRegister.
        @JvmField val slot: Byte = slot.toByte()

        // True when the reply parses as the requested register.
        override fun invoke(reply: ByteArray): Boolean {
            val port = this.repo.port
            try {
                KtMicroCodec.parseRegister(KtMicroCodec.Reply(port.deviceKey, reply), port.deviceKey, this.register, this.slot.toInt())
            } catch (e: Throwable) {
                // Any exception while parsing makes the check return false instead of throwing.
                return false
            }

            return true
        }
    }
}
