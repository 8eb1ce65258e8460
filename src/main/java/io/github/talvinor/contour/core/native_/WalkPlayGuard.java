/*
 * Collects fixed tables and byte helpers for WalkPlay frames. The tables are four five-value
 * candidate lists, two sets of numbers for CB1300D writes and reads, and the device contexts that
 * are told apart. The helpers read frames leniently: u gives zero for any index past the end, and
 * zerosFrom checks that everything from an offset to the end is zero. Indices at or past the end
 * never throw.
 */
package io.github.talvinor.contour.core.native_;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.uuid.UuidKt;

public abstract class WalkPlayGuard {
    public static final List<List<Integer>> CANDIDATES = CollectionsKt.listOf(
        CollectionsKt.listOf(5, 1, 2, 0, 255),
        CollectionsKt.listOf(5, 1, 1, 0, 255),
        CollectionsKt.listOf(2, 0, 0, 1, 255),
        CollectionsKt.listOf(128, 0, 0, 0, 255)
    );
    public static final Set<Integer> CB1300D_WRITES = ArraysKt.toSet(new Integer[]{96, 34, 211, 36});
    public static final Set<Integer> CB1300D_READS = ArraysKt.toSet(new Integer[]{218, 34, 211, 36, 38, 37});

    /** The unsigned byte at {@code index}, or 0 past the end. */
    public static int u(int index, byte[] bytes) {
        // Masking gives 0..255, so byte -1 reads as 255, and u(5, three-byte array) is 0 rather
        // than an exception.
        return index < bytes.length ? (bytes[index] & 0xFF) : 0;
    }

    /** Whether every byte from {@code from} to the end is zero. */
    public static boolean zerosFrom(int from, byte[] bytes) {
        // When from is at or past the end the range is empty and the result is true, so
        // zerosFrom(3, three-byte array) holds.
        IntProgression tail = RangesKt.until(from, bytes.length);
        Iterable iter = tail;
        if (!(iter instanceof Collection) || !((Collection<?>) iter).isEmpty()) {
            Iterator it = tail.iterator();
            while (it.hasNext()) {
                int i = ((IntProgressionIterator) it).nextInt();
                if (bytes[i] != 0) return false;
            }
        }
        return true;
    }

    /** What the device is doing, as far as the guard cares. */
    public enum Context {
        NORMAL, RESET, MIC_SAVE, VOLUME_SAVE;
    }
}
