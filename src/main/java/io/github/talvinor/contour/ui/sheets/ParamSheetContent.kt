/*
 * Builds the value-editing sheet for one band parameter or the preamp. ParamSheet records, once
 * per param, what the sheet opened on: the profile id, the band index and id, and the formatted
 * text. It also creates the input, error and error-visibility states and gives them to a
 * ParamApplyAction that Done runs. ParamSheetContent draws the title, a range hint, the field
 * through ParamSheetBody, and the sign and Done buttons, and works out a snapped preamp preview.
 * PreampModeRow switches the preamp between automatic and manual, and the shared autoUnavailable
 * flag swaps the whole sheet for a notice when the automatic preamp cannot be worked out.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.preampModeCallback
import io.github.talvinor.contour.model.withPreampMode
import io.github.talvinor.contour.ui.ActionContent
import io.github.talvinor.contour.ui.AppButton
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.resolveArgs
import io.github.talvinor.contour.ui.tune.Param
import java.util.Locale

/**
 * The editing-sheet body: title, range line, the number field and the sign/Done buttons.
 */
@Composable
internal fun ParamSheetContent(
  param: Param,
  bandIndex: Int,
  model: AppModel,
  previewEnabled: Boolean,
  suppressPreview: MutableState<Boolean>,
  input: MutableState<TextFieldValue>,
  onDone: () -> Unit,
  focusRequester: FocusRequester,
  previewValue: MutableState<UiText?>,
) {
  val title =
    if (param == Param.PREAMP) {
      stringResource(R.string.param_preamp)
    } else {
      // The label is resolved with no arguments, and the band number in the title counts from 1,
      // so bandIndex 0 is shown as band 1.
      val context = LocalContext.current
      val labelArgs = context.resolveArgs(emptyList())
      val label = context.getString(param.labelRes, *labelArgs)
      stringResource(R.string.value_title_band, bandIndex + 1, label)
    }
  SheetTitle(title)
  val caps = model.protocol.caps
  val current = model.current
  // Only shelf filters get their own gain and Q limits.
  val shelfType = current?.bands?.getOrNull(bandIndex)?.type?.takeIf { Proven.isShelf(it) }
  val range =
    when (param) {
      Param.FREQ ->
        stringResource(R.string.value_range_freq)

      Param.GAIN -> {
        // A shelf band gets its type's own gain range, while every other band uses the global
        // caps.gainMinDb to caps.gainMaxDb.
        val gainRange =
          if (shelfType != null) caps.gainRange(shelfType) else caps.gainMinDb..caps.gainMaxDb
        stringResource(
          R.string.value_range_gain,
          String.format(Locale.ROOT, "%.1f", gainRange.start),
          String.format(Locale.ROOT, "%.1f", gainRange.endInclusive),
        )
      }

      Param.Q ->
        if (shelfType != null && caps.shelfLimits != null) {
          val qRange = caps.qRange(shelfType)
          stringResource(
            R.string.value_range_q_shelf,
            String.format(Locale.ROOT, "%.2f", qRange.start),
            String.format(Locale.ROOT, "%.2f", qRange.endInclusive),
          )
        } else {
          stringResource(R.string.value_range_q)
        }

      Param.PREAMP ->
        if (model.protocol.preampRules != null) {
          val minText = String.format(Locale.ROOT, "%.0f", model.protocol.preampMin)
          val maxText = String.format(Locale.ROOT, "%.0f", model.protocol.preampMax)
          val displayPlus = (if (model.protocol.preampMax > 0.0) "+" else "") + maxText
          stringResource(R.string.value_range_preamp_whole, minText, displayPlus)
        } else {
          val minText = String.format(Locale.ROOT, "%.1f", model.protocol.preampMin)
          val maxText = String.format(Locale.ROOT, "%.1f", model.protocol.preampMax)
          // Only a step of exactly 1.0 reads "1"; any other step is displayed as "0.1".
          val displayStep = if (model.protocol.preampStep == 1.0) "1" else "0.1"
          stringResource(R.string.value_range_preamp_step, minText, maxText, displayStep)
        }
    }
  // Preamp only grid-snaps its live preview when the parsed value actually changed it.
  val previewPreamp: Double? =
    if (previewEnabled && !suppressPreview.value) {
      val typed =
        input.value.annotatedString.text
          .trim()
          .replace(',', '.')
          .toDoubleOrNull()
          ?.takeIf { it.isFinite() }
      if (typed != null) {
        // A preview appears only when flooring to preampStep changes the typed value and the
        // unfloored value is accepted for the current bands. A value already on the grid, or a
        // rejected one, shows no preview.
        val floored = Preamp.floorTo(typed, model.protocol.preampStep)
        val bands = model.current?.bands
        if (bands != null && floored != typed && model.preampAccepted(bands, typed)) {
          floored
        } else {
          null
        }
      } else {
        null
      }
    } else {
      null
    }
  // Forcing left-to-right keeps the number field and its minus sign in reading order under
  // right-to-left locales.
  CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    ParamSheetBody(
      previewPreamp,
      onDone,
      focusRequester,
      input,
      suppressPreview,
      param,
      previewValue,
      range,
    )
  }
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    if (param == Param.GAIN || param == Param.PREAMP) {
      // This is remembered without keys because the lambda reads input.value when clicked, not
      // when created.
      val onToggleSign =
        remember<() -> Unit> {
          {
            val text = input.value.annotatedString.text
            // A leading minus is removed, so "-2.5" becomes "2.5". Otherwise a leading plus is
            // replaced, so "+3" becomes "-3", and "4" becomes "-4".
            val toggled = if (text.startsWith("-")) text.removePrefix("-") else "-" + text.removePrefix("+")
            // The cursor is put back at the end so that typing continues after the toggled text.
            input.value = TextFieldValue(toggled, TextRange(toggled.length))
          }
        }
      AppButton(
        stringResource(R.string.value_sign),
        onToggleSign,
        Modifier.weight(1f).testTag("value_sign"),
      )
    }
    // Keyed on onDone so that a new apply action replaces the captured one.
    val onDoneClick = remember<() -> Unit>(onDone) { { onDone() } }
    AppButton(
      stringResource(R.string.action_done),
      onDoneClick,
      Modifier.weight(1f).testTag("value_done"),
      primary = true,
    )
  }
}

/**
 * The value sheet of [param]: the selected band's value, or the preamp, typed in. Done applies it
 * through [ParamApplyAction], which keeps the sheet open on a refusal.
 */
@Composable
fun ParamSheet(model: AppModel, param: Param, onDismiss: () -> Unit) {
  // The selected band is read on every composition, but the opening snapshot below is only taken
  // again when param changes.
  val bandIndex = model.selectedBand
  // What the sheet opened on: the profile, the band (index and id; none for the preamp) and the
  // text, so that an edit of something else closes it instead of writing.
  val opening = remember(param) {
    val current = model.current
    val band = current?.bands?.getOrNull(bandIndex)
    // shownPreamp is guarded, so a failure leaves the value null and the field starts empty.
    val value = if (param == Param.PREAMP) current?.let { runCatching { model.shownPreamp(it) }.getOrNull() } else band?.let { param.of(it) }
    // Q gets two decimals, frequency none and the rest one, so a Q of 1.0 reads "1.00".
    // Locale.ROOT always writes a dot, matching the parsers, which turn commas into dots.
    val text = value?.let { String.format(Locale.ROOT, if (param == Param.Q) "%.2f" else if (param == Param.FREQ) "%.0f" else "%.1f", it) }
    // The preamp carries no band pair, so ParamApplyAction checks only the profile id for it.
    Triple<Any?, Pair<Int, Any?>?, String?>(current?.id, if (param == Param.PREAMP) null else band?.let { bandIndex to it.id }, text)
  }
  val input = remember(param) { mutableStateOf(TextFieldValue(opening.third ?: "", TextRange((opening.third ?: "").length))) }
  val showError = remember(param) { mutableStateOf(false) }
  val errorMessage = remember(param) { mutableStateOf<UiText?>(null) }
  val focusRequester = remember { FocusRequester() }
  // Built once per param, so it keeps the opening snapshot and the model and onDismiss that were
  // current then.
  val onDone = remember(param) { ParamApplyAction(model, opening, onDismiss, param, input, errorMessage, showError) }
  // An automatic preamp that can't be worked out for the EQ leaves the preamp sheet only its notice.
  val autoUnavailable = remember(param) {
    // This is true only on the preamp sheet, when the profile is in auto mode (preampDb is null)
    // and shownPreamp throws.
    mutableStateOf(param == Param.PREAMP && model.current?.let { it.preampDb == null && runCatching { model.shownPreamp(it) }.isFailure } == true)
  }
  SheetFrame(onDismiss) {
    if (autoUnavailable.value) {
      // ActionContent returns a composable that is invoked here at once, and the field, buttons
      // and mode row are skipped.
      ActionContent(onDismiss, 2)()
      return@SheetFrame
    }
    // showError is passed as suppressPreview and errorMessage as previewValue, so a shown refusal
    // hides the snapped preview and takes its place.
    ParamSheetContent(param, bandIndex, model, param == Param.PREAMP, showError, input, onDone, focusRequester, errorMessage)
    if (param == Param.PREAMP) PreampModeRow(model, autoUnavailable, onDismiss)
  }
  // requestFocus is guarded because it throws when the requester is not attached. It is skipped
  // when only the notice is shown.
  LaunchedEffect(param) { if (!autoUnavailable.value) runCatching { focusRequester.requestFocus() } }
}

/**
 * The preamp's mode: Auto, or a manual value pinned where the device's own preamp would land
 * (withPreampMode). A choice closes the sheet; Auto for an EQ whose automatic preamp can't be
 * worked out shows the notice instead.
 */
@Composable
private fun PreampModeRow(model: AppModel, autoUnavailable: MutableState<Boolean>, onDismiss: () -> Unit) {
  // With no current profile the mode row is not drawn at all.
  val profile = model.current ?: return
  val auto = profile.preampDb == null
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text(stringResource(R.string.tune_preamp_auto), Modifier.weight(1f), color = pal.text, style = Type.rowName)
    Switch(
      checked = auto,
      onCheckedChange = { on ->
        if (on && model.withPreampMode(profile, auto = true) == profile) {
          autoUnavailable.value = true
        } else {
          // Every other change, including switching to manual, goes through the model's mode
          // callback and then closes the sheet.
          model.preampModeCallback(on)(on)
          onDismiss()
        }
      },
      modifier = Modifier.testTag("preamp_auto"),
    )
  }
}
