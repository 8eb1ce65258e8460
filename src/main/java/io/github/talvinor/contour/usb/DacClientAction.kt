/*
 * Bundles several unrelated callbacks into one function object: the constructor stores five
 * captured values plus a kind byte, and invoke casts those values back to the types that kind
 * expects before running. Kind 0 probes a DAC over a HID transport and logs each request and reply
 * into a ProbeReport, while the default branch writes one setting through a native session. Kinds
 * 6 to 8 serve Compose UI: changing pages, reporting a setting write and saving edited text. Each
 * caller must put its values in the slots its kind reads, or the casts throw ClassCastException.
 */
package io.github.talvinor.contour.usb

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.joinToString
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioEffect
import io.github.talvinor.contour.core.native_.FiioDevice
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.ProbePlan
import io.github.talvinor.contour.core.native_.ProbeReport
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.ValueMapper
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda2
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.ContourAppEffect
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.dac.DacScreenLambda
import io.github.talvinor.contour.ui.dac.format
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.sheets.AppSheetsEditSheetLambda

import java.io.IOException

import kotlin.collections.toList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.graphics.Paint
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultRegistry
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.res.ComplexColorCompat
import androidx.core.os.BundleCompat
import kotlin.math.round
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.LayoutDirection
import kotlin.jvm.internal.Ref
import kotlin.math.floor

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
                                { reply -> WalkPlay.isReply(command, reply) },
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
                    report.tx("fiio", tag, payload.joinToString(transform = ValueMapper(15) as (Byte) -> CharSequence))
                    try {
                        val raw = session.request(
                            frame.reportId,
                            payload,
                            { reply -> FiioDevice.isReply(command, reply) },
                        )
                        // A failed decode is swallowed and becomes null; the reply is then logged
                        // as raw bytes with a raw prefix.
                        val decoded = runCatching { FiioDevice.settingReply(raw, command, 0, false) }.getOrNull()
                        report.rx(
                            "fiio",
                            tag,
                            if (decoded != null) {
                                decoded.joinToString(transform = ValueMapper(15) as (Byte) -> CharSequence)
                            } else {
                                "raw " + raw.joinToString(transform = ValueMapper(15) as (Byte) -> CharSequence)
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
            6 -> {
                val sender = owner as Sender
                val busy = subject as MutableState<Boolean>
                val scope = key as CoroutineScope
                val pageState = handler as MutableState<*>
                val pagerState = extra as PagerState
                val page = input as Int
                // While busy is true, page changes are ignored; otherwise leaveAb gets a lambda
                // that holds the scope, the page state, the target page and the pager.
                if (!busy.value) {
                    sender.leaveAb(ContourAppEffect(scope, pageState as MutableState<Boolean>, page, pagerState, 0))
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
                model.update(id) { it.copy(icon = text) }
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
                val result = session.guarded(AppModelLambda2(session, settingKey, confirm, value, 4))
                transport.checkSession()
                return result
            }
        }
    }
}
