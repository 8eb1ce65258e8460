/*
 * Stand-in DAC, test build only: a FiiO (or SnowSky) of [config] (USB 2972:product id, HID report
 * config.reportId of 63 bytes each way), speaking the frames of the app's FiioDevice and
 * NativeSession. It keeps the bank of every slot (stock presets 0-6, the USER slots, Close EQ 240),
 * the active bank the writes go to, the USER slot names and the settings. Frames after the report
 * id are `BB dir 00 00 command length data...`; a query (dir 01) is answered `BB 81 00 00 command
 * length data`, a set (dir 02) with the echo `command 01`:
 *   16 slot    13 name (data: slot)    15 band (data: index)    17 count    18 preamp
 *   14 save the active bank to a USER slot    21 factory reset    other commands: settings
 * A band is its index, frequency, gain in tenths and Q in hundredths (16 bits, high byte first)
 * and the type code; the preamp counts tenths up from -12 dB.
 */
package io.github.talvinor.contour.stubs

import io.github.talvinor.contour.core.native_.FiioConfig

class FiioStub(val config: FiioConfig) : StubDac(config.vendorId, config.productId, config.productName, vendorDescriptor(config.reportId, 63)) {
    /** One bank: the number of bands it plays, the preamp register and every band's data bytes. */
    class Bank(var count: Int, var preamp: Int, val bands: Array<IntArray>) {
        fun copy() = Bank(count, preamp, Array(bands.size) { bands[it].copyOf() })
    }

    private val banks = HashMap<Int, Bank>()
    private val names = HashMap<Int, String>()
    private val settings = HashMap<Int, IntArray>()
    var active = 0
        private set
    private var ram = flat()

    init {
        factory()
    }

    /** What USER or stock slot [slot] holds, and its name. */
    fun bank(slot: Int): Bank = banks.getOrPut(slot) { flat() }.copy()
    fun name(slot: Int): String? = names[slot]

    private fun flat() = Bank(0, 120, Array(config.bands) { i ->
        val hz = FLAT_HZ[i % FLAT_HZ.size]
        intArrayOf(i, hz shr 8, hz and 0xff, 0, 0, 0, 100, 0)
    })

    private fun factory() {
        banks.clear()
        names.clear()
        for (slot in config.userSlots) names[slot] = config.slotLabels[slot] ?: "USER"
        settings.clear()
        // volume 30, volume steps 60, balance 0, the first option of the rest; rate, firmware
        for ((command, value) in listOf(2 to intArrayOf(30), 12 to intArrayOf(0), 7 to intArrayOf(0, 0), 3 to intArrayOf(0),
            4 to intArrayOf(0), 5 to intArrayOf(0), 50 to intArrayOf(1), 18 to intArrayOf(1), 6 to intArrayOf(1),
            32 to intArrayOf(1), 9 to intArrayOf(2), 11 to intArrayOf(1, 2, 3))) settings[command] = value
        active = 0
        ram = flat()
    }

    override fun onReport(report: ByteArray) {
        if (report.size < 7 || u(report, 0) != config.reportId || u(report, 1) != 0xBB) return
        val p = report.copyOfRange(1, report.size)
        val command = u(p, 4)
        val data = IntArray(minOf(u(p, 5), p.size - 6)) { u(p, 6 + it) }
        when (u(p, 1)) {
            0x01 -> when (command) {
                0x16 -> reply(command, active)
                0x17 -> reply(command, ram.count)
                0x18 -> reply(command, ram.preamp shr 8, ram.preamp and 0xff)
                0x15 -> ram.bands.getOrNull(data[0])?.let { reply(command, *it) }
                0x13 -> names[data[0]]?.let { reply(command, data[0], *it.map(Char::code).toIntArray()) }
                else -> settings[command]?.let { reply(command, *it) }
            }
            0x02 -> {
                when (command) {
                    0x16 -> {
                        active = data[0]
                        ram = banks.getOrPut(active) { flat() }.copy()
                    }
                    0x17 -> ram.count = data[0]
                    0x18 -> ram.preamp = (data[0] shl 8) or data[1]
                    0x15 -> if (data[0] < config.bands) ram.bands[data[0]] = data.copyOf(8)
                    0x14 -> if (data[0] in config.userSlots) banks[data[0]] = ram.copy()
                    0x13 -> if (data[0] in config.userSlots) names[data[0]] = String(CharArray(data.size - 1) { data[it + 1].toChar() })
                    0x21 -> factory()
                    else -> settings[command]?.let { old -> data.copyInto(old, 0, 0, minOf(data.size, old.size)) } ?: return
                }
                answer(bytes(config.reportId, command, 1).copyOf(64))
            }
        }
    }

    private fun reply(command: Int, vararg data: Int) =
        answer(bytes(config.reportId, 0xBB, 0x81, 0, 0, command, data.size, *data).copyOf(64))

    private companion object {
        val FLAT_HZ = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
    }
}
