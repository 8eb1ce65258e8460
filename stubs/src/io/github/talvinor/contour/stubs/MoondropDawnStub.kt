/*
 * Stand-in DAC, test build only: a Moondrop Dawn Pro 2 (USB 35d8:011d, HID report 0x4B of 63 bytes
 * each way), speaking the frames of the app's MoondropCodec. It keeps ten EQ indexes of eight band
 * records, the active EQ index, the global gain and the pre-gain, in RAM and in flash; a band write
 * lands on its bank when the commit comes, a save copies RAM to flash, and a replug starts from
 * flash. Frames (after the report id; unknown ones get no answer):
 *   80 0F            -> 80 0F 00 index                      the active EQ index
 *   80 09 00 00 i    -> 80 09 18 00 i 00 00 record(30)      band i of the active index
 *   80 03 / 80 23    -> 80 03|23 02 lo hi                   global gain / pre-gain, Q8.8
 *   80 0C            -> 80 0C 00 text                       firmware version
 *   01 09 21 00 i 00 00 record(30)  band i of the bank at record byte 28, applied on 01 0A
 *   01 03|23 02 lo hi, 01 0F 01 index, 01 0A (commit), 01 01 (save to flash)
 * A record is five Q30 coefficients, then frequency, Q and gain (16 bits each, low byte first),
 * the native type, 0, the bank and 0: payload bytes 7..36.
 */
package io.github.talvinor.contour.stubs

/** [eqIndex] is the EQ index the unit is on when it first plugs in, as chosen on the unit itself. */
class MoondropDawnStub(hidInterfaces: Int = 1, eqIndex: Int = 0) : StubDac(0x35d8, 0x011d, "DAWN PRO2", vendorDescriptor(0x4B, 63), hidInterfaces) {
    private class Memory(
        var index: Int = 0,
        var globalGain: Int = 0,
        var preGain: Int = 0,
        val banks: Array<Array<ByteArray>> = Array(10) { bank -> Array(8) { flatRecord(bank) } },
    ) {
        fun copy() = Memory(index, globalGain, preGain, Array(10) { b -> Array(8) { banks[b][it].copyOf() } })
    }

    private var ram = Memory(eqIndex)
    private var flash = ram.copy()
    private val staged = HashMap<Pair<Int, Int>, ByteArray>()
    var firmware = "1.0.4"

    /** What the DAC plays now: the active EQ index and its band records. */
    val activeIndex get() = ram.index
    fun record(bank: Int, band: Int): ByteArray = ram.banks[bank][band].copyOf()

    override fun onAttach() {
        ram = flash.copy()
        staged.clear()
    }

    override fun onReport(report: ByteArray) {
        if (report.size < 3 || u(report, 0) != 0x4B) return
        val p = report.copyOfRange(1, report.size)
        when (u(p, 0) to u(p, 1)) {
            0x80 to 0x0F -> reply(0x80, 0x0F, 0, ram.index)
            0x80 to 0x09 -> {
                val band = u(p, 4)
                if (band > 7) return
                val record = ram.banks[ram.index][band].copyOf()
                record[28] = ram.index.toByte()
                reply(bytes(0x80, 0x09, 0x18, 0, band, 0, 0) + record)
            }
            0x80 to 0x03 -> reply(0x80, 0x03, 2, ram.globalGain and 0xff, (ram.globalGain shr 8) and 0xff)
            0x80 to 0x23 -> reply(0x80, 0x23, 2, ram.preGain and 0xff, (ram.preGain shr 8) and 0xff)
            0x80 to 0x0C -> reply(bytes(0x80, 0x0C, 0) + firmware.toByteArray())
            0x01 to 0x09 -> if (p.size >= 37 && u(p, 4) < 8) {
                val record = p.copyOfRange(7, 37)
                staged[u(record, 28) % 10 to u(p, 4)] = record
            }
            0x01 to 0x0A -> {
                for ((at, record) in staged) ram.banks[at.first][at.second] = record
                staged.clear()
            }
            0x01 to 0x03 -> ram.globalGain = s16(p, 3)
            0x01 to 0x23 -> ram.preGain = s16(p, 3)
            0x01 to 0x0F -> ram.index = u(p, 3) % 10
            0x01 to 0x01 -> flash = ram.copy()
        }
    }

    private fun reply(vararg payload: Int) = reply(bytes(*payload))

    private fun reply(payload: ByteArray) = answer(byteArrayOf(0x4B) + payload.copyOf(63))

    private companion object {
        /** A band that does nothing: a unity biquad, 1000 Hz, Q 1, 0 dB, type 0 (off). */
        fun flatRecord(bank: Int) = bytes(0, 0, 0, 0x40) + ByteArray(16) + bytes(0xe8, 0x03, 0, 1, 0, 0, 0, 0, bank, 0)

        fun s16(p: ByteArray, at: Int) = ((u(p, at + 1) shl 8) or u(p, at)).toShort().toInt()
    }
}
