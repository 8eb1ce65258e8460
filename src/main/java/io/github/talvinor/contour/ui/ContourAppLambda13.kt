package io.github.talvinor.contour.ui

import androidx.compose.material3.TextButton
import androidx.compose.material3.`TooltipKt$$ExternalSyntheticLambda1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.DialogLayout
import androidx.compose.ui.window.`PopupLayout$$ExternalSyntheticLambda4`

// One class for several composable lambdas over the same state; `kind` selects which body runs.
class ContourAppLambda13(
    val state: MutableState<*>,
    val kind: Byte
) : Function2<Any?, Any?, Any?> {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
    when (kind.toInt()) {
      0 -> {
        val composer = composerArg as Composer
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
          var onClick = composer.rememberedValue()
          // No keys: the callback stays bound to the `state` given on first composition.
          if (onClick === Composer.Empty) {
            onClick = `TooltipKt$$ExternalSyntheticLambda1`(state, 12.toByte())
            composer.updateRememberedValue(onClick)
          }
          TextButton(onClick as () -> Unit, Modifier.testTag("sync_all_cancel"), false,
              null, null, null, UiTextKt.`_lambda$_703359495`, composer, 805306422, 508)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      1 -> {
        val composer = composerArg as Composer
        val changed = changedArg as Int
        // Same skip rule as the other kinds: low bits 2 mean unchanged inputs.
        if (composer.shouldExecute(1 and changed, (changed and 3) != 2)) {
          var onSemantics = composer.rememberedValue()
          if (onSemantics === Composer.Empty) {
            onSemantics = `PopupLayout$$ExternalSyntheticLambda4`(6.toByte())
            composer.updateRememberedValue(onSemantics)
          }
          // state.value is read during composition, so assigning new content to `state` recomposes
          // the dialog.
          DialogLayout(Modifier.semantics(false, onSemantics as SemanticsPropertyReceiver.() -> Unit),
              state.value as Function2<Composer, Int, Unit>, composer, 0)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      else -> {
        val composer = composerArg as Composer
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
          var onClick = composer.rememberedValue()
          // Remembered once, so a new `state` instance is not picked up by this callback.
          if (onClick === Composer.Empty) {
            onClick = `TooltipKt$$ExternalSyntheticLambda1`(state, 18.toByte())
            composer.updateRememberedValue(onClick)
          }
          TextButton(onClick as () -> Unit, null, false, null, null, null,
              UiTextKt.`_lambda$_2034188331`, composer, 805306374, 510)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
    }
  }
}
