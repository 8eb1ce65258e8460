package io.github.talvinor.contour.core.native_

/**
 * One setting as read from a Walkplay DAC.
 */
public class WalkPlayReading public constructor(
    /** The setting id. */
    public val id: String,
    /** The value read, or null. */
    public val value: Int?,
) {
    /**
     * Two readings are equal only when id and value match; a null value equals only another null.
     */
    public override operator fun equals(other: kotlin.Any?): Boolean = when {
        this === other -> true
        other !is WalkPlayReading -> false
        id != other.id -> false
        value != other.value -> false
        else -> true
    }

    /**
     * A null value hashes as 0, the same as value 0, but equals still tells them apart.
     */
    public override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String = "WalkPlayReading(id=${id}, value=${value})"
}
