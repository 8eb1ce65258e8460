/*
 * Outcome of one write: verified and pending flags, optional reason and readback value.
 */
package io.github.talvinor.contour.core.native_

data class WriteOutcome(
    val verified: Boolean,
    val pending: Boolean,
    val reason: String?,
    val readback: Any?,
)
