/*
 * Stand-in DAC, test build only: a KT Micro dongle, the Kiwi Ears Allegro Mini (USB 31b2:0111, HID
 * report 0x4B of 63 bytes each way), speaking the packets of the app's KtMicroCodec. It keeps its
 * registers (four value bytes each) in RAM and in flash: a write lands in RAM, the save copies RAM
 * to flash and restarts the dongle, which comes back from flash. Packets after the report id:
 *   reg 52 ...            -> reg 52 v0 v1 v2 v3     read a register it has
 *   reg 57 v0 v1 v2 v3                              write it
 *   00 53 ...                                       save to flash; leaves the bus, comes back
 * Registers: 0x24 the EQ switch (3 on), 0x66 the digital gain, 0x3B the Global Gain step, and from
 * 0x26 two per band (frequency and gain, then Q, type and flags), flat at first.
 */
package io.github.talvinor.contour.stubs

class KtMicroStub : StubDac(0x31b2, 0x0111, "Kiwi Ears-Allegro Mini", vendorDescriptor(0x4B, 63)) {
    private var flash: Map<Int, List<Int>> = buildMap {
        put(0x24, listOf(3, 0, 0, 0))
        put(0x66, listOf(0xF4, 0x80, 0, 0))
        put(0x3B, listOf(15, 0, 0, 0))
        for (band in 0 until 5) {
            put(0x26 + band * 2, listOf(100, 0, 0, 0))
            put(0x27 + band * 2, listOf(0xE8, 0x03, 0, 1))
        }
    }
    private var ram = HashMap(flash)

    /** The value register [register] holds now. */
    fun register(register: Int): List<Int>? = ram[register]

    override fun onAttach() {
        ram = HashMap(flash)
    }

    override fun onReport(report: ByteArray) {
        if (report.size < 7 || u(report, 0) != 0x4B) return
        val register = u(report, 1)
        when (u(report, 2)) {
            0x52 -> ram[register]?.let { answer(bytes(0x4B, register, 0x52, *it.toIntArray()).copyOf(64)) }
            0x57 -> if (register in ram) ram[register] = (3..6).map { u(report, it) }
            0x53 -> {
                flash = HashMap(ram)
                restart(300L, 300L)
            }
        }
    }
}
