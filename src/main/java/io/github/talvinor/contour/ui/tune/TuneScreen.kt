package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda5
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Notice
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.AppButton
import io.github.talvinor.contour.ui.ContourAppContent
import io.github.talvinor.contour.ui.ContourAppSlot
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.dac.BandTuneAction
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.kit.Scale
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.FailureText
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Locale

/** The least height the response graph is given when the page is short. */
internal val GRAPH_MIN: Dp = 180.dp

/** The shape of the tune page's blocks. */
private val BLOCK_SHAPE = RoundedCornerShape(14.dp)

/** The label of each filter type in the type row. */
private val TYPE_LABELS = mapOf(
    FilterType.PEAK to R.string.tune_type_peak,
    FilterType.LOW_SHELF to R.string.tune_type_low_shelf,
    FilterType.HIGH_SHELF to R.string.tune_type_high_shelf,
    FilterType.LOW_PASS to R.string.tune_type_low_pass,
    FilterType.HIGH_PASS to R.string.tune_type_high_pass,
    FilterType.BAND_PASS to R.string.tune_type_band_pass,
    FilterType.ALL_PASS to R.string.tune_type_all_pass,
)

/**
 * The Tune page: the open profile's header, its response graph and the controls of its bands,
 * scrolled together by [ProfileScrollContent], inset by the pager's edges. With no profile open
 * the page is empty.
 */
@Composable
fun TuneScreen(
    model: AppModel,
    controller: DeviceController,
    sender: Sender,
    editor: DacEditor,
    tuneActions: TuneActions,
    edgeStart: Dp,
    edgeEnd: Dp,
) {
    val profile = model.current ?: return
    // Edits wait while a send or an A/B run holds the DAC.
    val enabled = !sender.busy && !sender.abBusy && !sender.device.abBypassed
    Column(Modifier.fillMaxSize().padding(start = edgeStart, end = edgeEnd)) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            ProfileScrollContent(8.dp, model, profile, sender, tuneActions, true, enabled, controller, editor)(this)
        }
        // Under the page: the family's notes and the hold control.
        Column(Modifier.padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 8.dp)) {
            FamilyNotesContent(controller)()
            TuneFoot(model, profile, controller, sender, editor, tuneActions)
        }
    }
}

/** The page's first section: the profile's name, undo and redo, and clear EQ. */
@Composable
internal fun Header(model: AppModel, profile: Profile, sender: Sender, actions: TuneActions, expanded: Boolean) {
    val history = model.history[profile.id]
    val busy = sender.busy || sender.abBusy
    Column(Modifier.fillMaxWidth()) {
        Text(
            profile.name,
            Modifier.fillMaxWidth().clickable(enabled = expanded) { AppModelLambda5(actions, profile, 17).invoke() }.testTag("tune_name"),
            color = pal.text,
            style = Type.profileTitle,
            maxLines = 1,
        )
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val undo = remember(model) { UndoRedoAction(model, false) }
            val redo = remember(model) { UndoRedoAction(model, true) }
            HistoryButton(Icons.AutoMirrored.Rounded.Undo, stringResource(R.string.action_undo), "tune_undo",
                !busy && !history?.undo.isNullOrEmpty()) { undo(true) }
            HistoryButton(Icons.AutoMirrored.Rounded.Redo, stringResource(R.string.tune_redo), "tune_redo",
                !busy && !history?.redo.isNullOrEmpty()) { redo(true) }
            val clear = remember(model, profile) { TuneScreenKtExternalSyntheticLambda28(model, profile, 0) }
            ClearEqButton(AppModel.isClear(profile), busy) { clear(true) }
        }
    }
}

/** A square history step button: [vector] described by [label], tagged [caption]. */
@Composable
internal fun HistoryButton(vector: ImageVector, label: String, caption: String, enabled: Boolean, action: () -> Unit) {
    Box(
        Modifier.size(44.dp).alpha(if (enabled) 1f else 0.4f).lift(BLOCK_SHAPE, Lift.RAISED)
            .background(pal.surface2, BLOCK_SHAPE).clip(BLOCK_SHAPE)
            .clickable(enabled = enabled, onClick = action).testTag(caption),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, label, tint = pal.text)
    }
}

/** Clear EQ: sets the profile back to a flat EQ; idle when it is flat already or while busy. */
@Composable
internal fun ClearEqButton(cleared: Boolean, busy: Boolean, onClear: () -> Unit) {
    val enabled = !cleared && !busy
    Box(
        Modifier.height(44.dp).alpha(if (enabled) 1f else 0.4f).lift(BLOCK_SHAPE, Lift.RAISED)
            .background(pal.surface2, BLOCK_SHAPE).clip(BLOCK_SHAPE)
            .clickable(enabled = enabled, onClick = onClear).testTag("tune_clear").padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(stringResource(R.string.action_clear_eq), color = pal.text, style = Type.label)
    }
}

/**
 * The page's second section: the response graph as ContourAppContent draws it (laid out left to right,
 * not mirrored in right-to-left locales), with the A/B button while the sender takes A/B for the
 * profile, and the graph's notice.
 */
@Composable
internal fun sectionTwo(model: AppModel, profile: Profile, sender: Sender, enabled: Boolean) {
    Box(Modifier.fillMaxSize().clip(BLOCK_SHAPE).background(pal.surface, BLOCK_SHAPE)) {
        ContourAppContent(model, profile, sender, enabled, 1)()
    }
}

/**
 * The page's third section: the band strip, the selected band's filter type, frequency, gain and
 * Q, and the preamp. A tap on a value opens its value sheet once A/B has been left.
 */
@Composable
internal fun TuneControls(
    model: AppModel,
    profile: Profile,
    controller: DeviceController,
    sender: Sender,
    editor: DacEditor,
    actions: TuneActions,
    enabled: Boolean,
) {
    val flags = BandFlags(profile.bands.mapTo(ArrayList()) { it.enabled })
    val band = profile.bands.getOrNull(model.selectedBand)
    val openValue: (Param) -> Unit = { param -> AppModelLambda5(actions, param, 15).invoke() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BandStrip(model, flags, actions, enabled)
        if (band != null) {
            TypeRow(model, band.type, enabled)
            for (param in listOf(Param.FREQ, Param.GAIN, Param.Q)) {
                ParamRow(param, param.of(band), true, param.scaleFor(model.protocol.caps, band.type) ?: Scale.GAIN,
                    { openValue(param) }, !enabled, stringResource(param.labelRes), {})
            }
        }
        PreampBar(model, profile, profile.preampDb, enabled, false, sender, Modifier.clickable(enabled = enabled) { openValue(Param.PREAMP) })
        SlotRow(model, profile, controller, sender, editor)
    }
}

/**
 * The user slots of a DAC that has them: a tap switches the DAC to a slot and opens what it holds
 * there; a slot the scan found holding [profile] is underlined. Slots show the names the DAC gives them, where it names them; a long press renames one.
 */
@Composable
internal fun SlotRow(model: AppModel, profile: Profile, controller: DeviceController, sender: Sender, editor: DacEditor) {
    val config = controller.protocol.fiio
    if (config == null || !controller.slotPicker) return
    val slots = config.userSlots.sorted()
    val active = controller.snapshot?.nativeState?.raw?.activeSlot
    val selected = editor.selectedSlot ?: active
    val index = slots.indexOf(selected)
    val palette = pal
    val fraction = animateFloatAsState(index.coerceAtLeast(0).toFloat(), label = "slotOffset")
    val highlight = animateColorAsState(palette.accent, label = "slotHighlight")
    val accent = animateColorAsState(palette.onAccent, label = "slotAccent")
    val names = controller.snapshot?.nativeState?.names.orEmpty()
    val pendingSlot = remember { mutableStateOf<Int?>(null) }
    BoxWithConstraints(Modifier.fillMaxWidth().height(48.dp).background(palette.track, BLOCK_SHAPE)) {
        with(
            TuneSlotContent(
                slots, index, BLOCK_SHAPE, fraction, highlight, selected, config, config.userSlotNames, names,
                !config.userSlotNames, sender, controller, LocalHaptics.current, editor, pendingSlot, active, palette, profile, accent,
            ),
        ) { Content() }
    }
    // A long press on a named slot asks for its new name; the DAC's read-back name is shown after.
    val renaming = pendingSlot.value ?: return
    val scope = rememberCoroutineScope()
    RenameSlotDialog(
        names[renaming].orEmpty(),
        config.slotLabels[renaming] ?: stringResource(R.string.tune_slot_fallback_label, renaming),
        renaming,
        { pendingSlot.value = null },
        { name ->
            pendingSlot.value = null
            scope.launch {
                try {
                    controller.renameSlot(renaming, name)
                } catch (e: Exception) {
                    model.notice = Notice(FailureText.of(e))
                }
            }
        },
    )
}

/** Asks for a new [name] of the slot [label] ([slot]); confirm passes the typed name on. */
@Composable
internal fun RenameSlotDialog(name: String, label: String, slot: Int, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val text = remember(slot) { mutableStateOf(name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        // OK only for a name other than the slot's own.
        confirmButton = { ContourAppSlot(name, onDismiss, onConfirm, text).Content() },
        dismissButton = { AppButton(stringResource(R.string.action_cancel), onDismiss) },
        title = { Text(stringResource(R.string.tune_rename_title, label)) },
        text = {
            OutlinedTextField(text.value, SlotNameHandler(slot, text), Modifier.fillMaxWidth().testTag("slot_name"), label = { RenameFieldLabel(slot)() }, singleLine = true)
        },
    )
}

/**
 * The band strip of the open profile: its band numbers, "+" while another band fits the device
 * and "−" while there is a band, both idle unless [enabled].
 */
@Composable
internal fun BandStrip(model: AppModel, flags: BandFlags, tuneActions: TuneActions, enabled: Boolean) {
    val canAdd = flags.enabled.size < model.protocol.caps.bands
    BandStripHost(flags, canAdd, BLOCK_SHAPE, pal, model, tuneActions, enabled, LocalHaptics.current, enabled && flags.enabled.isNotEmpty())()
    // A tap on a band's number selects that band; a tap on the selected one opens its sheet.
    val haptics = LocalHaptics.current
    Row(Modifier.fillMaxWidth().height(32.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        flags.enabled.indices.forEach { i ->
            val selected = i == model.selectedBand
            Box(
                Modifier.weight(1f).fillMaxSize().clip(BLOCK_SHAPE)
                    .background(if (selected) pal.accent else pal.track, BLOCK_SHAPE)
                    .clickable(onClick = BandTuneAction(selected, haptics, tuneActions, i, model))
                    .testTag("band_$i"),
                contentAlignment = Alignment.Center,
            ) {
                Text("${i + 1}", color = if (selected) pal.onAccent else pal.text, style = Type.label)
            }
        }
    }
}

/** A 44 dp cell of the band strip: [icon] described by [label], tagged [tag]. */
@Composable
internal fun PmCell(icon: ImageVector, label: String, tag: String, onClick: () -> Unit, enabled: Boolean) {
    Box(
        Modifier.width(44.dp).fillMaxSize().alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, onClick = onClick).testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, tint = pal.text)
    }
}

/** The filter types the device takes, one segment each, the band's [type] highlighted. */
@Composable
internal fun TypeRow(model: AppModel, type: FilterType, enabled: Boolean) {
    val list = FilterType.entries.filter { it in model.protocol.caps.types || it == type }.map { it to TYPE_LABELS.getValue(it) }
    val offset = animateFloatAsState(list.indexOfFirst { it.first == type }.coerceAtLeast(0).toFloat(), label = "typeOffset")
    val haptics = LocalHaptics.current
    val palette = pal
    BoxWithConstraints(Modifier.fillMaxWidth().height(40.dp).background(palette.track, BLOCK_SHAPE)) {
        TypeSegmentsContent(list, type in model.protocol.caps.types, BLOCK_SHAPE, palette, offset, type, enabled, haptics, model)(this)
    }
}

/**
 * One value of the selected band: its [label] and [amount] with the unit; a tap runs [onAction]
 * unless [locked]. [checked] shows it at full strength; [scale] and [onChange] are for a drag,
 * which this row does not take.
 */
@Composable
internal fun ParamRow(
    param: Param,
    amount: Double,
    checked: Boolean,
    scale: Scale,
    onAction: () -> Unit,
    locked: Boolean,
    label: String,
    onChange: (Int) -> Unit,
) {
    StackedValue(
        label, param.number(amount, false), param.unit, pal.text,
        Modifier.fillMaxWidth().clip(BLOCK_SHAPE).background(pal.surface2, BLOCK_SHAPE)
            .clickable(enabled = !locked, onClick = onAction)
            .testTag("param_${param.name.lowercase(Locale.ROOT)}"),
        checked,
    )
}

/** A label over a value and its unit. */
@Composable
internal fun StackedValue(label: String, valueText: String, unitText: String, color: Color, modifier: Modifier, highlight: Boolean) {
    Column(modifier.alpha(if (highlight) 1f else 0.6f).padding(horizontal = 14.dp, vertical = 8.dp)) {
        Text(label.uppercase(), color = pal.textDim, style = Type.label)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(valueText, color = color, style = Type.value)
            if (unitText.isNotEmpty()) Text(" $unitText", color = pal.textDim, style = Type.label)
        }
    }
}

/**
 * The preamp: the profile's own ([customValue]) or, when it has none, the automatic one the
 * device's shelf form gives, which follows the EQ's peak. Under the value, a bar over the device's
 * preamp range; a drag along it sets the preamp by hand (PreampGestureHandler).
 */
@Composable
internal fun PreampBar(model: AppModel, profile: Profile?, customValue: Double?, enabled: Boolean, wide: Boolean, sender: Sender, modifier: Modifier) {
    val shown = profile?.let { runCatching { model.shownPreamp(it) }.getOrNull() }
    val value = shown?.takeIf { it.isFinite() }
    val haptics = LocalHaptics.current
    val prof = remember { mutableStateOf(profile) }
    prof.value = profile
    val sign = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f
    Column(modifier.fillMaxWidth().clip(BLOCK_SHAPE).background(if (wide) pal.surface else pal.surface2, BLOCK_SHAPE).testTag("tune_preamp")) {
        StackedValue(
            stringResource(R.string.param_preamp) + if (customValue == null) " · " + stringResource(R.string.tune_preamp_auto) else "",
            value?.let { Param.PREAMP.number(it, false) } ?: stringResource(R.string.tune_preamp_invalid_eq),
            Param.PREAMP.unit, pal.text, Modifier, enabled,
        )
        val min = model.protocol.preampMin
        val max = model.protocol.preampMax
        val fraction = value?.let { ((it - min) / (max - min)).toFloat().coerceIn(0f, 1f) } ?: 0f
        BoxWithConstraints(
            Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 10.dp).height(24.dp)
                .background(pal.track, PREAMP_SHAPE).testTag("tune_preamp_bar")
                .then(if (enabled) Modifier.pointerInput(model, sign, PreampGestureHandler(haptics, prof, model, sign)) else Modifier),
        ) {
            PreampBarFill(enabled, value, fraction, wide, PREAMP_SHAPE, pal)
        }
    }
}

private val PREAMP_SHAPE = RoundedCornerShape(12.dp)
