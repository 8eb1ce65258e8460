/*
 * Bundles eighteen no-argument callbacks into one class: each instance holds two captured values
 * and a selector, and invoke casts those values to whatever types its branch expects. The branches
 * act on shared objects such as AppModel, Sender, DeviceController and Compose state holders. The
 * captured pair must match the selector, or a cast fails at call time. Most branches return Unit;
 * branch 11 returns true, and an unknown selector throws.
 */
package io.github.talvinor.contour.model

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.TuneEditLambda
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.library.RowAction
import io.github.talvinor.contour.ui.library.Side
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.ui.tune.Param
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.ResetUi
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Several no-argument lambdas capturing two values, merged into one class;
 * [classId] selects which body runs.
 */
class AppModelLambda5(
  val first: Any?,
  val second: Any?,
  val classId: Byte,
) : () -> Any? {

  /**
   * Link-opening form: the LazyItemScope is dropped, and the context and url become the two
   * captured values with selector 6.
   */
  constructor(scope: LazyItemScope, context: Context, url: String) : this(context, url, 6)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Any? {
    when (classId.toInt()) {
      0 -> {
        (first as AppModel).finishDelete(second as String)
        return Unit
      }
      1 -> {
        (first as () -> Any?).invoke()
        (second as () -> Any?).invoke()
        return Unit
      }
      2 -> {
        (first as Haptics).segTap()
        (second as MutableState<Any?>).value = false
        return Unit
      }
      3 -> {
        // Only places a prompt and the captured reference in the state as a Pair; nothing is
        // written to the device in this branch.
        val reference = first as FunctionReferenceImpl
        (second as MutableState<Any?>).value =
          Pair("Write band 1 gain -0.5 dB to the DAC and save it to its flash?", reference)
        return Unit
      }
      4 -> {
        val scope = first as CoroutineScope
        val haptics = second as Haptics
        // Starts a SenderCoroutine (selector 13) holding the haptics; the returned job is not
        // kept.
        scope.launch(block = SenderCoroutine(haptics, null, 13) as suspend CoroutineScope.() -> Unit)
        return Unit
      }
      5 -> {
        (second as MutableState<Any?>).value = null
        (first as () -> Any?).invoke()
        return Unit
      }
      6 -> {
        val context = first as Context
        val url = second as String
        // Any failure to start the viewer, such as no app handling the URI, is swallowed, so the
        // tap does nothing.
        try {
          context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
        } catch (e: Throwable) {
        }
        return Unit
      }
      7 -> {
        (second as MutableState<Any?>).value = (first as DacSetting).id
        return Unit
      }
      8 -> {
        val preferences = first as SharedPreferences
        val state = second as MutableState<Any?>
        // Saves the hint flag only while the state is still false, so repeated calls write once;
        // the state must already hold a Boolean.
        if (!(state.value as Boolean)) {
          state.value = true
          preferences.edit().putBoolean("swipeHintDone", true).apply()
        }
        return Unit
      }
      9 -> {
        (second as MutableState<Any?>).value = null
        (first as (Boolean) -> Any?).invoke(true)
        return Unit
      }
      10 -> {
        (first as (RowAction) -> Any?).invoke(second as RowAction)
        return Unit
      }
      // Calls the function held in the state with Side.NONE first, then runs the row action.
      11 -> {
        val state = first as State<*>
        val action = second as RowAction
        (state.value as (Side) -> Any?).invoke(Side.NONE)
        action.run.invoke()
        return true
      }
      12 -> {
        val ui = first as ResetUi
        val controller = second as DeviceController
        // With Confirm captured, the controller is reset to Idle only if it still shows Confirm,
        // leaving any newer state untouched; any other captured value dismisses the factory reset.
        if (ui == ResetUi.Confirm) {
          if (controller.resetUi == ResetUi.Confirm) {
            controller.resetUi = ResetUi.Idle
          }
        } else {
          controller.dismissFactoryReset()
        }
        return Unit
      }
      13 -> {
        val model = first as AppModel
        // Creates a profile with one band: a PEAK filter with the values 1000.0, 0.0, 0.71 and
        // enabled, then runs the follow-up callback.
        model.create(listOf(Band(AppModel.bandId(), FilterType.PEAK, 1000.0, 0.0, 0.71, true)), null)
        (second as () -> Any?).invoke()
        return Unit
      }
      14 -> {
        val launcher = first as ManagedActivityResultLauncher<Array<String>, *>
        (second as MutableState<Any?>).value = null
        launcher.launch(arrayOf("text/plain", "application/octet-stream", "*/*"))
        return Unit
      }
      15 -> {
        val actions = first as TuneActions
        val param = second as Param
        actions.sender.leaveAb { actions.sheetState.value = Sheet.Value(param) }
        return Unit
      }
      16 -> {
        val sender = first as Sender
        val profile = second as Profile
        // A run starts only when the sender is foreground, not busy and canAb accepts the profile;
        // otherwise nothing changes.
        if (sender.foreground && !sender.busy && sender.canAb(profile)) {
          sender.abProfileId = profile.id
          sender.failedId = null
          sender.abBusy = true
          // The job is created LAZY and started only after it is assigned, so abJob already holds
          // it before its body runs.
          sender.abJob = sender.abScope.launch(
            start = CoroutineStart.LAZY,
            block = SenderCoroutine(sender, profile, null, 26) as suspend CoroutineScope.() -> Unit,
          )
          sender.abJob?.start()
        }
        return Unit
      }
      17 -> {
        val actions = first as TuneActions
        val id = (second as Profile).id
        actions.sender.leaveAb(TuneEditLambda(id, actions.sheetState))
        return Unit
      }
      else -> error("no body $classId")
    }
  }
}
