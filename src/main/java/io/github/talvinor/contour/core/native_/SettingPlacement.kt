package io.github.talvinor.contour.core.native_

/**
 * Where a setting lives on the wire and what its write means.
 */
public class SettingPlacement public constructor(
    /** The stable setting id. */
    public val id: String,
    /** The report section that carries it, or null. */
    public val section: String?,
    group: Int,
    /**
     * Whether writing the setting is verified: when it is not, the value
     * can still be read, but is not written.
     */
    public val writeVerified: Boolean,
    /** Whether the DAC reconnects after the setting is written. */
    public val reconnectsAfterWrite: Boolean,
) {
    /** The request descriptor's first field for a write of it. */
    public val group: Byte = group.toByte()

    /**
     * group is compared as the stored Byte, so constructor values that share their low 8 bits,
     * such as 1 and 257, give equal placements.
     */
    public override operator fun equals(other: kotlin.Any?): Boolean = when {
        this === other -> true
        other !is SettingPlacement -> false
        id != other.id -> false
        section != other.section -> false
        group != other.group -> false
        writeVerified != other.writeVerified -> false
        reconnectsAfterWrite != other.reconnectsAfterWrite -> false
        else -> true
    }

    /**
     * Hashes the same fields as equals, with group taken as its byte and a null section counted as
     * 0.
     */
    public override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (section?.hashCode() ?: 0)
        result = 31 * result + group.hashCode()
        result = 31 * result + writeVerified.hashCode()
        result = 31 * result + reconnectsAfterWrite.hashCode()
        return result
    }

    public override fun toString(): String = "SettingPlacement(id=${id}, section=${section}, group=${group}, writeVerified=${writeVerified}, reconnectsAfterWrite=${reconnectsAfterWrite})"
}
