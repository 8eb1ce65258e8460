package io.github.talvinor.contour.usb

/**
 * Outcome of a write with read-back verification.
 *
 * @property verified     Did the read-back after the write match what was sent?
 * @property mismatches  Entries that did not match. Empty when [verified].
 * @property writeMs     Milliseconds spent on the write.
 * @property readBackMs  Milliseconds spent on the read-back.
 * @property readBack    The [DacSnapshot] read after the write, or `null` if none was read.
 */
data class WriteResult(
    val verified: Boolean,
    val mismatches: List<String>,
    val writeMs: Long,
    val readBackMs: Long,
    val readBack: DacSnapshot?,
    val pending: PendingSave? = null,
    val previousIndex: Int? = null,
)
