package io.github.talvinor.contour.core.native_

/**
 * The outcome of a write, checked by reading the value back from the DAC.
 */
public class NativeWriteResult(
    /** The DAC shows what we wrote. */
    public val verified: Boolean,
    /** Why the write could not be verified. */
    public val reason: String?,
    /** What the DAC reports now. */
    public val readback: NativeState.Fiio?,
    /** What the snapshot asked for. */
    public val expected: FiioSnapshot? = null,
    /** Whether the result is still pending. */
    public val pending: Boolean = false,
) {
    /**
     * Every constructor field takes part in equality, including expected and pending, so a pending
     * result never equals an otherwise identical settled one.
     */
    public override operator fun equals(other: kotlin.Any?): Boolean = when {
        this === other -> true
        other !is NativeWriteResult -> false
        verified != other.verified -> false
        reason != other.reason -> false
        readback != other.readback -> false
        expected != other.expected -> false
        pending != other.pending -> false
        else -> true
    }

    /**
     * Hashes the same five fields as equals, in the same order; a null field counts as 0, so equal
     * results always hash alike.
     */
    public override fun hashCode(): Int {
        var result = verified.hashCode()
        result = 31 * result + (reason?.hashCode() ?: 0)
        result = 31 * result + (readback?.hashCode() ?: 0)
        result = 31 * result + (expected?.hashCode() ?: 0)
        result = 31 * result + pending.hashCode()
        return result
    }

    public override fun toString(): String = "NativeWriteResult(verified=${verified}, reason=${reason}, readback=${readback}, expected=${expected}, pending=${pending})"
}
