/*
 * Composes a sheet for starting a new preset: a title, then five Option rows for starting flat,
 * pasting an imported EQ, opening a file, restoring a backup and importing from the DAC. It runs
 * as a Function2 over the composer and a changed mask, and reads its inputs from constructor
 * fields and from three MutableState holders shared with the caller. Each row's click action is
 * cached in the composer's remembered slots and rebuilt only when the instances it captures
 * change, so those slots must be read in the same order on every pass. A LaunchedEffect keyed on
 * window focus starts before any row is drawn.
 */
package io.github.talvinor.contour.ui.sheets

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.`DraggableNode$drag$2`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.`GapComposer$$ExternalSyntheticLambda0`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LazyWindowInfo
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.core.os.pluralStringResource
import androidx.core.os.stringResource

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda5
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.usb.DacSnapshot

import kotlin.Pair
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.math.`MathKt$$ExternalSyntheticBUOutline0`

import kotlinx.coroutines.CoroutineScope

/**
 * importResult, openError and reading are read on every pass; importResult and openError are also
 * handed to cached actions built below.
 */
internal class NewSheetOptions(
	private val context: Context,
	private val model: AppModel,
	private val onNew: Function0<Unit>,
	private val fileLauncher: ManagedActivityResultLauncher<*, *>,
	private val onRestore: Function0<Unit>,
	private val dacImport: DacImport?,
	private val snapshot: DacSnapshot,
	private val editor: DacEditor,
	private val importResult: MutableState<Pair<ImportedEq, UiText?>?>,
	private val openError: MutableState<UiText?>,
	private val reading: MutableState<Boolean>
) : Function2<GapComposer, Int, Unit>
{
	/**
	 * Compose calls this with the composer and its changed bitmask, and everything below runs
	 * inside that composer's current group.
	 */
	override fun invoke(composerArg: GapComposer, changedArg: Int): Unit
	{
		val changedArgX = changedArg
		val composer = composerArg as GapComposer
		// The composer decides from the low bits of changedArg whether to run the body; when it
		// declines, the else branch skips to the group end and the previous output stays.
		if (composer.shouldExecute(changedArgX and 1, (changedArgX and 3) != 2))
		{
			// Window focus both keys the LaunchedEffect below and is captured in its body, so a
			// change in focus restarts the effect.
			val windowFocused: Boolean = (composer.consume(LocalWindowInfo) as LazyWindowInfo).isWindowFocused
			var value: Any? = composer
				.rememberedValue()
			val changedBool = Composer.Empty
			// On first composition this slot holds the Empty marker, so a false MutableState is
			// stored; later passes get the same state object back.
			if (value == changedBool) {
				value = mutableStateOf(java.lang.Boolean.FALSE)
				composer
					.updateRememberedValue((value as MutableState<Boolean?>?)!!)
			}
			val focused = value as MutableState<Boolean>
			val localContext = context
			val windowFocusedBool = windowFocused
			val changedFocused = composer
				.changed(windowFocused)
			val changedContext = changedFocused or composer
				.changedInstance(localContext)
			val appModel = model
			val changedModel = changedContext or composer
				.changedInstance(appModel)
			var value2: Any? = composer
				.rememberedValue()
			val resultState = importResult
			// The effect body is rebuilt when focus, context or model changes, or on first
			// composition; otherwise the remembered instance is reused.
			if (changedModel || value2 == changedBool) {
				val focus = `DraggableNode$drag$2`(
					windowFocused,
					focused,
					localContext,
					appModel,
					resultState,
					null,
					10.toByte()
				)
				composer
					.updateRememberedValue(focus)
				value2 = focus
			}
			// The effect restarts whenever windowFocusedBool changes, and it receives the focus
			// flag, the focused state, the context, the model and importResult.
			Updater.LaunchedEffect(
				composer, windowFocusedBool, value2 as Function2<CoroutineScope?, Continuation<Unit>?, Any?>?
			)
			SheetTitle(
				stringResource(R.string.new_title, composer), composer, 0
			)
			val flatTitle = stringResource(R.string.new_flat, composer)
			val flatSummary = stringResource(R.string.new_flat_detail, composer)
			val changedStartModel = composer.changedInstance(appModel)
			val newInstance = onNew
			val changedNew = changedStartModel or composer.changed(newInstance)
			var value3: Any? = composer.rememberedValue()
			// Rebuilt only when the model or the onNew instance changes, so the flat option keeps
			// a stable click action between passes.
			if (changedNew || value3 == changedBool) {
				val draggable = AppModelLambda5(appModel, newInstance, 13.toByte())
				composer.updateRememberedValue(draggable)
				value3 = draggable
			}
			Option(
				flatTitle,
				flatSummary,
				true,
				"new_empty",
				value3 as Function0<Unit>,
				composer,
				3456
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
			var importTitle = stringResource(R.string.new_paste, composer)
			val importSummary: String
			// The summary is picked from five cases in order: bands with no report, bands with a
			// report, no bands with a report, no bands without one, and nothing pasted. For
			// example, a result with 3 bands and a null second value picks the plural form for 3
			// and passes 3 as its argument.
			if (source != null && source.second == null) {
				composer
					.startReplaceGroup(591365140)
				val plurals = pluralStringResource(
					R.plurals.new_paste_filters,
					source.first.bands.size,
					arrayOf<Any?>(source.first.bands.size),
					composer
				)
				composer.end(false)
				importSummary = plurals
			} else if (source != null) {
				val formatArgs = arrayOfNulls<Any?>(2)
				composer.startReplaceGroup(591368978)
				formatArgs[0] = source.first.bands.size
				formatArgs[1] = (source.second as UiText)
					.asString(composer)
				val plurals2 = pluralStringResource(
					R.plurals.new_paste_filters_report,
					source.first.bands.size,
					formatArgs,
					composer
				)
				composer
					.end(false)
				importSummary = plurals2
			} else if (resultImported != null && (resultImported.second != null)) {
				composer
					.startReplaceGroup(591374150)
				val printed = stringResource(
					R.string.import_nothing_report,
					arrayOf<Any?>((resultImported.second as UiText).asString(composer)),
					composer
				)
				composer
					.end(false)
				importSummary = printed
			} else if (resultImported != null) {
				composer
					.startReplaceGroup(591377666)
				val nothing = stringResource(R.string.import_nothing, composer)
				composer.end(false)
				importSummary = nothing
			} else {
				composer.startReplaceGroup(591379715)
				val printed = stringResource(R.string.new_paste_empty, composer)
				composer.end(false)
				importSummary = printed
			}
			// The paste option is clickable only when the result holds at least one band; an empty
			// or absent result still shows its summary.
			val enableImport = source != null
			val enabledImportLambda = composer
				.changedInstance(source)
			val changedFirstLambda = enabledImportLambda or composer
				.changedInstance(appModel)
			val changedStartLambda = changedFirstLambda or composer
				.changed(newInstance)
			var lambdaActivity: Any? = composer
				.rememberedValue()
			// The cached action captures source, model and onNew, and is rebuilt when any of them
			// changes.
			if (changedStartLambda || lambdaActivity == changedBool) {
				lambdaActivity = `GapComposer$$ExternalSyntheticLambda0`(
					source,
					appModel,
					newInstance,
					19.toByte()
				)
				composer.updateRememberedValue(lambdaActivity)
			}
			Option(
				importTitle,
				importSummary,
				enableImport,
				"new_paste",
				lambdaActivity as Function0<Unit>,
				composer,
				3072
			)
			var fileTitle = stringResource(R.string.new_open_file, composer)
			val message = openError.value
			var fileSummary: String?
			if (message == null) {
				composer.startReplaceGroup(1153231388)
				composer.end(false)
				fileSummary = null
			} else {
				composer.startReplaceGroup(591390341)
				val printed = message.asString(composer)
				composer.end(false)
				fileSummary = printed
			}
			// Without an error, the summary follows reading: the reading text while a file is
			// being read, the detail text otherwise. The group opened in either branch closes
			// after the string lookup.
			if (fileSummary == null) {
				val detailRes = if (reading.value) {
					composer.startReplaceGroup(591391241)
					R.string.new_open_file_reading
				} else {
					composer.startReplaceGroup(591392904)
					R.string.new_open_file_detail
				}
				val printed3 = stringResource(detailRes, composer)
				composer.end(false)
				fileSummary = printed3
			}
			// The file option is disabled while a read is in progress.
			val enableFile = !reading.value
			val fileLauncher1 = fileLauncher
			val changedStartLauncher = composer
				.changedInstance(fileLauncher1)
			var view: Any? = composer.rememberedValue()
			// The action is rebuilt only when the launcher instance changes, and openError is
			// captured alongside the launcher.
			if (changedStartLauncher || view == changedBool) {
				val launchAction = AppModelLambda5(fileLauncher1, openError, 14.toByte())
				composer.updateRememberedValue(launchAction)
				view = launchAction
			}
			Option(
				fileTitle,
				fileSummary,
				enableFile,
				"new_file",
				view as Function0<Unit>,
				composer,
				3072
			)
			val restoreTitle = stringResource(R.string.library_restore_backup, composer)
			val restoreSummary = stringResource(R.string.new_restore_backup_detail, composer)
			// Restore is always enabled and passes onRestore straight through, with no remembered
			// wrapper.
			Option(
				restoreTitle,
				restoreSummary,
				true,
				"new_backup",
				onRestore,
				composer,
				3456
			)
			val importDeviceTitle = stringResource(R.string.new_from_dac, composer)
			val operation = dacImport
			// The device option is clickable only in the Ready state; Rejected and null still show
			// a summary.
			val enableDevice = operation is DacImport.Ready
			val deviceSummary: String
			// In the Ready state, a warning is translated through CoreText with the current
			// LocalContext and placed in the warning string; with no warning, the plain detail
			// string is used. The inner groups are closed before the outer Ready group is closed
			// last.
			if (operation is DacImport.Ready) {
				composer.startReplaceGroup(1153951519)
				val ready = operation as DacImport.Ready
				val warning = ready.warning
				val printed: String?
				if (warning == null) {
					composer.startReplaceGroup(1153967669)
					printed = null
				} else {
					composer.startReplaceGroup(1153967670)
					val lambdaActivity2 = composer.consume(LocalContext) as Context
					printed = stringResource(
						R.string.new_from_dac_warning,
						arrayOf<Any?>(
							CoreText.translate(lambdaActivity2, warning)
						),
						composer
					)
				}
				composer.end(false)
				if (printed == null) {
					composer
						.startReplaceGroup(591417415)
					val fallback = stringResource(R.string.new_from_dac_detail, composer)
					deviceSummary = fallback
				} else {
					composer.startReplaceGroup(591413571)
					deviceSummary = printed
				}
				composer.end(false)
				composer.end(false)
			} else if (operation is DacImport.Rejected) {
				composer.startReplaceGroup(591421221)
				// The Rejected summary comes from DacSnapshot.refusalText for that state.
				deviceSummary = DacSnapshot.refusalText(operation)
					.asString(composer)
				composer
					.end(false)
			} else if (operation != null) {
				composer.startReplaceGroup(591411974)
				composer.end(false)
				`MathKt$$ExternalSyntheticBUOutline0`.m()
				return
			} else {
				// A null dacImport shows the connect prompt.
				composer
					.startReplaceGroup(591422376)
				val connectSummary3 = stringResource(R.string.new_from_dac_connect, composer)
				composer.end(false)
				deviceSummary = connectSummary3
			}
			val lambdaStartDevice = composer.changedInstance(operation)
			val changedFirstDevice = lambdaStartDevice or composer
				.changedInstance(editor)
			val changedStartDevice: Boolean = changedFirstDevice or composer
				.changed(newInstance)
			value = composer
				.rememberedValue()
			// The cached action captures the operation, editor and onNew, so each new DacImport
			// instance rebuilds it.
			if (changedStartDevice || value == changedBool) {
				val launchAction = `GapComposer$$ExternalSyntheticLambda0`(
					operation,
					editor,
					newInstance,
					20.toByte()
				)
				composer.updateRememberedValue(launchAction)
				value = launchAction
			}
			Option(
				importDeviceTitle,
				deviceSummary,
				enableDevice,
				"new_dac",
				value as Function0<Unit>,
				composer,
				3072
			)
		}
		else
		{
			// Skipping keeps the previous output and leaves the remembered slots untouched.
			composer.skipToGroupEnd()
		}
	}
}
