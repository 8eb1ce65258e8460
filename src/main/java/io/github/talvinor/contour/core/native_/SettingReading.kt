/*
 * Holds one setting's read-back. Equality, hashing and text all use the id, the value and the
 * note, so two readings match only when all three match.
 */
package io.github.talvinor.contour.core.native_

/**
 * A setting's current read-back. [value] null means unknown; [note]
 * may say why.
 */
public class SettingReading public constructor(
    /** The setting id. */
    public val id: String,
    public val value: Int?,
    public val note: String? = null,
) {
    public override operator fun equals(other: kotlin.Any?): Boolean = when {
        this === other -> true
        other !is SettingReading -> false
        id != other.id -> false
        value != other.value -> false
        note != other.note -> false
        else -> true
    }

    public override fun hashCode(): Int {
        var result = id.hashCode()
        // A null value or note adds zero here, the same as a missing hash.
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (note?.hashCode() ?: 0)
        return result
    }

    public override fun toString(): String = "SettingReading(id=${id}, value=${value}, note=${note})"
}
