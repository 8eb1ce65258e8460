/*
 * Holds two composable bodies chosen by a byte tag, each casting the five untyped fields in its
 * own order. Tag 0 draws the confirm button of the sync-all dialog. Its click runs the
 * ContourAppLambda19 callback with tag 3. Any other tag draws a titled column of full-width choice
 * buttons, one per option string. Callers must pass the fields in exactly the order the chosen
 * branch reads them.
 */
package io.github.talvinor.contour.ui

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.sheets.SheetTitle

import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.LayoutCoordinates

// One class for several composable lambdas; `kind` selects which body runs.
class ContourAppLambda12(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val kind: Byte
) {

  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke() {
    when (kind.toInt()) {
      0 -> {
        val model = first as AppModel
        val scope = second as CoroutineScope
        val context = third as Context
        val snackbarHostState = fourth as SnackbarHostState
        val showSyncAllConfirm = fifth as MutableState<Boolean>
        run {
          // This is the same guard that ContourAppLambda19 checks before sending, so the button is
          // disabled in exactly the cases where the action would do nothing but close the dialog.
          val enabled = !model.loading && !model.loadError && !model.deleting && !model.profiles.isEmpty()
          val modifier = Modifier.testTag("sync_all_confirm")
          // Rebuilt when the model, scope or context change.
          val onClick = remember(model, scope, context) {
            // Tag 3 reaches the else branch of ContourAppLambda19. The arguments are reordered to
            // match that branch's casts: the snackbar state comes second and the context comes
            // last.
            val lambda = ContourAppLambda19(model, snackbarHostState, scope, showSyncAllConfirm, context, 3)
            lambda
          }
          TextButton({ onClick() }, modifier, enabled, content = saveAllLabel)
        }
        return Unit
      }
      else -> {
        val title = first as String
        val options = second as List<*>
        val onSelect = third as Function1<*, *>
        val onDismiss = fourth as Function0<*>
        // Null means no option is marked.
        val selected = fifth as Int?
        run {
          SheetTitle(title)
          options.forEachIndexed { index, option ->
            val label = option as String
            // The key includes the row index, so each row keeps its own remembered action. A new
            // onSelect or onDismiss rebuilds it.
            val onClick = remember(onSelect, index, onDismiss) {
              ContourAppAction(4, index, onSelect, onDismiss)
            }
            // The last argument is true only for the row whose index equals `selected`. For
            // example, a `selected` of 1 marks the second option, and null marks none.
            AppButton(label, { onClick() },
                Modifier.fillMaxWidth(1.0f).testTag("choice_option_$index"),
                true, selected != null && index == selected)
          }
        }
        return Unit
      }
    }
  }
}
