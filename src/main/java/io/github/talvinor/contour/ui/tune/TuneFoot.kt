package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.`LifecycleCoroutineScopeImpl$register$1`
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** HoldView's mask bits: no issues kept, onDac forced off, and not blocked by the EQ. */
private const val NO_ISSUES = 8
private const val OFF_DAC = 0x10
private const val NOT_EQ_BLOCKED = 4

/** Grains of a hold, and the pause between them, before the profile is sent. */
private const val HOLD_GRAINS = 5
private const val GRAIN_MS = 120L

private val FOOT_SHAPE = RoundedCornerShape(14.dp)

/**
 * What the tune page's hold control shows for [profile]: whether it can be sent, and when not,
 * why, from the link, the busy and save state, the DAC's slot or preset, and what the device
 * refuses in the EQ (its issues, the first one named on the label).
 */
internal fun holdView(model: AppModel, profile: Profile, controller: DeviceController, sender: Sender): HoldView {
    fun plain(kind: HoldKind, label: UiText) = HoldView(kind, label, emptyList<String>(), false, NO_ISSUES or OFF_DAC or NOT_EQ_BLOCKED)
    when (controller.link) {
        Link.NO_DAC -> return plain(HoldKind.NO_DAC, UiText.Res(R.string.tune_hold_no_dac))
        Link.NEEDS_PERMISSION -> return plain(HoldKind.TAP_TO_CONNECT, UiText.Res(R.string.tune_hold_connect))
        else -> {}
    }
    if (sender.busy || controller.busy || controller.pending != null) return plain(HoldKind.SAVING, UiText.Res(R.string.tune_hold_saving))
    if (controller.dacIsPreview) return plain(HoldKind.READ_ONLY, UiText.Core("READ ONLY"))
    val snapshot = controller.snapshot ?: return plain(HoldKind.TAP_TO_READ, UiText.Core("READ THE DAC FIRST"))
    if ((snapshot.familyState as? FamilyState.Dawn)?.onWritableBank == false) {
        return plain(HoldKind.PRESET, UiText.Res(R.string.tune_hold_preset))
    }
    val content = controller.contentOf(snapshot)
    if (controller.slotPicker && content?.slot == null) return plain(HoldKind.CHOOSE_SLOT, UiText.Res(R.string.tune_hold_choose_slot))
    val target = model.protocol
    val issues = target.issues(profile).ifEmpty {
        listOfNotNull(profile.preampDb?.let { target.preampRefusal(profile.bands, it) } ?: target.autoRefusal(profile.bands))
    }
    if (issues.isNotEmpty()) return HoldView(HoldKind.BLOCKED, UiText.Core(blockLabel(issues[0], profile)), issues, false, OFF_DAC)
    val onDac = content?.holds?.invoke(profile) == true
    return when {
        sender.failedId == profile.id -> plain(HoldKind.FAILED, UiText.Res(R.string.tune_hold_failed))
        onDac -> HoldView(HoldKind.ON_DAC, UiText.Res(R.string.tune_hold_on_dac), emptyList<String>(), true, NO_ISSUES or NOT_EQ_BLOCKED)
        else -> plain(HoldKind.SEND, UiText.Res(R.string.tune_hold_send))
    }
}

/** The hold control's label for the device's first refusal [issue], in the words CoreText's label rules read. */
internal fun blockLabel(issue: String, profile: Profile): String {
    fun match(pattern: String) = Regex(pattern).find(issue)?.groupValues
    match("^(\\d+) (?:enabled )?bands; .+ (?:accepts|has) (\\d+)")?.let { return "${it[1]} BANDS - MAX ${it[2]}" }
    match("^KT supports (\\d+) bands")?.let { return "${profile.bands.size} BANDS - MAX ${it[1]}" }
    match("^Band (\\d+): (?:type unsupported|\\S+ is not supported by|.+ takes .+ only)")?.let { return "BAND ${it[1]}: TYPE UNSUPPORTED - EDIT BAND" }
    match("^Band (\\d+): (?:freq )?(\\S+) Hz outside")?.let { return "BAND ${it[1]}: FREQ ${it[2]} HZ - EDIT BAND" }
    match("^Band (\\d+): (?:gain )?(\\S+) dB outside")?.let { return "BAND ${it[1]}: GAIN ${it[2]} DB - EDIT BAND" }
    match("^Band (\\d+): shelf Q (\\S+) outside")?.let { return "BAND ${it[1]}: SHELF Q ${it[2]} - EDIT BAND" }
    match("^Band (\\d+): peak Q (\\S+) outside")?.let { return "BAND ${it[1]}: PEAK Q ${it[2]} - EDIT BAND" }
    match("^Band (\\d+): Q (\\S+) outside")?.let { return "BAND ${it[1]}: Q ${it[2]} - EDIT BAND" }
    if (Regex("^(Preamp|Pregain|this EQ needs|AUTO preamp|Contour does not write)").containsMatchIn(issue)) return "PREAMP OUT OF RANGE"
    return "INVALID EQ - EDIT BAND"
}

/**
 * The tune page's foot: HOLD TO SEND, or why the profile can't be sent. A hold plays the grains
 * the haptics lab's HOLD TO SEND row previews and then sends the profile as a library row's tap
 * does; the send ends with the sent or failed feel. Without a link or a read, a tap connects or
 * reads. A blocked send is logged once.
 */
@Composable
internal fun TuneFoot(
    model: AppModel,
    profile: Profile,
    controller: DeviceController,
    sender: Sender,
    editor: DacEditor,
    actions: TuneActions,
) {
    val haptics = LocalHaptics.current
    val scope = rememberCoroutineScope()
    val view = holdView(model, profile, controller, sender)
    val current = rememberUpdatedState(view)
    val latest = rememberUpdatedState(profile)
    LaunchedEffect(controller, view) {
        (`LifecycleCoroutineScopeImpl$register$1`(controller, view, null, 9) as suspend CoroutineScope.() -> Unit)(this)
    }
    // The send's end: the sent or the failed feel.
    val sending = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(sender.sendingId) {
        val ended = sending.value
        sending.value = sender.sendingId
        if (ended != null && sender.sendingId == null && ended == latest.value.id) {
            if (sender.failedId == ended) haptics.fail() else haptics.commit()
        }
    }
    val holdable = view.kind == HoldKind.SEND || view.kind == HoldKind.ON_DAC || view.kind == HoldKind.FAILED
    Box(
        Modifier.fillMaxWidth().height(56.dp)
            .background(if (holdable) pal.accent else pal.surface2, FOOT_SHAPE)
            .pointerInput(controller, sender) {
                detectTapGestures(
                    onTap = {
                        when (current.value.kind) {
                            HoldKind.TAP_TO_CONNECT -> controller.requestPermission()
                            HoldKind.TAP_TO_READ -> controller.refresh(true)
                            else -> haptics.reject()
                        }
                    },
                    onPress = {
                        val kind = current.value.kind
                        if (kind == HoldKind.SEND || kind == HoldKind.ON_DAC || kind == HoldKind.FAILED) {
                            val hold = scope.launch {
                                repeat(HOLD_GRAINS) {
                                    if (it > 0) delay(GRAIN_MS)
                                    haptics.dragGrain(0.12f)
                                }
                                sender.send(model, latest.value)
                            }
                            tryAwaitRelease()
                            hold.cancel()
                        }
                    },
                )
            }
            .semantics(mergeDescendants = true) {}
            .testTag("tune_foot"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            view.label.asString(),
            Modifier.padding(horizontal = 12.dp),
            color = if (holdable) pal.onAccent else pal.text,
            style = Type.label,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Notes on the connected family: the Dawn on one of its own presets, whose EQ index Contour
 * doesn't write, until it is switched to its PEQ mode.
 */
@Composable
internal fun FamilyNotes(controller: DeviceController) {
    val dawn = controller.snapshot?.familyState as? FamilyState.Dawn ?: return
    if (dawn.onWritableBank) return
    val note = "The DAC is on EQ index ${dawn.snapshot.activeIndex}, one of its own presets. Switch the DAC to its PEQ mode " +
        "(EQ index ${dawn.model.writableIndexes.sorted().joinToString(" or ")}): HOLD TO SEND writes the EQ the DAC is on."
    Column(Modifier.fillMaxWidth().padding(top = 8.dp).testTag("family_notes")) {
        Text(UiText.Core(note).asString(), color = pal.textDim, style = Type.label)
    }
}
