package io.github.talvinor.contour.core.native_

/** The report sizes a HID interface declares in its report descriptor. */
object NativeHidReports {
    enum class Kind { INPUT, OUTPUT, FEATURE }

    /** Report id and kind to the report's size in bits, as the descriptor declares them. */
    class Shape(private val bits: Map<Pair<Int, Kind>, Int>) {
        /** The size in bytes of report [reportId] of [kind] on the wire, counting its leading id byte. */
        fun rawSize(reportId: Int, kind: Kind): Int {
            val size = bits[reportId to kind] ?: throw IllegalArgumentException("No %s report 0x%02x".format(kind, reportId))
            return (size + 7) / 8 + 1
        }
    }

    /** Adds up, per report id and kind, the fields of the report descriptor [descriptor]. */
    fun parse(descriptor: ByteArray): Shape {
        val bits = LinkedHashMap<Pair<Int, Kind>, Int>()
        // The globals that size a field: report size, report id and report count; push and pop keep a stack.
        var globals = intArrayOf(0, 0, 0)
        val stack = ArrayDeque<IntArray>()
        var pos = 0
        while (pos < descriptor.size) {
            val prefix = descriptor[pos].toInt() and 0xff
            if (prefix == 0xfe) {
                // A long item: its data size follows the prefix, then its tag.
                pos += 3 + (descriptor.getOrElse(pos + 1) { 0 }.toInt() and 0xff)
                continue
            }
            val size = intArrayOf(0, 1, 2, 4)[prefix and 3]
            var value = 0
            for (i in 0 until size) value = value or ((descriptor.getOrElse(pos + 1 + i) { 0 }.toInt() and 0xff) shl (8 * i))
            when (prefix and 0xfc) {
                0x74 -> globals[0] = value
                0x84 -> globals[1] = value
                0x94 -> globals[2] = value
                0xa4 -> stack.addLast(globals.copyOf())
                0xb4 -> globals = stack.removeLastOrNull() ?: globals
                0x80, 0x90, 0xb0 -> {
                    val kind = when (prefix and 0xfc) { 0x80 -> Kind.INPUT; 0x90 -> Kind.OUTPUT; else -> Kind.FEATURE }
                    val key = globals[1] to kind
                    bits[key] = (bits[key] ?: 0) + globals[0] * globals[2]
                }
            }
            pos += 1 + size
        }
        return Shape(bits)
    }
}
