/*
 * Draws one of two text buttons that both write false into the shared Boolean state, hiding
 * whatever that state controls. Tag 0 is the sync-all dialog's cancel button and carries a test
 * tag. Any other tag is a plain close button.
 */
package io.github.talvinor.contour.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.runtime.Composer
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics

// One class for several composable lambdas over the same state; `kind` selects which body runs.
class ContourAppLambda13(
    val state: MutableState<*>,
    val kind: Byte
) {

  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke() {
    when (kind.toInt()) {
      0 -> {
        run {
          // Remembered without keys, so the same click lambda is reused across recompositions.
          val onClick = remember {
            { (state as MutableState<Boolean>).value = false }
          }
          TextButton(onClick, Modifier.testTag("sync_all_cancel"), content = cancelLabel)
        }
        return Unit
      }
      else -> {
        // Same action as the cancel branch; only the label differs and the test tag is absent.
        run {
          val onClick = remember {
            { (state as MutableState<Boolean>).value = false }
          }
          TextButton(onClick, content = closeLabel)
        }
        return Unit
      }
    }
  }
}
