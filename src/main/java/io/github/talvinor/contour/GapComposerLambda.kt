package io.github.talvinor.contour

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.MoondropSession
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.ResetUi
import java.util.regex.Pattern
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Several small bodies in one class: [classId] (12 to 20, any other the last) selects the body
 * that [invoke] runs, and [first], [second] and [third] hold its captured values.
 */
class GapComposerLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Byte,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (this.classId.toInt()) {
            12 -> return (this.first as MoondropSession).write(this.second as List<MoondropCodec.BandWrite?>, this.third as Double?)
            13 -> return (this.first as NativeSession).restore(this.second as FiioResetBackup, this.third as (String) -> Unit)
            14 -> return (this.first as WalkPlaySession).writePlan(this.second as DevicePlan.Ready, this.third as Int?)
            15 -> return this.confirmFlatEqPrompt()
            16 -> return this.requestFactoryReset()
            17 -> return this.shareProfileFile()
            18 -> return this.exportFilterFile()
            19 -> return this.applyImportedEq()
            20 -> return this.openImportedDac()
            else -> {
                // Opens the reset first, then passes the current message to onConfirmTimeout.
                val openDacReset = this.first as () -> Unit
                val onConfirmTimeout = this.second as (String) -> Unit
                val dacErrorMessage = this.third as MutableState<String>
                openDacReset.invoke()
                onConfirmTimeout(dacErrorMessage.value)
            }
        }
        return Unit
    }

    private fun confirmFlatEqPrompt(): Any? {
        val controller = this.first as DeviceController
        val flatEq = this.second as FunctionReferenceImpl
        val confirmFlatEq = this.third as MutableState<Pair<String, FunctionReferenceImpl>?>
        val writesRegisters = controller.protocol.experimental
        confirmFlatEq.value = Pair(
            if (writesRegisters) "Write the flat EQ (${controller.protocol.caps.bands} x 0 dB, preamp 0) to the DAC and save it to its flash?"
            else "Write the factory flat EQ (8 x 0 dB, preamp 0) to the DAC and save it to its flash?",
            flatEq,
        )
        return Unit
    }

    private fun requestFactoryReset(): Any? {
        val controller = this.first as DeviceController
        val report = this.second as (UiText) -> Unit
        val productName = this.third as String
        val resetEnabled = controller.resetEnabled
        // resetEnabled may be null. Then neither the notice nor the confirmation is shown.
        if (resetEnabled == false) {
            report(UiText.Plain("Not sent - FACTORY RESET is not verified on ${productName} yet"))
        } else {
            // Confirmation opens only when reset is enabled, the link is connected, the reset UI
            // is idle and no reset is running.
            if (controller.resetEnabled == true && controller.link == Link.CONNECTED && controller.resetUi == ResetUi.Idle && !controller.resetRunning) {
                controller.resetUi = ResetUi.Confirm
            }
        }
        return Unit
    }

    private fun shareProfileFile(): Any? {
        (this.first as AppModel).share(this.third as Context, this.second as String)
        return Unit
    }

    private fun exportFilterFile(): Any? {
        val model = this.first as AppModel
        val id = this.second as String
        val exportProfile = this.third as (String, String) -> Unit
        val byId = model.byId(id)
        if (byId == null) {
            return Unit
        }

        // Characters that file systems reject become spaces, then runs of whitespace collapse
        val cleaned = Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001f]").matcher(byId.name).replaceAll(" ").trim()
        val trim = Pattern.compile("\\s+").matcher(cleaned).replaceAll(" ")
        val length2 = trim.isEmpty()
        // A name left empty after cleaning falls back to "Profile Filters.txt".
        exportProfile.invoke(id, "${if (length2) "Profile" else trim} Filters.txt")
        return Unit
    }

    private fun applyImportedEq(): Any? {
        // A null pair does nothing, and importEq is not called.
        val importedEq = (this.first as Pair<ImportedEq, *>?) ?: return Unit
        val model = this.second as AppModel
        val importEq = this.third as () -> Unit
        model.create(importedEq.first.bands, importedEq.first.preampDb)
        importEq.invoke()
        return Unit
    }

    private fun openImportedDac(): Any? {
        val dacImport = this.first as DacImport
        val dacEditor = this.second as DacEditor
        val importDac = this.third as () -> Unit
        // The editor opens only for a Ready import that has both a snapshot and its content.
        // importDac is always called.
        if (dacImport is DacImport.Ready) {
            val snapshot = dacEditor.device.snapshot
            if (snapshot != null) {
                val contentOf = dacEditor.device.contentOf(snapshot)
                if (contentOf != null) {
                    dacEditor.open(contentOf, snapshot, true)
                }
            }
        }
        importDac.invoke()
        return Unit
    }
}
