package io.github.talvinor.contour.ui.sheets

import android.content.Context

import android.content.ClipboardManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.GapComposerLambda
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.EqByEarJson
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda5
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.ui.coreTexts
import io.github.talvinor.contour.usb.DacClientLambda13
import io.github.talvinor.contour.usb.DacSnapshot

import kotlin.Pair
import kotlin.Unit

import kotlinx.coroutines.CoroutineScope

/**
 * Builds the new-sheet option list in a fixed order: empty, paste, file, backup and device. Each
 * option gets a title, a summary, an enabled flag, a tag and an action.
 */
internal class NewSheetOptions(
	private val context: Context,
	private val model: AppModel,
	private val onNew: Function0<Unit>,
	private val fileLauncher: ManagedActivityResultLauncher<*, *>,
	private val onRestore: Function0<Unit>,
	private val dacImport: DacImport?,
	private val snapshot: DacSnapshot?,
	private val editor: DacEditor,
	private val importResult: MutableState<Pair<ImportedEq, UiText?>?>,
	private val openError: MutableState<UiText?>,
	private val reading: MutableState<Boolean>
)
{
	@Composable
	operator fun invoke(): Unit
	{
		run {
			val windowFocused: Boolean = LocalWindowInfo.current.isWindowFocused
			// The focus flag is made once, starting false, and is kept across recompositions.
			val focused = remember { mutableStateOf(false) }
			val localContext = context
			val windowFocusedBool = windowFocused
			val appModel = model
			val resultState = importResult
			// Keyed on window focus only, so the effect restarts each time focus flips. It runs
			// pasteFromClipboard.
			LaunchedEffect(windowFocusedBool) {
				pasteFromClipboard(windowFocused, focused, localContext, resultState)
			}
			SheetTitle(
				stringResource(R.string.new_title)
			)
			val flatTitle = stringResource(R.string.new_flat)
			val flatSummary = stringResource(R.string.new_flat_detail)
			val newInstance = onNew
			// The empty-sheet action is rebuilt only when the model or onNew change.
			val value3 = remember(appModel, newInstance) {
				val draggable = AppModelLambda5(appModel, newInstance, 13.toByte())
				draggable
			}
			Option(
				flatTitle,
				flatSummary,
				true,
				"new_empty",
				value3 as Function0<Unit>
			)
			// Pasted result that holds at least one band
			val source: Pair<ImportedEq, UiText?>? = if (resultState
					.value != null && !(resultState.value as Pair<ImportedEq, UiText?>).first.bands.isEmpty()
			) resultState.value
			else
				null
			// Pasted result that holds no bands
			val resultImported: Pair<ImportedEq, UiText?>? = if (resultState
					.value != null && (resultState.value as Pair<ImportedEq, UiText?>).first.bands.isEmpty()
			) resultState.value
			else
				null
			// The summary covers five cases. Bands without a report give a plural count, e.g. 3
			// bands gives new_paste_filters with quantity 3. Bands with a report add the report
			// text. No bands, with or without a report, give the import_nothing strings. No pasted
			// result gives new_paste_empty.
			var importTitle = stringResource(R.string.new_paste)
			val importSummary: String
			if (source != null && source.second == null) {
				val plurals = pluralStringResource(
					R.plurals.new_paste_filters,
					source.first.bands.size,
					source.first.bands.size
				)
				importSummary = plurals
			} else if (source != null) {
				val formatArgs = Array<Any>(2) { "" }
				formatArgs[0] = source.first.bands.size
				formatArgs[1] = (source.second as UiText)
					.asString()
				val plurals2 = pluralStringResource(
					R.plurals.new_paste_filters_report,
					source.first.bands.size,
					*formatArgs
				)
				importSummary = plurals2
			} else if (resultImported != null && (resultImported.second != null)) {
				val printed = stringResource(
					R.string.import_nothing_report,
					(resultImported.second as UiText).asString()
				)
				importSummary = printed
			} else if (resultImported != null) {
				val nothing = stringResource(R.string.import_nothing)
				importSummary = nothing
			} else {
				val printed = stringResource(R.string.new_paste_empty)
				importSummary = printed
			}
			// Pasting is enabled only when the result holds at least one band.
			val enableImport = source != null
			val lambdaActivity = remember(source, appModel, newInstance) {
				GapComposerLambda(
					source,
					appModel,
					newInstance,
					19.toByte()
				)
			}
			Option(
				importTitle,
				importSummary,
				enableImport,
				"new_paste",
				lambdaActivity as Function0<Unit>
			)
			// An open error takes the place of the file summary. Otherwise the summary shows
			// reading progress or the default detail.
			var fileTitle = stringResource(R.string.new_open_file)
			val message = openError.value
			var fileSummary: String?
			if (message == null) {
				fileSummary = null
			} else {
				val printed = message.asString()
				fileSummary = printed
			}
			if (fileSummary == null) {
				val detailRes = if (reading.value) {
					R.string.new_open_file_reading
				} else {
					R.string.new_open_file_detail
				}
				val printed3 = stringResource(detailRes)
				fileSummary = printed3
			}
			// The file option is disabled while a file is being read.
			val enableFile = !reading.value
			val fileLauncher1 = fileLauncher
			// Only a change of launcher rebuilds the action. openError is passed in but is not a
			// key.
			val view = remember(fileLauncher1) {
				val launchAction = AppModelLambda5(fileLauncher1, openError, 14.toByte())
				launchAction
			}
			Option(
				fileTitle,
				fileSummary,
				enableFile,
				"new_file",
				view as Function0<Unit>
			)
			val restoreTitle = stringResource(R.string.library_restore_backup)
			val restoreSummary = stringResource(R.string.new_restore_backup_detail)
			Option(
				restoreTitle,
				restoreSummary,
				true,
				"new_backup",
				onRestore
			)
			val importDeviceTitle = stringResource(R.string.new_from_dac)
			val operation = dacImport
			// Only a Ready import enables the device option.
			val enableDevice = operation is DacImport.Ready
			val deviceSummary: String
			if (operation is DacImport.Ready) {
				val ready = operation as DacImport.Ready
				val warning = ready.warning
				val printed: String?
				if (warning == null) {
					printed = null
				} else {
					val lambdaActivity2 = LocalContext.current
					printed = stringResource(
						R.string.new_from_dac_warning,
						CoreText.translate(lambdaActivity2, warning)
					)
				}
				if (printed == null) {
					val fallback = stringResource(R.string.new_from_dac_detail)
					deviceSummary = fallback
				} else {
					deviceSummary = printed
				}
			} else if (operation is DacImport.Rejected) {
				deviceSummary = DacSnapshot.refusalText(operation)
					.asString()
			} else {
				// With no import state, the summary asks for a device to be connected.
				val connectSummary3 = stringResource(R.string.new_from_dac_connect)
				deviceSummary = connectSummary3
			}
			// The device action is rebuilt when the import state, editor or onNew change.
			val value = remember(operation, editor, newInstance) {
				GapComposerLambda(
					operation,
					editor,
					newInstance,
					20.toByte()
				)
			}
			Option(
				importDeviceTitle,
				deviceSummary,
				enableDevice,
				"new_dac",
				value as Function0<Unit>
			)
		}
	}
}

/**
 * Reads the clipboard as the window gains focus, the only time Android lets an app read it: its
 * text, read as EQ (the JSON form when it starts with a brace, Filters.txt text otherwise), goes to
 * [result] with what was skipped; no text leaves nothing there.
 */
internal fun pasteFromClipboard(
	windowFocused: Boolean,
	focused: MutableState<Boolean>,
	context: Context,
	result: MutableState<Pair<ImportedEq, UiText?>?>
)
{
	if (windowFocused && !focused.value) {
		val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
		val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
		result.value = text?.takeIf { it.isNotBlank() }?.let { readEq(it) }
	}
	focused.value = windowFocused
}

/**
 * EQ text read as the model reads a file: the JSON form when it starts with a brace, Filters.txt
 * text otherwise, with what was skipped. Text that can't be read gives no bands.
 */
internal fun readEq(text: String): Pair<ImportedEq, UiText?>
{
	val eq = runCatching {
		if (text.trimStart().startsWith("{")) EqByEarJson.parse(text) else ApoText.parse(text)
	}.getOrElse { ImportedEq(emptyList(), null) }
	return Pair(eq, if (eq.notes.isEmpty()) null else coreTexts(eq.notes))
}

/**
 * The new-profile sheet: an empty profile, pasted text, a file, a backup or the DAC's EQ. A way
 * that makes a profile closes the sheet through [onDismiss]; a file that holds no bands says why in
 * its option instead.
 */
@Composable
fun NewSheet(model: AppModel, editor: DacEditor, onRestore: () -> Unit, onDismiss: () -> Unit)
{
	val context = LocalContext.current
	val scope = rememberCoroutineScope()
	val importResult = remember { mutableStateOf<Pair<ImportedEq, UiText?>?>(null) }
	val openError = remember { mutableStateOf<UiText?>(null) }
	val reading = remember { mutableStateOf(false) }
	val opened = remember { mutableStateOf<Any?>(null) }
	val onOpened: () -> Unit = {
		@Suppress("UNCHECKED_CAST")
		val read = opened.value as Pair<ImportedEq, UiText?>?
		if (read != null && read.first.bands.isNotEmpty()) {
			model.create(read.first.bands, read.first.preampDb)
			onDismiss()
		} else {
			openError.value = read?.second ?: UiText.Res(R.string.import_error_no_filters)
		}
	}
	val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
		DacClientLambda13(scope, reading, model, onOpened, context, opened, 3).invoke(uri)
	}
	val snapshot = editor.device.snapshot
	val dacImport = snapshot?.importExact()
	SheetFrame(onDismiss) {
		NewSheetOptions(
			context, model, onDismiss, fileLauncher, { onDismiss(); onRestore() }, dacImport, snapshot, editor,
			importResult, openError, reading,
		)()
	}
}
