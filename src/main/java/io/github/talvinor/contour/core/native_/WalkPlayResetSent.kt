/*
 * Records the number of steps a reset sent and an optional note. Equality and hashing compare both
 * fields, so two results with equal steps and equal notes are equal.
 */
package io.github.talvinor.contour.core.native_

/** What a reset sent. */
public class WalkPlayResetSent public constructor(
    /** A note on the result, or null. */
    public val note: String?,
    public val steps: Int,
) {
    public override operator fun equals(other: kotlin.Any?): Boolean = when {
        this === other -> true
        other !is WalkPlayResetSent -> false
        steps != other.steps -> false
        note != other.note -> false
        else -> true
    }

    public override fun hashCode(): Int {
        var result = steps.hashCode()
        // A null note adds zero to the hash.
        result = 31 * result + (note?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String = "WalkPlayResetSent(steps=${steps}, note=${note})"
}
