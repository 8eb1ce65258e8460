package io.github.talvinor.contour.usb

import io.github.talvinor.contour.ui.UiText

/**
 * Outcome of a send attempt.
 *
 * [verified] tells whether the send was confirmed; [notConfirmed] marks a send that
 * could not be confirmed.
 */
data class SendOutcome(
    val verified: Boolean,
    /** Reason shown to the user, if any. */
    val reason: UiText? = null,
    /** Diagnostic text; `null` when there is nothing to report. */
    val log: String? = null,
    val notConfirmed: Boolean = false,
)
