/*
 * Builds the DAC settings page over a DeviceController. DacScreen reads the controller's link,
 * protocol settings and readings, and picks a slider, an inline list or an option well for each
 * setting. Chosen values go through send: it marks the value pending in a snapshot map and queues
 * it on the controller, then clears the value once it is read back, or reverts it if the write is
 * dropped. The pending map, its ticket cache and the ticket counter are remembered per controller
 * and shared by every row, so only the newest write for an id decides what is shown. ResetPanel
 * draws controller.resetUi from confirmation to result or failure, and launches an optional
 * restore in the page's coroutine scope.
 */
package io.github.talvinor.contour.ui.dac

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.GapComposerLambda
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.SettingKind
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.VolumeTrim
import io.github.talvinor.contour.ui.ContourAppFeedback
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.DeviceSyncActions
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.sink
import io.github.talvinor.contour.usb.DacClientAction
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.ResetRestore
import io.github.talvinor.contour.usb.ResetUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.HashMap

/**
 * The DAC page: the connected DAC's own settings, each with the value it reads, changed by a
 * choice or a slider and written through [controller]; with no DAC it says so.
 */
@Composable
internal fun DacScreen(controller: DeviceController, edgeStart: Dp, edgeEnd: Dp, feedback: ContourAppFeedback) {
    // The context is captured for the translation and formatting callbacks built below, which run
    // outside composition.
    val context = LocalContext.current
    val palette = pal
    // The restore outlives the DAC's leaving the bus for a moment, so its scope is the page's.
    val scope = rememberCoroutineScope()
    // With no DAC the page returns before any write state is remembered, so that state exists only
    // while a DAC is linked.
    if (controller.link == Link.NO_DAC) {
        Column(
            Modifier.fillMaxSize().padding(start = edgeStart, end = edgeEnd),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.dac_none), color = palette.textDim, style = Type.label)
            // A reset waiting for the DAC to come back still shows how it stands.
            ResetPanel(controller, scope)
        }
        return
    }
    // Values on their way to the DAC, by setting id, and per id the write's number and the value
    // shown before it.
    val writeStates = remember(controller) { mutableStateMapOf<Any?, Any?>() }
    // A plain map rather than snapshot state: it holds each id's latest ticket and the value shown
    // before that write. send and its callbacks read it, but nothing draws from it.
    val writeCache = remember(controller) { HashMap<Any?, Any?>() }
    val pending = remember(controller) { mutableStateMapOf<String, Int?>() }
    // A one-element array, so send can bump the shared counter in place. Tickets start at 1 for
    // each controller.
    val ids = remember(controller) { IntArray(1) }
    // The id of the setting whose inline list is open, or null. Only one list is open at a time,
    // and tapping the same setting's well again closes it.
    val editing = remember(controller) { mutableStateOf<String?>(null) }
    // The settings are read when the page shows a connected DAC.
    val sync = remember(controller) { DeviceSyncActions(controller) }
    // Keyed on the link, so the settings are read on first showing and again whenever the link
    // changes.
    LaunchedEffect(controller.link) { sync.readSettingsIfOnDacPage(true) }
    // Core strings reported by callbacks are wrapped as UiText.Core before they reach feedback.
    val onMessage: (String) -> Unit = { feedback(UiText.Core(it)) }
    val translate: (String) -> String = { CoreText.translate(context, it) }
    // Readings indexed by id: an id missing from the list shows as NONE, and one present with a
    // null value shows as NO_REPLY.
    val readings = controller.settings.associateBy { it.id }
    var section: String? = null
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = edgeStart, end = edgeEnd).testTag("dac_settings"),
    ) {
        // The firmware a FiiO gives with its settings.
        controller.info["fw"]?.let {
            // Shown only when the controller's info holds an fw entry; the whole line goes through
            // translate.
            Text(translate("FW $it"), Modifier.padding(start = 24.dp, top = 16.dp).testTag("dac_firmware"), color = palette.textDim, style = Type.small)
        }
        // A DAC that takes a volume trim shows it as its MAX VOLUME row, after its own settings.
        val rows = controller.protocol.settings + listOf(VolumeTrim.ROW).filter { controller.protocol.takesVolumeTrim }
        // The filter keeps VolumeTrim.ROW only when the protocol takes a volume trim, so it is the
        // last row or absent. index is a position in rows and is what onEdit receives.
        rows.forEachIndexed { index, setting ->
            if (setting.section != null && setting.section != section) {
                Text(
                    translate(setting.section), Modifier.padding(start = 24.dp, top = 16.dp),
                    color = palette.textMute, style = Type.small,
                )
            }
            // Set after every row, including rows without a section. With sections A, A, null, A,
            // the heading A is drawn before the first and the fourth rows.
            section = setting.section
            val reading = readings[setting.id]
            // Values put in by send are Int, hence the cast.
            val writing = writeStates[setting.id] as Int?
            val shown = when {
                // A write in flight wins over any reading, so the row shows as pending even while
                // an older reading is still listed.
                writing != null -> Shown.PENDING
                reading == null -> Shown.NONE
                reading.value == null -> Shown.NO_REPLY
                else -> Shown.VALUE
            }
            // The pending value comes first: with a reading of 2 and a write of 3 in flight, the
            // row shows 3.
            val selected = writing ?: reading?.value
            // A row can be written only when its setting allows writes and the link is CONNECTED;
            // any other link state leaves it locked.
            val enabled = setting.writeEnabled && controller.link == Link.CONNECTED
            // Built with the pieces send takes: the state map, the ticket cache and counter, the
            // link key for the controller's DAC slot (0 when there is none), the context and the
            // translators.
            val onSelect = DacScreenKtExternalSyntheticLambda3(
                false, pending, setting, controller, selected, onMessage, translate,
                writeStates, writeCache, controller.linkKey(controller.dacSlot ?: 0), ids, context,
            )
            // A volume's top follows the step count the DAC reads.
            val max = setting.maxRule?.maxima?.getOrNull(readings["volume-steps"]?.value ?: 0) ?: setting.max
            // max picks from the setting's maxRule maxima by the volume-steps reading (index 0
            // while unread). It falls back to setting.max when there is no rule or the index is
            // out of range. For example, maxima [60, 100] with a reading of 1 gives 100. Preview
            // and reset are no-ops on this page.
            SettingRow(
                setting, selected, shown, editing.value == setting.id, enabled, index, onSelect,
                onPreview = {}, onLocked = DacSettingLabelAction({ onMessage(it as String) }, { translate(it as String) }, setting),
                onEdit = { editing.value = if (editing.value == setting.id) null else setting.id },
                onReset = {}, onDismiss = { editing.value = null }, modifier = Modifier,
                max = max,
            )
        }
        // resetEnabled is three-way: null hides the row, false marks it as default (taps take the
        // reject path), and true lets a tap through.
        val resetEnabled = controller.resetEnabled
        // isDirty holds for every resetUi state other than Idle, so the row stays locked through
        // the result and restore screens too.
        ResetRow(
            isDirty = controller.resetUi != ResetUi.Idle, isDefault = resetEnabled == false,
            showReset = resetEnabled != null, modifier = Modifier,
            onReset = { GapComposerLambda(controller, feedback, controller.protocol.caps.name, 16).invoke() },
        )
        // The panel sits under the row, so the prompt and progress appear next to the reset
        // control.
        ResetPanel(controller, scope)
    }
}

/**
 * The factory reset's row, where the family has one: locked while a reset is under way; where the
 * reset is not verified for this DAC, a tap is refused and [onReset] says so.
 */
@Composable
internal fun ResetRow(isDirty: Boolean, isDefault: Boolean, showReset: Boolean, onReset: () -> Unit, modifier: Modifier) {
    // Nothing is composed when the family has no reset.
    if (!showReset) return
    val haptics = LocalHaptics.current
    val palette = pal
    val shape = RoundedCornerShape(16.dp)
    // A tap goes through only when no reset is under way and the reset is not marked default;
    // otherwise the label is dimmed.
    val enabled = !isDirty && !isDefault
    // Fully qualified to reach the ui package's SettingRow, since this file declares its own
    // SettingRow with another signature.
    io.github.talvinor.contour.ui.SettingRow(stringResource(R.string.dac_reset), 200.dp, modifier.testTag("dac_reset")) {
        // The box stays clickable even when not enabled. DacTapOrRejectAction receives both
        // !isDefault and enabled along with onReset.
        Box(
            Modifier.fillMaxSize().clip(shape).background(palette.track, RectangleShape).sink(shape)
                .clickable(onClick = DacTapOrRejectAction(!isDefault, haptics, onReset, enabled))
                .testTag("dac_reset_button"),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.dac_reset_go), color = if (enabled) palette.text else palette.textMute, style = Type.segment)
        }
    }
}

/** How the factory reset stands: the confirmation, its steps, its result and the restore. */
@Composable
internal fun ResetPanel(controller: DeviceController, scope: CoroutineScope) {
    val context = LocalContext.current
    val palette = pal
    // resetUi is read once here, and the whole panel below draws from that value.
    val ui = controller.resetUi
    // Local helpers give every line and button of the panel the same padding, colour and style.
    @Composable fun line(text: String) = Text(text, Modifier.padding(vertical = 4.dp), color = palette.text, style = Type.label)
    @Composable fun button(text: Int, tag: String, onClick: () -> Unit) = TextButton(onClick, Modifier.testTag(tag)) {
        Text(stringResource(text), color = palette.accent, style = Type.segment)
    }
    // Closing goes to the controller's dismissFactoryReset in every state that offers it.
    val close = { controller.dismissFactoryReset() }
    // Builds ResetRestore with the backup cast to each family, so one of the two casts is null,
    // and a missing file becomes an empty name. resetUi turns to Restoring before the launch so
    // the panel switches at once. A FiiO backup runs the FiiO path and any other runs the WalkPlay
    // path. The trailing Unit makes the lambda return Unit rather than the Job.
    val restore = { file: String? ->
        val backup = controller.resetBackup
        val restore = ResetRestore(
            controller, controller.fiioResetFlow, controller.walkPlayResetFlow,
            backup as? FiioResetBackup, backup as? WalkPlayResetBackup, file ?: "",
        )
        controller.resetUi = ResetUi.Restoring
        scope.launch { if (backup is FiioResetBackup) restore.runFiioReset() else restore.runWalkPlayReset() }
        Unit
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).testTag("dac_reset_panel")) {
        when (ui) {
            // Idle draws nothing and leaves the column empty.
            ResetUi.Idle -> Unit
            // Go starts the controller's factoryReset; cancel dismisses it.
            ResetUi.Confirm -> {
                line(stringResource(R.string.dac_reset_confirm))
                Row {
                    button(R.string.dac_reset_go, "dac_reset_go") { controller.factoryReset() }
                    button(R.string.dac_reset_cancel, "dac_reset_cancel", close)
                }
            }
            is ResetUi.Running -> line(
                if (ui.step == ResetUi.Step.REPLUG) stringResource(R.string.dac_reset_replug)
                else stringResource(R.string.dac_reset_running, ui.step.name),
            )
            is ResetUi.Result -> {
                // Each change line is translated, then the optional note, then the backup file's
                // name, which restore is given.
                ui.changes.forEach { line(CoreText.translateResetLine(context, it)) }
                ui.sentNote?.let { line(CoreText.translate(context, it)) }
                line(stringResource(R.string.dac_reset_done, ui.backupFile))
                Row {
                    button(R.string.dac_reset_restore, "dac_reset_restore") { restore(ui.backupFile) }
                    button(R.string.dac_reset_close, "dac_reset_close", close)
                }
            }
            // A single line stays until the restore coroutine moves resetUi on.
            ResetUi.Restoring -> line(stringResource(R.string.dac_reset_restoring))
            is ResetUi.Restored -> {
                // The restore's lines come first, then whether it succeeded, then only a close
                // button.
                ui.lines.forEach { line(CoreText.translateResetLine(context, it)) }
                line(stringResource(if (ui.ok) R.string.dac_reset_restored else R.string.dac_reset_not_restored))
                button(R.string.dac_reset_close, "dac_reset_close", close)
            }
            is ResetUi.Failed -> {
                // The failure reason is a UiText resolved against the context.
                line(ui.reason.resolve(context))
                Row {
                    // Restore is offered only when the failure allows it and the controller still
                    // holds a backup; otherwise only close shows.
                    if (ui.canRestore && controller.resetBackup != null) {
                        button(R.string.dac_reset_restore, "dac_reset_restore") { restore(ui.backupFile) }
                    }
                    button(R.string.dac_reset_close, "dac_reset_close", close)
                }
            }
        }
    }
}

/**
 * Writes [value] to [setting] through the controller's queue: the value shows as pending until
 * the write is done and read back, and a dropped write puts back what was shown before and says so.
 */
@Suppress("UNCHECKED_CAST")
internal fun send(
    controller: DeviceController,
    states: SnapshotStateMap<Any?, Any?>,
    cache: HashMap<Any?, Any?>,
    onMessage: (String) -> Unit,
    key: String,
    ids: IntArray,
    context: Context,
    setting: DacSetting,
    value: Int,
) {
    // Pre-increment, so the first write on a controller gets ticket 1. The counter is shared by
    // every row, so tickets never repeat across settings.
    val ticket = ++ids[0]
    val id = setting.id
    // The entry is set before queueing, so a write this one replaces sees that it is no longer
    // the newest and keeps what is shown.
    cache[id] = ticket to states[id]
    // From here DacScreen shows this value as pending.
    states[id] = value
    // The clear step is bound to this ticket and value; the casts give the maps the key and value
    // types it takes.
    val clear = DacPendingClear(cache as HashMap<String, Pair<Number, *>>, setting, ticket, states as SnapshotStateMap<String, Int>, value)
    val showMessage: (UiText) -> Unit = { onMessage(it.resolve(context)) }
    // The value text is formatted now, while the value is at hand, for the messages of either
    // outcome.
    val valueText = format(context, setting, value)
    controller.queueSetting(
        id, value,
        // A write that is done is read back from the DAC before its pending value goes.
        onDone = {
            val readBack: DacScreenLambda = { MainScope().launch { controller.readSettings(); clear() } }
            DacClientAction(readBack, showMessage, setting, context, valueText, 7)(SettingWriteOutcome.Verified.INSTANCE)
        },
        onDropped = {
            val newest = (cache[id] as Pair<Number, *>?)?.first?.toInt() == ticket
            val revert = DacSettingRevert(!newest, states as SnapshotStateMap<String, Any?>, setting, cache as HashMap<String, Pair<*, *>>)
            if (newest) {
                // Only the newest write drops the cache entry and reverts. For example, with
                // tickets 4 then 5 for one id, a drop of 4 finds 5 cached and does nothing.
                cache.remove(id)
                // A dropped write passes null as the outcome, where a finished one passes
                // Verified.
                DacClientAction(revert, showMessage, setting, context, valueText, 7)(null)
            }
        },
    )
}

/** One setting: its label, and a well of its options or a slider over its range. */
@Composable
internal fun SettingRow(
    setting: DacSetting,
    selected: Int?,
    shown: Shown,
    isSelected: Boolean,
    isEnabled: Boolean,
    index: Int,
    onSelect: (Int) -> Unit,
    onPreview: (Int) -> Unit,
    onLocked: () -> Unit,
    onEdit: (Int) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier,
    max: Int = setting.max,
) {
    val context = LocalContext.current
    val label = CoreText.translate(context, setting.label)
    val row = modifier.testTag("dac_setting_${setting.id}")
    // LEVEL and BALANCE get a slider. A balance spans -max..max (max 10 gives -10..10), while a
    // level runs from setting.min to max.
    when (setting.kind) {
        SettingKind.LEVEL, SettingKind.BALANCE -> io.github.talvinor.contour.ui.SettingRow(label, 200.dp, row) {
            val min = if (setting.kind == SettingKind.BALANCE) -max else setting.min
            // isLive is false, so onPreview is never called during a drag; only the released value
            // reaches onSelect.
            DacSlider(setting, selected, shown, min, max, isEnabled, false, onPreview, onSelect, onLocked, {})
        }
        else -> if (setting.inlineChoice) {
            // The row shows the chosen option in a well; the list opens under it only while this
            // row is the one being edited.
            Column(row) {
                io.github.talvinor.contour.ui.SettingRow(label, 200.dp, Modifier) {
                    ChoiceButton(setting, selected, shown) { onEdit(index) }
                }
                if (isSelected) InlineChoice(setting, selected, isSelected, isEnabled, onSelect, onDismiss, Modifier)
            }
        } else {
            // Any other choice setting shows all its options at once in a well.
            io.github.talvinor.contour.ui.SettingRow(label, 200.dp, row) {
                OptionWell(setting, selected, isEnabled, onSelect, onLocked)
            }
        }
    }
}

/** The option well of ui/UsbAttachRow.kt over the setting's options; a locked well rejects. */
@Composable
internal fun OptionWell(setting: DacSetting, selected: Int?, enabled: Boolean, onSelect: (Int) -> Unit, onRejected: () -> Unit) {
    val context = LocalContext.current
    val haptics = LocalHaptics.current
    // Short option names are used when the setting has any, the full names otherwise, and each is
    // translated.
    val options = setting.shortOptions.ifEmpty { setting.options }.map { CoreText.translate(context, it) }
    // A missing value is passed as -1.
    io.github.talvinor.contour.ui.OptionWell(options, selected ?: -1) { index ->
        DacScreenKtExternalSyntheticLambda33(enabled, index, selected, onSelect, haptics, onRejected)()
    }
}

/** A well showing the chosen option; tapping it opens the inline list. */
@Composable
internal fun ChoiceButton(setting: DacSetting, selected: Int?, shown: Shown, onClick: () -> Unit) {
    val context = LocalContext.current
    // The well's text comes from readout, so it shows "--" until the DAC gives a value.
    io.github.talvinor.contour.ui.ChoiceWell(readout(context, setting, selected, shown), onClick)
}

/** The setting's options in a list under its row; choosing one closes the list. */
@Composable
internal fun InlineChoice(
    setting: DacSetting,
    selected: Int?,
    isSelected: Boolean,
    isEnabled: Boolean,
    onSelect: (Int) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val haptics = LocalHaptics.current
    val palette = pal
    Column(modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp)) {
        // Each option runs choose and then onClear, so the list closes after any tap, whether or
        // not the choice was taken.
        setting.options.forEachIndexed { index, option ->
            val choose = DacScreenKtExternalSyntheticLambda33(isEnabled, index, selected, onSelect, haptics, {})
            Text(
                CoreText.translate(context, option),
                Modifier.fillMaxWidth().clickable { choose(); onClear() }.padding(12.dp)
                    .testTag("dac_option_${setting.id}_$index"),
                color = if (isSelected && index == selected) palette.accent else palette.text,
                style = Type.segment,
            )
        }
    }
}

/**
 * A bar over [min]..[max] that follows a drag (growing from the centre for a balance) and
 * commits where it is let go.
 */
@Composable
internal fun DacSlider(
    setting: DacSetting,
    selected: Int?,
    shown: Shown,
    min: Int,
    max: Int,
    enabled: Boolean,
    isLive: Boolean,
    onChange: (Int) -> Unit,
    onCommit: (Int) -> Unit,
    onBlocked: () -> Unit,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    val haptics = LocalHaptics.current
    val palette = pal
    val shape = RoundedCornerShape(16.dp)
    val centered = setting.kind == SettingKind.BALANCE
    // Keyed on setting.id, so the drag position survives recomposition and starts again from
    // selected when the row shows another setting.
    val value = remember(setting.id) { mutableStateOf(selected) }
    val dragging = remember(setting.id) { mutableStateOf(false) }
    // A new selected replaces the local value only when no drag is under way, so a reading that
    // arrives mid-drag does not move the bar.
    LaunchedEffect(selected) { if (!dragging.value) value.value = selected }
    // Refreshed on every composition. The remembered gesture keeps this same state object, so it
    // sees the current enabled rather than the one it was built with.
    val applies = remember(setting.id) { mutableStateOf(enabled) }.apply { this.value = enabled }
    // Like applies, the callbacks sit in states that are updated on every composition, so the
    // remembered gesture always calls the latest ones.
    val blocked = state(onBlocked)
    val move = state<(Int) -> Unit> { v ->
        dragging.value = true
        value.value = v
        if (isLive) onChange(v)
    }
    // Commit ends the drag before reporting the value, so a selected that arrives afterwards is
    // applied again.
    val commit = state<(Int) -> Unit> { v ->
        dragging.value = false
        onCommit(v)
        onFinished()
    }
    // Cancel ends the drag and puts back the last selected value without reporting anything.
    val cancel = state<() -> Unit> {
        dragging.value = false
        value.value = selected
        onFinished()
    }
    // Right-to-left layouts flip the drag direction through this sign.
    val sign = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f
    // The gesture is rebuilt only when the id, range, centring or direction changes, and the start
    // value selected ?: min is taken at that time.
    val gesture = remember(setting.id, min, max, centered, sign) {
        DacSliderGesture(setting, haptics, min, max, centered, cancel, value, selected ?: min, applies, blocked, move, commit, sign)
    }
    val at = value.value
    // bias places a centred bar: a balance at -5 with max 10 gives -0.5. fraction fills a level:
    // 15 on 0..60 gives 0.25. Both fall to 0 with no value or an empty range.
    val bias = if (at == null || max == 0) 0f else at.toFloat() / max
    val fraction = if (at == null || max == min) 0f else (at - min).toFloat() / (max - min)
    Box(
        Modifier.fillMaxSize().clip(shape).background(palette.track, RectangleShape).sink(shape)
            .pointerInput(setting.id, gesture).testTag("dac_slider_${setting.id}"),
        contentAlignment = Alignment.Center,
    ) {
        // No fill is drawn while there is no value.
        if (at != null) {
            Box(
                Modifier.fillMaxSize().layout(DacScreenKtExternalSyntheticLambda30(centered, bias, fraction))
                    .clip(shape).background(palette.accent, RectangleShape),
            )
        }
        // While dragging, the text follows the bar's value; otherwise it shows the readout of
        // selected.
        val text = if (dragging.value && at != null) format(context, setting, at) else readout(context, setting, selected, shown)
        Text(text, color = palette.text, style = Type.segment)
    }
}

/** What a readout shows: the value, or "--" where the DAC gave none. */
private fun readout(context: Context, setting: DacSetting, value: Int?, shown: Shown): String =
    if (value == null || shown == Shown.NONE || shown == Shown.NO_REPLY) "--" else format(context, setting, value)

/** A state holding the latest [value], kept across recompositions. */
@Composable
private fun <T> state(value: T): MutableState<T> = remember { mutableStateOf(value) }.apply { this.value = value }
