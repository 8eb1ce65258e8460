/*
 * Stand-in DAC, test build only: a WalkPlay dongle (USB 3302:[productId], HID report 0x4B of 63
 * bytes each way; product 1 is the Protocol Micro), speaking the frames of the app's WalkPlay,
 * DeviceProtocol, WalkPlaySession and WalkPlaySettings. It keeps eight band records per slot, the
 * active slot, the preamp and the settings, in RAM and in flash; a save copies RAM to flash, a
 * replug starts from flash, a factory reset step restores the factory flat. Frames (after the
 * report id; unknown ones get no answer):
 *   80 09 00 00 i      -> 80 09 18 00 i 00 00 record(30)   band i of the active slot
 *   80 03 01           -> 80 03 02 00 preamp               preamp, signed whole dB
 *   80 0C              -> 80 0C slot firmware              the active slot, then the version text
 *   80 cmd ...         -> 80 cmd value...                  a setting, as its write left it
 *   80 16 02 ch 00     -> 80 16 04 ch 00 attenuation 00    balance, one channel
 *   01 09 w 00 i 00 00 record(30)   band i of the slot at record byte 28 (w is the write slot code)
 *   01 03 02 00 preamp, 01 cmd value... (settings 11 85 16 32 02 1D 19), 01 0A ... (apply RAM),
 *   01 17 00 / 01 05 00 / 01 04 00 / 01 01 00 (save to flash), 01 05 01..04 (factory reset)
 * A record is five Q30 coefficients, then frequency, Q and gain in 1/256 (16 bits each, low byte
 * first), the type code, 0, the slot and 0.
 */
package io.github.talvinor.contour.stubs

class WalkPlayStub(productId: Int = 1, name: String = "Protocol Micro") :
    StubDac(0x3302, productId, name, vendorDescriptor(0x4B, 63)) {

    private class Memory(
        var slot: Int = 0,
        var preamp: Int = 0,
        val bands: HashMap<Int, Array<ByteArray>> = HashMap(),
        val settings: HashMap<Int, ByteArray> = factorySettings(),
    ) {
        fun bandsOf(slot: Int) = bands.getOrPut(slot) { Array(8) { factoryRecord(it, slot) } }

        fun copy() = Memory(slot, preamp, HashMap(bands.mapValues { (_, b) -> Array(8) { b[it].copyOf() } }), HashMap(settings))
    }

    private var ram = Memory()
    private var flash = ram.copy()
    var firmware = "WP-1.12"

    /** What the DAC plays now: its active slot, preamp, band records and setting bytes. */
    val activeSlot get() = ram.slot
    val preampDb get() = ram.preamp
    fun record(band: Int): ByteArray = ram.bandsOf(ram.slot)[band].copyOf()
    fun setting(command: Int): ByteArray? = ram.settings[command]?.copyOf()

    override fun onAttach() {
        ram = flash.copy()
    }

    override fun onReport(report: ByteArray) {
        if (report.size != 64 || u(report, 0) != 0x4B) return
        val p = report.copyOfRange(1, report.size)
        val command = u(p, 1)
        when (u(p, 0)) {
            0x80 -> when (command) {
                0x09 -> if (u(p, 4) < 8) reply(bytes(0x80, 0x09, 0x18, 0, u(p, 4), 0, 0) + ram.bandsOf(ram.slot)[u(p, 4)])
                0x03 -> reply(bytes(0x80, 0x03, 2, 0, ram.preamp and 0xff))
                0x0C -> reply(bytes(0x80, 0x0C, ram.slot) + firmware.toByteArray())
                0x16 -> ram.settings[0x16 + 0x100 * u(p, 3)]?.let { reply(bytes(0x80, 0x16) + it) }
                else -> ram.settings[command]?.let { reply(bytes(0x80, command) + it) }
            }
            0x01 -> when (command) {
                0x09 -> if (u(p, 4) < 8) {
                    val record = p.copyOfRange(7, 37)
                    ram.bandsOf(u(record, 28))[u(p, 4)] = record
                }
                0x03 -> ram.preamp = p[4].toInt()
                0x0A -> Unit
                0x17, 0x04, 0x01 -> if (u(p, 2) == 0) flash = ram.copy()
                0x05 -> if (u(p, 2) == 0) flash = ram.copy() else if (u(p, 2) in 1..4) { ram = Memory(); flash = ram.copy() }
                0x16 -> ram.settings[0x16 + 0x100 * u(p, 3)] = p.copyOfRange(2, 7)
                in SETTINGS -> ram.settings[command] = p.copyOfRange(2, 2 + 1 + u(p, 2))
            }
        }
    }

    private fun reply(payload: ByteArray) = answer(byteArrayOf(0x4B) + payload.copyOf(63))

    private companion object {
        /** Setting commands written as `01 cmd length value...`; balance (0x16) keeps a row per channel. */
        val SETTINGS = setOf(0x11, 0x85, 0x32, 0x02, 0x1D, 0x19)
        val FLAT_HZ = intArrayOf(50, 200, 500, 1000, 2500, 5000, 10000, 15000)

        /** A 0 dB peak at the factory frequency, Q 1, unity coefficients. */
        fun factoryRecord(index: Int, slot: Int) =
            bytes(0, 0, 0, 0x40) + ByteArray(16) + le16(FLAT_HZ[index]) + le16(256) + le16(0) + bytes(2, 0, slot, 0)

        /** Filter FAST-LL, volume 30, DRE on, mic 0, output class H, gain low, balance centred. */
        fun factorySettings() = hashMapOf(
            0x11 to bytes(1, 1), 0x85 to bytes(1, 30), 0x32 to bytes(1, 0), 0x02 to bytes(2, 0x80, 0),
            0x1D to bytes(1, 0), 0x19 to bytes(1, 0),
            0x16 to bytes(4, 0, 0, 0, 0), 0x116 to bytes(4, 1, 0, 0, 0),
        )
    }
}
