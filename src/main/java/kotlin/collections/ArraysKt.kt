package kotlin.collections

import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedHashSet

import kotlin.ranges.IntRange

/**
 * Linear scan that stops at the first match; an empty array always returns false.
 */
public fun IntArray.contains(element: Int): Boolean {
    for (index in 0 until size) {
        if (element == this[index]) {
            return true
        }
    }
    return false
}

/**
 * The copied length is endIndex - startIndex; System.arraycopy throws when either range falls
 * outside its array.
 */
public fun IntArray.copyInto(destination: IntArray, destinationOffset: Int = 0, startIndex: Int = 0, endIndex: Int = size) {
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
}

public fun LongArray.copyInto(destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
}

/**
 * An empty array gives IntRange(0, -1), which holds no values.
 */
public inline val IntArray.indices: IntRange get() = IntRange(0, size - 1)

public inline val LongArray.lastIndex: Int get() = size - 1

/**
 * Null gets its own loop because calling equals on a null element would throw; returns the first
 * matching index, or -1.
 */
public fun <T> Array<out T>.indexOf(element: T): Int {
    if (element == null) {
        for (index in 0 until size) {
            if (this[index] == null) {
                return index
            }
        }
    } else {
        for (index in 0 until size) {
            if (element.equals(this[index])) {
                return index
            }
        }
    }
    return -1
}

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

@JvmName("maxOrThrow")
public fun DoubleArray.max(): Double {
    // An empty array has no maximum, so this throws rather than returning a value.
    if (size == 0) throw NoSuchElementException()
    var max = this[0]
    for (i in 1 until size) {
        max = maxOf(max, this[i])
    }
    return max
}

public fun ByteArray.toList(): List<Byte> {
    return when (size) {
        0 -> emptyList()
        1 -> listOf(this[0])
        else -> {
            val list = ArrayList<Byte>(size)
            for (element in this) list.add(element)
            list
        }
    }
}

public fun <T> Array<out T>.copyInto(destination: Array<T>, destinationOffset: Int = 0, startIndex: Int = 0, endIndex: Int = size) {
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
}

public fun ByteArray.copyInto(destination: ByteArray, destinationOffset: Int = 0, startIndex: Int = 0, endIndex: Int = size) {
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
}

public fun ByteArray.copyOfRange(fromIndex: Int, toIndex: Int): ByteArray {
    copyOfRangeToIndexCheck(toIndex, size)
    return Arrays.copyOfRange(this, fromIndex, toIndex)
}

public fun <T> Array<T>.copyOfRange(fromIndex: Int, toIndex: Int): Array<T> {
    copyOfRangeToIndexCheck(toIndex, size)
    return Arrays.copyOfRange(this, fromIndex, toIndex)
}

/** Sets the elements from [fromIndex] until [toIndex] to `null`. */
public fun <T> Array<T?>.fill(fromIndex: Int, toIndex: Int): Unit = java.util.Arrays.fill(this, fromIndex, toIndex, null)

public fun LongArray.fill(element: Long, fromIndex: Int = 0, toIndex: Int = size): Unit = java.util.Arrays.fill(this, fromIndex, toIndex, element)

/**
 * Allocates a new array of both sizes combined, e.g. 3 + 2 gives 5, copying this first and then
 * elements.
 */
public operator fun ByteArray.plus(elements: ByteArray): ByteArray {
    val thisSize = size
    val arraySize = elements.size
    val result = Arrays.copyOf(this, thisSize + arraySize)
    System.arraycopy(elements, 0, result, thisSize, arraySize)
    return result
}

public fun <T> Array<out T>.toList(): List<T> = if (size == 0) emptyList() else if (size == 1) listOf(this[0]) else java.util.Arrays.asList(*this)

public fun <T : Any> Array<out T>.toSet(): Set<T> {
    return when (size) {
        0 -> emptySet()
        1 -> setOf(this[0])
        else -> {
            // LinkedHashSet drops duplicates but keeps first-seen order.
            val destination = LinkedHashSet<T>(mapCapacity(size))
            for (item in this) destination.add(item)
            destination
        }
    }
}
