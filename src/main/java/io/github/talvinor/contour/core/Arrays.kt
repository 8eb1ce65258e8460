package io.github.talvinor.contour.core

/** Bytes joined with a single space between them, as the TX and RX log lines print them. */
public fun ByteArray.joinToString(
    transform: (Byte) -> CharSequence,
): String {
    val buffer = StringBuilder()
    buffer.append("")

    var count = 0
    for (element in this) {
        // A space goes before every element except the first, so two bytes give "a b" and an empty
        // array gives "".
        if (++count > 1) buffer.append(" ")
        buffer.append(transform(element))
    }

    buffer.append("")
    return buffer.toString()
}
