/*
 * Bundles several unrelated callbacks into one function object: the constructor stores five
 * captured values plus a kind byte, and invoke casts those values back to the types that kind
 * expects before running. Kind 0 probes a DAC over a HID transport and logs each request and reply
 * into a ProbeReport, while the default branch writes one setting through a native session. Kinds
 * 1 to 8 serve Compose UI: registering a document-open launcher, summing wheel scrolls, drawing a
 * text cursor, filling an IME request, attaching a popup, changing pages, reporting a setting
 * write and saving edited text. Each caller must put its values in the slots its kind reads, or
 * the casts throw ClassCastException.
 */
package io.github.talvinor.contour.usb

import android.content.Context
import android.graphics.Paint

import androidx.activity.`ComponentActivity$activityResultRegistry$1`
import androidx.activity.`OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0`
import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.`ActivityResultRegistry$register$2`
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.ForEachGestureKt
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.material3.`IconKt$$ExternalSyntheticLambda0`
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.`FocusOwnerImpl$$ExternalSyntheticLambda0`
import androidx.compose.ui.focus.`FocusOwnerImpl$$ExternalSyntheticLambda1`
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.node.HitTestResultKt
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.`AndroidPopup_androidKt$Popup$lambda$3$0$$inlined$onDispose$1`
import androidx.compose.ui.window.PopupLayout
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.res.ComplexColorCompat
import androidx.core.os.BundleCompat

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.joinToString
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioEffect
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.ProbePlan
import io.github.talvinor.contour.core.native_.ProbeReport
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.VolumeTrimLambda
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.ContourAppLambda
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.dac.DacScreenLambda
import io.github.talvinor.contour.ui.dac.format
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.sheets.AppSheetsEditSheetLambda

import java.io.IOException

import kotlin.collections.toList
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.round

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shared callback object; [kind] selects the behaviour and how the captured values are read. */
class DacClientAction(
    val owner: Any?,
    val subject: Any?,
    val key: Any?,
    val handler: Any?,
    val extra: Any?,
    val kind: Byte,
) : (Any?) -> Any? {

    /**
     * Builds the setting-write callback with kind 9, which no case names, so invoke runs the else
     * branch; confirm lands in handler and value in extra, matching the casts there.
     */
    constructor(
        client: DacClient,
        handle: DacHandle,
        key: String,
        value: Int?,
        confirm: DeviceController.Confirm,
    ) : this(client, handle, key, confirm, value, 9)

    /**
     * Builds the probe callback with kind 0, storing config in owner, handle in subject, target in
     * key, report in handler and pause in extra; the client argument is not kept.
     */
    constructor(
        config: FiioConfig?,
        client: DacClient,
        handle: DacHandle,
        target: DeviceTarget,
        report: ProbeReport,
        pause: Int?,
    ) : this(config, handle, target, report, pause, 0)

    /**
     * The five fields are fixed at construction, and input carries the per-call argument: a
     * transport, a draw scope, a page number, an outcome or text. Every branch returns its own
     * value directly.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                // Runs the probe plan and records every request and reply in the report.
                val config = owner as FiioConfig?
                val handle = subject as DacHandle
                val target = key as DeviceTarget
                val report = handler as ProbeReport
                val pause = extra as Int?
                val transport = input as HidTransport
                // A null config selects the HID report command list; a non-null config takes the
                // native codec sequence below, which also needs pause.
                if (config == null) {
                    // Only the first element of the pair returned by walkPlaySession is used as
                    // the session.
                    val session = DacClient.walkPlaySession(handle, transport, target) { }.first
                    ProbePlan.WALKPLAY_COMMANDS.forEachIndexed { index, command ->
                        if (index > 0) {
                            // A fixed 100 ms gap separates consecutive commands and the first goes
                            // out at once, so ten commands wait 900 ms in total.
                            Thread.sleep(100L)
                        }
                        // Checked before every command, so a session that has ended stops the loop
                        // instead of sending further reports.
                        transport.checkSession()
                        require(ProbePlan.WALKPLAY_COMMANDS.contains(command)) {
                            "Not a probe command: 0x%02x".format(command)
                        }
                        // The request is built from 128, the command and 0; the hex dump logged
                        // next is given a length of 64.
                        val request = WalkPlay.report(128, command, 0)
                        val tag = "0x%02x".format(command)
                        report.tx("walkplay", tag, UsbLog.hex(64, request))
                        // Only an IOException whose message starts with the no-answer text becomes
                        // a null reply; any other I/O failure, or one with no message, ends the
                        // whole probe.
                        val reply = try {
                            session.request(
                                request,
                                "probe 0x%02x".format(command),
                                `FocusOwnerImpl$$ExternalSyntheticLambda0`(command, 8),
                            )
                        } catch (e: IOException) {
                            val message = e.message
                            if (message == null || !message.startsWith("the DAC did not answer")) {
                                throw e
                            }
                            null
                        }
                        // Each command leaves exactly one tx entry and then either an rx entry or
                        // a noReply entry under the same tag.
                        if (reply != null) {
                            report.rx("walkplay", tag, UsbLog.hex(reply.size, reply))
                        } else {
                            report.noReply("walkplay", tag)
                        }
                    }
                    return Unit
                }
                // Config path: requireNotNull on the next line makes pause mandatory here and
                // throws IllegalArgumentException if it was null.
                val session = DacClient.nativeSession(target, handle, transport)
                val pauseValue = requireNotNull(pause)
                val codec = session.codec()
                var slotBefore: Int? = null
                ProbePlan.FIIO_SEQUENCE.forEachIndexed { index, command ->
                    if (index > 0) {
                        // The pause goes between commands, never before the first one.
                        session.pause(pauseValue)
                    }
                    // Command 22 (0x16) passes even when it is absent from the command list, but
                    // any command in the forbidden list fails regardless.
                    require(command == 22 || ProbePlan.FIIO_COMMANDS.contains(command)) {
                        "Not a probe command: 0x%02x".format(command)
                    }
                    require(!ProbePlan.FIIO_FORBIDDEN.contains(command))
                    val frame = codec.querySetting(command)
                    // Only read-only query frames whose first byte is 187 may be sent; anything
                    // else throws before the request goes out.
                    require(frame.effect == FiioEffect.READ_ONLY && frame.bytes[0] == 187)
                    val payload = frame.payload()
                    val tag = "0x%02x".format(command)
                    // The payload is formatted with the same transform as the replies, so tx and
                    // rx lines can be compared directly.
                    report.tx("fiio", tag, payload.joinToString(transform = VolumeTrimLambda(15)))
                    try {
                        val raw = session.request(
                            frame.reportId,
                            payload,
                            `FocusOwnerImpl$$ExternalSyntheticLambda0`(command, 7),
                        )
                        // A failed decode is swallowed and becomes null; the reply is then logged
                        // as raw bytes with a raw prefix.
                        val decoded = runCatching { ComplexColorCompat.settingReply(raw, command, 0, false) }.getOrNull()
                        report.rx(
                            "fiio",
                            tag,
                            if (decoded != null) {
                                decoded.joinToString(transform = VolumeTrimLambda(15))
                            } else {
                                "raw " + raw.joinToString(transform = VolumeTrimLambda(15))
                            },
                        )
                        // Command 0x16 reports the active slot; compare the first and later reads.
                        if (command == 22 && decoded != null && decoded.size >= 7 && (decoded[5].toInt() and 0xff) >= 1) {
                            // Masking gives a value from 0 to 255, so a byte of -1 reads as slot
                            // 255.
                            val slot = decoded[6].toInt() and 0xff
                            // The read at index 0 becomes the baseline; if the sequence did not
                            // start with command 22, slotBefore stays null and every later read is
                            // logged as differing.
                            if (index == 0) {
                                slotBefore = slot
                                report.note("fiio", "slot before $slot")
                            } else {
                                report.note(
                                    "fiio",
                                    "slot after " + slot + if (slotBefore == null || slot != slotBefore) {
                                        " (differs from before $slotBefore; SnowSky slot registers go stale after queries)"
                                    } else {
                                        " (same)"
                                    },
                                )
                            }
                        }
                    } catch (e: IOException) {
                        // Timeouts are logged as noReply and the sequence continues; any other I/O
                        // error aborts it.
                        if (!NativeSession.isReplyTimeout(e)) {
                            throw e
                        }
                        report.noReply("fiio", tag)
                    }
                }
                // A final check after the sequence, so a session lost during the last command
                // still raises.
                transport.checkSession()
                return Unit
            }
            // Registers an OpenDocument launcher under launchKey with a callback wrapping the
            // onResult state, replays any stored result and returns a dispose handle.
            1 -> {
                val holder = owner as ActivityResultLauncherHolder<Any?>
                val registry = subject as `ComponentActivity$activityResultRegistry$1`
                val launchKey = key as String
                val contract = handler as ActivityResultContracts.OpenDocument
                val onResult = extra as MutableState<*>
                val callback = `OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0`(onResult)
                val pendingResults = registry.pendingResults
                // The callback is stored before pending results are checked, so a result that
                // arrived with no callback registered is delivered right away.
                registry.registerKey(launchKey)
                registry.keyToCallback.put(launchKey, ActivityResultRegistry.CallbackAndContract(contract, callback))
                val parsedPendingResults = registry.parsedPendingResults
                // An already parsed result for this key is removed and then delivered once, so it
                // cannot be replayed.
                if (parsedPendingResults.containsKey(launchKey)) {
                    val parsed = parsedPendingResults.get(launchKey)
                    parsedPendingResults.remove(launchKey)
                    callback.onActivityResult(parsed)
                }
                // A raw ActivityResult kept in the bundle is removed, parsed with the contract
                // using its data and result code, and delivered.
                val pending = BundleCompat.getParcelable(launchKey, pendingResults) as ActivityResult?
                if (pending != null) {
                    pendingResults.remove(launchKey)
                    val resultCode = pending.resultCode
                    callback.onActivityResult(contract.parseResult(pending.data, resultCode))
                }
                // The launcher put on the holder sends launches through the same registry and key.
                holder.launcher = `ActivityResultRegistry$register$2`(registry, launchKey, contract, 1)
                // The handle returned for disposal is built around the holder.
                return `AndroidPopup_androidKt$Popup$lambda$3$0$$inlined$onDispose$1`(holder, 1)
            }
            // Reads queued wheel deltas, feeds velocity, adds to the running total and reports
            // whether a delta was read.
            2 -> {
                val logic = owner as MouseWheelScrollingLogic
                val accumulated = subject as Regex
                val distance = key as Ref.FloatRef
                val scrollingLogic = handler as ScrollingLogic
                val moved = extra as Ref.BooleanRef
                val consumed = input as Float
                // When sumOrNull gives null, no state changes and the branch returns false.
                val delta = MouseWheelScrollingLogic.sumOrNull(logic.channel)
                if (delta != null) {
                    val velocityTracker = logic.velocityTracker
                    val timeMillis = delta.timeMillis
                    // The value Long packs two floats: the high 32 bits go to one 1-D tracker and
                    // the low 32 bits to the other, both with the same time stamp.
                    val value = delta.value
                    (velocityTracker.values as VelocityTracker1D)
                        .addDataPoint(Float.fromBits((value shr 32).toInt()), timeMillis)
                    (velocityTracker.referenceQueue as VelocityTracker1D)
                        .addDataPoint(Float.fromBits((value and 0xffffffffL).toInt()), timeMillis)
                    // The sum is kept in accumulated between calls, so repeated calls build one
                    // total.
                    val total = (accumulated.nativePattern as MouseWheelScrollingLogic.MouseWheelScrollDelta).plus(delta)
                    accumulated.nativePattern = total
                    // The total is reversed when needed and then projected onto the single scroll
                    // axis.
                    distance.element = scrollingLogic.toSingleAxisDeltaFromAngle_k_4lQ0M(
                        scrollingLogic.reverseIfNeeded_MK_Hz9U(total.value)
                    )
                    // moved records whether the distance left after subtracting the consumed
                    // amount is more than a low delta.
                    moved.element = !ForEachGestureKt.isLowScrollingDelta(distance.element - consumed)
                }
                return delta != null
            }
            // Draws a one-line text cursor over the content using the brush and the cursor alpha.
            3 -> {
                val cursorState = owner as CursorAnimationState
                val mapping = subject as OffsetMapping
                val value = key as TextFieldValue
                val textFieldState = handler as LegacyTextFieldState
                val brush = extra as SolidColor
                val scope = input as LayoutNodeDrawScope
                // Content is drawn first, so the cursor line sits on top of the text.
                scope.drawContent()
                val drawScope = scope.canvasDrawScope
                val alpha = cursorState.`cursorAlpha$delegate`.floatValue
                // When the alpha is exactly zero nothing is drawn at all.
                if (alpha != 0.0f) {
                    // The selection Long keeps the start offset in its high 32 bits; that offset
                    // is mapped from original to transformed text.
                    val offset = mapping.originalToTransformed((value.selection shr 32).toInt())
                    val layoutResult = textFieldState.layoutResult
                    // Without a layout result the rect is empty at the origin, which draws a
                    // zero-length line at the left edge.
                    val cursorRect = if (layoutResult != null) {
                        layoutResult.value.getCursorRect(offset)
                    } else {
                        Rect(0.0f, 0.0f, 0.0f, 0.0f)
                    }
                    // Width is 2 dp in pixels, floored and at least 1; for example 2 dp at density
                    // 2.625 is 5.25 px, floored to 5.
                    var width = floor(scope.toPx_0680j_4(2.0f))
                    if (width < 1.0f) {
                        width = 1.0f
                    }
                    val half = width / 2.0f
                    // The stroke centre is half a width right of the rect's left edge, then
                    // clamped into [half, size width − half] so the whole stroke stays inside;
                    // with width 5 and left 0, x is 2.5.
                    var x = cursorRect.left + half
                    val maxX = Float.fromBits((drawScope.getSize_NH_jbRc() shr 32).toInt()) - half
                    if (x > maxX) {
                        x = maxX
                    }
                    // The lower bound is applied last, so when the area is narrower than the
                    // stroke, half wins.
                    val clamped = if (x < half) half else x
                    // Odd stroke widths sit on half pixels, even ones on whole pixels.
                    val lineX = if (width.toInt() % 2 == 1) floor(clamped) + 0.5f else round(clamped)
                    // Each point packs x in the high 32 bits and y in the low 32 bits, the same
                    // layout as the size read above.
                    val start = (lineX.toRawBits().toLong() shl 32) or (cursorRect.top.toRawBits().toLong() and 0xffffffffL)
                    val end = (lineX.toRawBits().toLong() shl 32) or (cursorRect.bottom.toRawBits().toLong() and 0xffffffffL)
                    val canvas = drawScope.drawParams.canvas
                    var strokePaint = drawScope.strokePaint
                    // The stroke paint is created once with style 1 and cached on the draw scope
                    // for later draws.
                    if (strokePaint == null) {
                        strokePaint = ColorKt.Paint()
                        strokePaint.setStyle_k9PVt8s(1)
                        drawScope.strokePaint = strokePaint
                    }
                    val internalPaint = strokePaint.internalPaint as Paint
                    // The brush sets colour and alpha on every draw; the checks after it only call
                    // setters for properties that differ from the wanted values.
                    brush.applyTo_Pq9zytI(alpha, drawScope.getSize_NH_jbRc(), strokePaint)
                    if (strokePaint.internalColorFilter != null) {
                        strokePaint.setColorFilter(null)
                    }
                    if (strokePaint._blendMode != 3) {
                        strokePaint.setBlendMode_s9anfk8(3)
                    }
                    if (internalPaint.strokeWidth != width) {
                        strokePaint.setStrokeWidth(width)
                    }
                    if (internalPaint.strokeMiter != 4.0f) {
                        internalPaint.strokeMiter = 4.0f
                    }
                    if (strokePaint.getStrokeCap_KaPHkGw() != 0) {
                        strokePaint.setStrokeCap_BeK7IIE(0)
                    }
                    if (strokePaint.getStrokeJoin_LxFBmk8() != 0) {
                        strokePaint.setStrokeJoin_Ww9F2mQ(0)
                    }
                    if (!internalPaint.isFilterBitmap) {
                        strokePaint.setFilterQuality_vDHp3xo(1)
                    }
                    canvas.drawLine_Wko1d7g(start, end, strokePaint)
                }
                return Unit
            }
            // Fills the IME request with the current value, options and callbacks before input
            // starts.
            4 -> {
                val value = owner as TextFieldValue
                val adapter = subject as AndroidLegacyPlatformTextInputServiceAdapter
                val options = key as ImeOptions
                val onEditCommand = handler as `FocusOwnerImpl$$ExternalSyntheticLambda1`
                val onImeActionPerformed = extra as (ImeAction) -> Unit
                val request = input as LegacyTextInputMethodRequest
                val textInputModifierNode = adapter.textInputModifierNode
                request.state = value
                request.imeOptions = options
                request.onEditCommand = onEditCommand
                request.onImeActionPerformed = onImeActionPerformed
                // When the adapter has no modifier node, the legacy state, selection manager and
                // view configuration are all left null.
                request.legacyTextFieldState = textInputModifierNode?.legacyTextFieldState
                request.textFieldSelectionManager = textInputModifierNode?.textFieldSelectionManager
                request.viewConfiguration = if (textInputModifierNode != null) {
                    HitTestResultKt.currentValueOf(textInputModifierNode, CompositionLocalsKt.LocalViewConfiguration)
                } else {
                    null
                }
                return Unit
            }
            5 -> {
                val layout = owner as PopupLayout
                val onDismissRequest = subject as (() -> Unit)?
                val properties = key as PopupProperties
                val testTag = handler as String
                val direction = extra as LayoutDirection
                // The layout is added to the window manager before its parameters are updated, so
                // the update applies to an attached view.
                layout.windowManager.addView(layout, layout.params)
                layout.updateParameters(onDismissRequest, properties, testTag, direction)
                // The handle returned for disposal is built around the layout.
                return `AndroidPopup_androidKt$Popup$lambda$3$0$$inlined$onDispose$1`(layout, 0)
            }
            6 -> {
                val sender = owner as Sender
                val busy = subject as MutableState<Boolean>
                val scope = key as CoroutineScope
                val pageState = handler as MutableState<*>
                val pagerState = extra as DefaultPagerState
                val page = input as Int
                // While busy is true, page changes are ignored; otherwise leaveAb gets a lambda
                // that holds the scope, the page state, the target page and the pager.
                if (!busy.value) {
                    sender.leaveAb(ContourAppLambda(scope, pageState, page, pagerState, 0))
                }
                return Unit
            }
            7 -> {
                val onDone = owner as DacScreenLambda
                val showMessage = subject as (UiText) -> Unit
                val setting = key as DacSetting
                val context = handler as Context
                val valueText = extra as String
                val outcome = input as SettingWriteOutcome?
                onDone.invoke()
                when {
                    // A verified write shows no message.
                    outcome == SettingWriteOutcome.Verified.INSTANCE -> Unit
                    // A mismatch names the setting and shows the value read back, formatted for
                    // that setting.
                    outcome is SettingWriteOutcome.Mismatch -> {
                        val args = arrayOf(UiText.Core(setting.label), format(context, setting, outcome.read))
                        showMessage(UiText.Res(R.string.dac_not_set_reads, args.toList()))
                    }
                    // No reply and a null outcome both show the requested value text, each with
                    // its own message; null gives the busy text.
                    outcome == SettingWriteOutcome.NoReply.INSTANCE -> {
                        val args = arrayOf(valueText)
                        showMessage(UiText.Res(R.string.dac_not_set_no_reply, args.toList()))
                    }
                    outcome == null -> {
                        val args = arrayOf(valueText)
                        showMessage(UiText.Res(R.string.dac_not_set_busy, args.toList()))
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                return Unit
            }
            8 -> {
                val model = owner as AppModel
                val id = subject as String
                val haptics = key as Haptics
                val scope = handler as CoroutineScope
                val animatable = extra as Animatable<*, *>
                val text = input as String
                // Saves the entered text on the item with this id, then gives a haptic tap and
                // launches the animation in scope without waiting for it.
                model.update(id, `IconKt$$ExternalSyntheticLambda0`(text, 8))
                haptics.tap()
                scope.launch(block = AppSheetsEditSheetLambda(animatable, null, 0))
                return Unit
            }
            else -> {
                // Writes a setting through a native session and checks the result.
                val handle = subject as DacHandle
                val settingKey = key as String
                val value = extra as Int?
                val confirm = handler as DeviceController.Confirm
                val transport = input as HidTransport
                val target = handle.target
                // Throws IllegalStateException naming the caps when the target has no config or an
                // empty settings list, before any session is opened.
                check(target.fiio != null && target.settings.isNotEmpty()) {
                    "No settings writer for " + target.caps.name
                }
                val session = DacClient.nativeSession(target, handle, transport)
                // The guarded lambda holds the session, key, confirm and value; its result is
                // returned only after the session check that follows passes.
                val result = session.guarded(AppModelLambda(session, settingKey, confirm, value, 4))
                transport.checkSession()
                return result
            }
        }
    }
}
