/*
 * Stand-in DAC, test build only: a Moondrop DUSK-SP, the gen-1 cable (USB 35d8:1499, HID report 1
 * of 61 bytes each way), speaking the frames of the app's MoondropGen1Codec and its Custom EQ
 * write. It keeps six presets of nine bands (preset 0 is the Custom EQ, 1..5 the stock ones) with
 * their coefficient sets and the active preset. Band writes wait for the commit; the commit stores
 * them in the Custom EQ, and the cable then restarts: it leaves the bus and comes back on preset 1.
 * Frames after the report id: 00 0D 00 command flag 00 23 2D B3, then little-endian dwords:
 *   5A/1  5A              -> 5A/81  5A active              read the active preset
 *   5A/0  5A preset                                        select a preset (0..5)
 *   DD/1  band            -> DD/81  0 band f q type gain   read a band of the active preset
 *   DC/0  0 band f q type gain (gain 24-bit two's complement)   a band's meta record
 *   DC/0  rate band 3 c0..c4                               a band's coefficients at one rate
 *   DC/0  FF                                               commit
 * Replies set the top bit of the flag; frames it does not know get no answer.
 */
package io.github.talvinor.contour.stubs

class MoondropDuskStub : StubDac(0x35d8, 0x1499, "DUSK-SP", vendorDescriptor(1, 61)) {
    /** One band: frequency, Q in 1/256, native type, gain as sent (24-bit), and its coefficient sets by rate code. */
    class Band(val freqHz: Int, val qRaw: Int, val type: Int, val gain24: Int, val coefficients: Map<Int, List<Int>> = emptyMap())

    /** The factory frequencies; the Custom EQ starts flat on them, stock preset p at p - 3 dB. */
    private val stockHz = intArrayOf(62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
    private val presets = Array(6) { preset -> Array(9) { Band(stockHz[it], 256, 0, if (preset == 0) 0 else (preset - 3) and 0xffffff) } }
    private val staged = HashMap<Int, Band>()

    /** The preset playing now. */
    var activePreset = 1
        private set

    fun band(preset: Int, band: Int): Band = presets[preset][band - 1]

    override fun onAttach() {
        // Power-up: the cable starts on preset 1 with nothing pending.
        activePreset = 1
        staged.clear()
    }

    override fun onReport(report: ByteArray) {
        if (report.size != 62 || u(report, 0) != 1) return
        val f = report.copyOfRange(1, report.size)
        if (u(f, 1) != 0x0D || u(f, 6) != 0x23 || u(f, 7) != 0x2D || u(f, 8) != 0xB3) return
        val command = u(f, 3)
        val flag = u(f, 4)
        when {
            command == 0x5A && flag == 1 -> reply(0x5A, 0x5A, activePreset)
            command == 0x5A && flag == 0 && dword(f, 1) in 0..5 -> activePreset = dword(f, 1)
            command == 0xDD && flag == 1 && dword(f, 0) in 1..9 -> {
                val index = dword(f, 0)
                val b = band(activePreset, index)
                reply(0xDD, 0, index, b.freqHz, b.qRaw, b.type, b.gain24)
            }
            command == 0xDC && flag == 0 -> when (val code = dword(f, 0)) {
                0xFF -> {
                    for ((index, b) in staged) presets[0][index - 1] = b
                    staged.clear()
                    restart(650L, 600L)
                }
                0 -> {
                    val index = dword(f, 1)
                    if (index in 1..9) {
                        val old = staged[index] ?: presets[0][index - 1]
                        staged[index] = Band(dword(f, 2), dword(f, 3), dword(f, 4), dword(f, 5), old.coefficients)
                    }
                }
                else -> {
                    val index = dword(f, 1)
                    if (index in 1..9 && dword(f, 2) == 3) {
                        val old = staged[index] ?: presets[0][index - 1]
                        val set = (0 until 5).map { dword(f, 3 + it) }
                        staged[index] = Band(old.freqHz, old.qRaw, old.type, old.gain24, old.coefficients + (code to set))
                    }
                }
            }
        }
    }

    /** Answers [command] with the reply flag and [dwords]. */
    private fun reply(command: Int, vararg dwords: Int) {
        val f = ByteArray(61)
        bytes(0, 0x0D, 0, command, 0x81, 0, 0x23, 0x2D, 0xB3).copyInto(f)
        dwords.forEachIndexed { i, v -> for (k in 0 until 4) f[9 + i * 4 + k] = (v ushr (8 * k)).toByte() }
        answer(byteArrayOf(1) + f)
    }

    /** Dword [n] after the header. */
    private fun dword(f: ByteArray, n: Int): Int =
        (0 until 4).fold(0) { acc, k -> acc or (u(f, 9 + n * 4 + k) shl (8 * k)) }
}
