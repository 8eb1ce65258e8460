package io.github.talvinor.contour.usb

import io.github.talvinor.contour.ui.UiText

/**
 * UI states for the reset flow.
 */
sealed interface ResetUi {
    /** Nothing in progress. */
    data object Idle : ResetUi

    /** Waiting for the user to confirm the reset. */
    data object Confirm : ResetUi

    /** Steps of a running reset. */
    enum class Step { COPY, SEND, REPLUG, WAIT, READ }

    /** Reset in progress, currently at [step]. */
    data class Running(val step: Step) : ResetUi

    /**
     * Reset finished. [changes] lists what now reads differently, [sentNote] is an optional
     * note about what was sent, and [backupFile] names the backup copy.
     */
    data class Result(
        val changes: ArrayList<String>,
        val sentNote: String?,
        val backupFile: String,
    ) : ResetUi

    /** Restore finished. [lines] describe the outcome; [ok] tells whether it succeeded. */
    data class Restored(
        val lines: ArrayList<String>,
        val ok: Boolean,
    ) : ResetUi

    /** Restore in progress. */
    data object Restoring : ResetUi

    /**
     * Reset failed. [reason] is shown to the user, [sent] tells whether the device was
     * already sent the reset, [canRestore] tells whether a restore can be offered, and
     * [backupFile] names the backup copy if one was made.
     */
    data class Failed(
        val reason: UiText,
        val sent: Boolean,
        val canRestore: Boolean,
        val backupFile: String?,
    ) : ResetUi
}
