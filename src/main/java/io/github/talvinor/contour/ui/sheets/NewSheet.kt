/*
 * Builds the new-profile sheet and works out, on each composition, whether each option can be used
 * and what its detail line says. Pasted text is read again whenever the window gains focus, parsed
 * by readEq and kept in pasted. A picked file goes through DacClientLambda13, which fills fileRead
 * and then calls onFileRead; that either creates the profile or stores openError. The DAC option
 * depends on the device snapshot's importExact result.
 */
package io.github.talvinor.contour.ui.sheets

import android.content.ClipboardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.GapComposerLambda
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda5
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.usb.DacClientLambda13
import io.github.talvinor.contour.usb.DacSnapshot
import kotlinx.coroutines.launch

/**
 * The new-profile sheet, with NewSheetOptions' five options in its order: an empty profile, one
 * from EQ text on the clipboard (read again each time the window gains focus), one from a file,
 * the profiles of a backup ([onRestore]), and what the DAC holds. [onNew] runs once a profile is
 * made. The options' actions are AppModelLambda5's kinds 13 and 14 and GapComposerLambda's 19 and
 * 20.
 */
@Composable
fun NewSheet(model: AppModel, editor: DacEditor, onDismiss: () -> Unit, onNew: () -> Unit, onRestore: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pasted = remember { mutableStateOf<Pair<ImportedEq, UiText?>?>(null) }
    val openError = remember { mutableStateOf<UiText?>(null) }
    val reading = remember { mutableStateOf(false) }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on focus, so text copied in another app is picked up when the user comes back. A
    // missing, empty or blank clip sets pasted to null, and the paste option then shows
    // new_paste_empty.
    LaunchedEffect(windowFocused) {
        if (windowFocused) {
            val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
            // Only the clip's first item is read.
            val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
            pasted.value = text?.takeIf { it.isNotBlank() }?.let(::readEq)
        }
    }
    // A file read to no bands says why in the file option, in place of its detail.
    // The picked file is read by DacClientLambda13 body 3, which hands its result on.
    val fileRead = remember { mutableStateOf<Any?>(null) }
    // onFileRead expects fileRead to hold a Pair of ImportedEq and UiText? by the time it runs; a
    // null or any other value makes this cast throw.
    @Suppress("UNCHECKED_CAST")
    val onFileRead = {
        val (eq, report) = fileRead.value as Pair<ImportedEq, UiText?>
        if (eq.bands.isEmpty()) {
            // The import's own report explains the empty result when it has one; otherwise the
            // generic import_nothing text is used.
            openError.value = report ?: UiText.Res(R.string.import_nothing)
        } else {
            model.create(eq.bands, eq.preampDb)
            onNew()
        }
    }
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        DacClientLambda13(scope, reading, model, onFileRead, context, fileRead, 3).invoke(uri)
    }
    SheetFrame(onDismiss) {
        SheetTitle(stringResource(R.string.new_title))
        Option(stringResource(R.string.new_flat), stringResource(R.string.new_flat_detail), true, "new_empty", {
            AppModelLambda5(model, onNew, 13.toByte()).invoke()
        })
        val result = pasted.value
        // A parse that gave no bands still leaves result set, so the summary can say why, but
        // source stays null and the option is disabled.
        val source = result?.takeIf { it.first.bands.isNotEmpty() }
        // For example, three bands with no notes give the plain plural with 3. Three bands with
        // notes give the report plural. No bands with notes give import_nothing_report, no bands
        // without notes give import_nothing, and no text at all gives new_paste_empty.
        val pasteSummary = when {
            source != null && source.second == null ->
                pluralStringResource(R.plurals.new_paste_filters, source.first.bands.size, source.first.bands.size)
            source != null -> pluralStringResource(
                R.plurals.new_paste_filters_report, source.first.bands.size, source.first.bands.size, source.second!!.asString(),
            )
            result?.second != null -> stringResource(R.string.import_nothing_report, result.second!!.asString())
            result != null -> stringResource(R.string.import_nothing)
            else -> stringResource(R.string.new_paste_empty)
        }
        Option(stringResource(R.string.new_paste), pasteSummary, source != null, "new_paste", {
            GapComposerLambda(source, model, onNew, 19.toByte()).invoke()
        })
        // A failed file read takes the detail line's place, even while a new read is running.
        val fileSummary = openError.value?.asString()
            ?: stringResource(if (reading.value) R.string.new_open_file_reading else R.string.new_open_file_detail)
        // Disabled while a file is being read, so a second pick can't start before the first hands
        // on its result.
        Option(stringResource(R.string.new_open_file), fileSummary, !reading.value, "new_file", {
            AppModelLambda5(fileLauncher, openError, 14.toByte()).invoke()
        })
        Option(stringResource(R.string.library_restore_backup), stringResource(R.string.new_restore_backup_detail), true, "new_backup", onRestore)
        // With no snapshot, dacImport is null: the detail asks to connect and the option stays
        // disabled.
        val dacImport = editor.device.snapshot?.importExact()
        val dacSummary = when (dacImport) {
            is DacImport.Ready -> dacImport.warning?.let {
                stringResource(R.string.new_from_dac_warning, CoreText.translate(context, it))
            } ?: stringResource(R.string.new_from_dac_detail)
            is DacImport.Rejected -> DacSnapshot.refusalText(dacImport).asString()
            else -> stringResource(R.string.new_from_dac_connect)
        }
        Option(stringResource(R.string.new_from_dac), dacSummary, dacImport is DacImport.Ready, "new_dac", {
            // The option is only enabled for Ready, but the null check still stops a tap from
            // acting without an import.
            dacImport?.let { GapComposerLambda(it, editor, onNew, 20.toByte()).invoke() }
        })
    }
}
