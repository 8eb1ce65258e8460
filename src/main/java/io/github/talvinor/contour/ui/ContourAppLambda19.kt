/*
 * Runs one of three plain callbacks, chosen by tag and exposed through Function0. Tag 0 leaves
 * onboarding by passing Sender.leaveAb an effect built from the scope, the onboarding flag and the
 * pager. Tag 2 reads one DAC setting through the native session and hands the reply to a callback.
 * Any other tag, 3 being the one the confirm button uses, marks every profile's EQ as sent, saves
 * once and reports the count in a snackbar.
 */
package io.github.talvinor.contour.ui

import android.content.Context

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FiioDevice
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.SettingRead
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState
import io.github.talvinor.contour.model.Sender

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.res.ComplexColorCompat
import androidx.compose.ui.unit.LayoutDirection

// One class for several callbacks; `kind` selects which body runs.
class ContourAppLambda19(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val kind: Byte
) : Function0<Any?> {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Any? {
    when (kind.toInt()) {
      0 -> {
        val initialPage = first as Int?
        val sender = second as Sender
        val scope = third as CoroutineScope
        val showOnboarding = fourth as MutableState<*>
        val pagerState = fifth as PagerState
        // The effect gets 0 only when initialPage is exactly 2; null or any other page gives 1.
        val notify = initialPage == null || initialPage != 2
        // The start page is the library (index 1), or the DAC page (index 0) when the app was
        // opened for it; the move is instant and holds the page bar meanwhile.
        sender.leaveAb(ContourAppEffect(scope, showOnboarding as MutableState<Boolean>, if (notify) 1 else 0, pagerState, 1))
        return Unit
      }
      2 -> {
        val session = first as NativeSession
        val target = second as FiioDevice
        val setting = third as DacSetting
        val fiioGet = fourth as SettingRead.FiioGet
        val onResult = fifth as Function1<Any?, Unit>
        // Unlike the other branches, this one returns whatever readOne returns instead of Unit.
        // The decoder and onResult are passed through unchanged.
        return session.readOne(target, setting.id, fiioGet.command, fiioGet.replyData, fiioGet.decode, false, onResult)
      }
      else -> {
        val model = first as AppModel
        val snackbarHostState = second as SnackbarHostState
        val scope = third as CoroutineScope
        val showSyncAllConfirm = fourth as MutableState<Boolean>
        val context = fifth as Context
        // The dialog flag is cleared first, so the dialog closes even when the guard below fails
        // and nothing is sent.
        showSyncAllConfirm.value = false
        val profiles = model.profiles
        var count = 0
        // The guard is checked again because the model can change between drawing the enabled
        // button and the click.
        if (!model.loading && !model.loadError && !model.deleting && !profiles.isEmpty()) {
          // Mark every profile's current EQ as already sent.
          val states = profiles.associateBy({ it.id }, { EqState(it) })
          for ((id, state) in states) {
            model.setSent(id, state)
          }
          // State is saved once after all setSent calls rather than once per profile.
          model.saveStateNow()
          count = states.size
        }
        // The count is above zero only when the guard passed, so no snackbar appears when nothing
        // was sent.
        if (count > 0) {
          // Dismissing the current snackbar keeps the new message from waiting in the queue behind
          // it.
          snackbarHostState.currentSnackbarData?.dismiss()
          // showSnackbar suspends, so it runs in the scope's coroutine while this callback returns
          // at once.
          scope.launch {
            snackbarHostState.showSnackbar(
                message = context.getString(R.string.sync_all_sent_xn, count)
            )
          }
        }
        return Unit
      }
    }
  }
}
