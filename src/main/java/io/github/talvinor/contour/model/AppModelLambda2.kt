/*
 * Bundles several model and device actions into one Function0, where [classId] picks the branch
 * and decides how the four untyped captured values are cast. Branch 0 applies an equalizer state
 * to a profile while keeping its undo history. Branch 4 runs a write test on one DAC setting: it
 * reads the setting, writes a trial value, writes the old value back and reports the outcome.
 * Branches 5 and 6 forward to a single read and a WalkPlay restore, and the fallback reverts a
 * sent value on the model. Each caller must fill the slots in the order its branch casts them, or
 * invoke throws ClassCastException.
 */
package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.native_.DacInfo
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.DacWrite
import io.github.talvinor.contour.core.native_.FiioDevice
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.SettingKind
import io.github.talvinor.contour.core.native_.SettingRead
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WriteTestResult
import androidx.compose.animation.core.SpringSpec
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.res.ComplexColorCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.ui.unit.LayoutDirection
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.WalkPlayReset
import io.github.talvinor.contour.core.native_.WalkPlayRestoreResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Zero-argument actions over four captured values; [classId] picks which one
 * runs and how the captured values are read.
 */
class AppModelLambda2(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val classId: Byte,
) : Function0<Any?> {

    /**
     * Puts state in the third slot and integer in the fourth, the order in which the fallback
     * branch (classId 7) casts them back.
     */
    constructor(model: AppModel, s: String, integer: Int?, state: EqState?) :
        this(model, s, state, integer, 7)

    override fun invoke(): Any? {
        return when (classId.toInt()) {
            0 -> {
                val model = first as AppModel
                val s = second as String
                val state = third as EqState
                val state1 = fourth as EqState
                val h = model.history
                val p = model.byId(s)
                if (p != null) {
                    val hh = h[s]
                    // If the newest undo entry already equals the target state and the profile
                    // still holds state1, the step counts as a reversal, so that entry is dropped
                    // instead of pushing the current state onto the history.
                    if (hh != null && hh.undo.lastOrNull() == state && EqState(p) == state1) {
                        h[s] = hh.copy(undo = hh.undo.dropLast(1))
                    } else model.record(s, EqState(p))
                    model.applyEq(s, state)
                }
                Unit
            }
            4 -> {
                val session = first as NativeSession
                val s = second as String
                val log = third as (String) -> Unit
                val integer = fourth as Int?
                val codec = session.codec()
                val device = session.target as DeviceTarget
                // An id that is not in the device's settings throws here, before anything is read
                // or written.
                val setting = device.settings.firstOrNull { it.id == s }
                    ?: throw IllegalArgumentException("$s is not in the ${device.caps.name} list")
                val kind = setting.kind
                var maxNow = setting.max
                val maxRule = setting.maxRule
                val label = setting.label
                DacWrite.checkSetting(codec.config, setting)
                // Only settings read back through FiioGet can be tested, because the old value
                // must be read first so it can be restored.
                if (setting.read !is SettingRead.FiioGet) {
                    throw IllegalArgumentException("""$label has no read-back""")
                }
                val cur = session.readValue(codec, setting, log)
                // With no reading there is no value to restore, so the test stops before any write
                // and reports NO_REPLY.
                if (cur == null) {
                    val result = WriteTestResult(s, null, integer, null, null, "NO_REPLY", null)
                    log(result.line())
                    return result
                }
                // the top of a level can follow the current volume-steps value
                if (maxRule != null) {
                    val volSteps = device.settings.firstOrNull { it.id == "volume-steps" }
                    val n = volSteps?.let { session.readValue(codec, it, log) }?.toInt()
                    // If volume-steps reads 1, maxima[1] becomes the top. If that setting is
                    // missing or unreadable, n is null, getOrNull(-1) gives null and setting.max
                    // is kept.
                    maxRule.maxima.getOrNull(n ?: -1)?.let { maxNow = it }
                }
                // When the setting under test is volume-steps, volume is also read before the
                // trial write, after it and after the restore, so the journal shows whether
                // changing the steps moved the volume.
                val watch = if (s == "volume-steps")
                    device.settings.firstOrNull { it.id == "volume" } else null
                val volumeBefore = watch?.let { session.readValue(codec, it, log) }
                // An explicit integer wins. Otherwise the trial value is one step from cur: a
                // 2-option toggle at 1 goes to 0; a level at its min 0 goes to 1 and at 5 goes to
                // 4; a balance at 0 goes to -1, at 3 to 2 and at -2 to -1, moving toward the
                // centre.
                val target = integer ?: when (kind) {
                    SettingKind.TOGGLE, SettingKind.CHOICE -> (cur + 1) % setting.options.size
                    SettingKind.LEVEL -> if (cur > setting.min) cur - 1 else cur + 1
                    SettingKind.BALANCE ->
                        if (cur == 0) -1 else cur - cur.compareTo(0)
                }
                DacWrite.checkValue(setting, target)
                // A level above the top derived from volume-steps is refused here, before any
                // write is sent.
                if (kind == SettingKind.LEVEL && target > maxNow)
                    throw IllegalArgumentException(
                        "$label: $target is above the current top $maxNow"
                    )
                val writeBack = session.writeOne(codec, setting, target, log)
                val afterWrite = watch?.let { session.readValue(codec, it, log) }
                // The old value is written back no matter what the trial write returned.
                val backing = session.writeOne(codec, setting, cur, log)
                val afterRestore = watch?.let { session.readValue(codec, it, log) }
                val journal = if (watch != null)
                    "WRITETEST $s volume before=${volumeBefore ?: "none"} afterWrite=${afterWrite ?: "none"}" +
                        " afterRestore=${afterRestore ?: "none"}"
                else null
                val wrote = NativeSession.back(writeBack, target)
                val restoredTo = NativeSession.back(backing, cur)
                // a failed restore ends the test: nothing more is written
                if (backing != SettingWriteOutcome.Verified.INSTANCE) {
                    log(
                        "WRITETEST $s RESTORE_FAILED: wrote $cur back, " +
                            "the DAC reads ${restoredTo ?: "nothing"}. " +
                            "NOTHING MORE IS SENT - check the DAC by hand"
                    )
                    val result = WriteTestResult(s, cur, target, wrote, restoredTo, "RESTORE_FAILED", journal)
                    log(result.line())
                    if (journal != null) log(journal)
                    return result
                }
                // This is reached only after a Verified restore, so the status describes the trial
                // write alone.
                val status = when (writeBack) {
                    SettingWriteOutcome.Verified.INSTANCE -> "OK"
                    is SettingWriteOutcome.Mismatch -> "MISMATCH"
                    SettingWriteOutcome.NoReply.INSTANCE -> "NO_REPLY"
                    else -> throw NoWhenBranchMatchedException()
                }
                val result = WriteTestResult(s, cur, target, wrote, restoredTo, status, journal)
                log(result.line())
                if (journal != null) log(journal)
                result
            }
            5 -> {
                // Passes the captured DacInfo's fields to readOne, with the log function taken
                // from the fourth slot.
                val info = third as DacInfo<*>
                (first as NativeSession).readOne(
                    second as FiioDevice,
                    info.id,
                    info.command,
                    info.replyData,
                    info.decode,
                    true,
                    fourth as (String) -> Unit,
                )
            }
            6 -> (first as WalkPlaySession).restore(second as WalkPlayResetBackup, third as (String) -> Unit, fourth as List<DacSetting>)
            else -> {
                (first as AppModel).revertSent(second as String, fourth as Int?, third as EqState?)
                Unit
            }
        }
    }
}
