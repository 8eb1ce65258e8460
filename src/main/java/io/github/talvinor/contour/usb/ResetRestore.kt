/*
 * Restores a DAC's settings after a factory reset, with one suspend method for each DAC family.
 * Each run waits for the DAC to come back, takes it from the controller, and marks the controller
 * busy. It then restores the backup inside client.withDevice and posts a ResetUi state for the
 * reset screen. Any failure except cancellation becomes a Failed state that keeps the copy
 * restorable. The busy flag is cleared in finally only if this run set it, and reloadAfterReset
 * follows success or a caught failure.
 */
@file:Suppress("UNCHECKED_CAST")

package io.github.talvinor.contour.usb

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioResetFlow
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayResetFlow
import io.github.talvinor.contour.ui.UiText
import java.util.concurrent.CancellationException

/**
 * Puts back what a factory reset took: waits for the DAC to return, then restores the copy
 * [fiioBackup] or [walkPlayBackup] and tells the reset screen how it went.
 */
class ResetRestore(
    private val controller: DeviceController,
    private val fiioFlow: FiioResetFlow,
    private val walkPlayFlow: WalkPlayResetFlow,
    private val fiioBackup: FiioResetBackup?,
    private val walkPlayBackup: WalkPlayResetBackup?,
    private val sentString: String,
) {
    suspend fun runFiioReset() {
            val controller = controller
            val flow = fiioFlow
            // fiioBackup must be set before this is called; a null throws here, before the try, so
            // no Failed state is posted.
            val backup = fiioBackup!!
            // Set only after busy is taken, so finally never clears a busy flag that another
            // operation owns.
            var lockedDac = false
            try {
                // The DAC has to be unplugged and plugged back in before restoring.
                if (!controller.resetReplugged) {
                    // The screen shows the replug step while awaitReplug waits; a null result ends
                    // the run with the copy kept.
                    controller.resetUi = ResetUi.Running(ResetUi.Step.REPLUG)
                    if (controller.awaitReplug() == null) {
                        throw AppFailure(UiText.Res(R.string.reset_failure_not_replugged_kept, emptyList()),
                            "The DAC was not unplugged and plugged back in; the copy is kept.")
                    }
                    controller.resetUi = ResetUi.Restoring
                }
                // Waits at most 60 000 ms for the DAC to return; a null handle means it did not.
                val handle = controller.awaitDacBack(60_000L) ?: run {
                    throw AppFailure(UiText.Res(R.string.reset_failure_not_connected_kept, emptyList()),
                        "The DAC is not connected; the copy is kept.")
                }
                // A false result means the controller still holds the DAC for other work, so
                // nothing is written.
                if (!controller.takeDacForReset()) {
                    throw AppFailure(UiText.Res(R.string.reset_failure_busy_kept, emptyList()),
                        "Contour is still working on the DAC; the copy is kept.")
                }
                controller.busy = true
                lockedDac = true
                val result = controller.client.withDevice(handle, true) {
                    controller.client.restoreFiio(handle, backup)
                }
                // The flow advances only from COMPARED; in any other step it is left as it is.
                if (flow.input == FiioResetFlow.Step.COMPARED) flow.restored()
                // A result that is not ok still counts as Restored; only the log and the screen's
                // flag differ.
                UsbLog.line("reset: restore ${if (result.ok) "OK" else "NOT FULLY READ BACK"}")
                // The unchecked cast is what the file-level suppression covers.
                controller.resetUi = ResetUi.Restored(result.lines as ArrayList<String>, result.ok)
            } catch (e: CancellationException) {
                // Rethrown so the coroutine stops; finally still clears busy, but reloadAfterReset
                // is skipped.
                throw e
            } catch (e: Exception) {
                UsbLog.line("restore failed: ${e.message}")
                val failure = FailureText.of(e)
                // Marks the reset as sent and the copy as still restorable, naming sentString as
                // its backup file.
                controller.resetUi = ResetUi.Failed(failure, sent = true, canRestore = true, backupFile = sentString)
            } finally {
                if (lockedDac) controller.busy = false
            }
            controller.reloadAfterReset()
        }
    /**
     * Follows the same path as runFiioReset without the replug wait, using walkPlayBackup, which
     * must not be null.
     */
    suspend fun runWalkPlayReset() {
            val controller = controller
            val flow = walkPlayFlow
            val backup = walkPlayBackup!!
            var lockedDac = false
            try {
                // No replug step here.
                val handle = controller.awaitDacBack(60_000L) ?: run {
                    throw AppFailure(UiText.Res(R.string.reset_failure_not_connected_kept, emptyList()),
                        "The DAC is not connected; the copy is kept.")
                }
                if (!controller.takeDacForReset()) {
                    throw AppFailure(UiText.Res(R.string.reset_failure_busy_kept, emptyList()),
                        "Contour is still working on the DAC; the copy is kept.")
                }
                controller.busy = true
                lockedDac = true
                val result = controller.client.withDevice(handle, true) {
                    controller.client.restoreWalkPlay(handle, backup)
                }
                if (flow.input == WalkPlayResetFlow.Step.COMPARED) flow.restored()
                UsbLog.line("reset: restore ${if (result.ok) "OK" else "NOT FULLY READ BACK"}")
                controller.resetUi = ResetUi.Restored(result.lines as ArrayList<String>, result.ok)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UsbLog.line("restore failed: ${e.message}")
                val failure = FailureText.of(e)
                controller.resetUi = ResetUi.Failed(failure, sent = true, canRestore = true, backupFile = sentString)
            } finally {
                if (lockedDac) controller.busy = false
            }
            controller.reloadAfterReset()
        }
}
