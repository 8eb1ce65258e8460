/*
 * Renders one of two small Compose bodies chosen by an integer kind: kind 0 draws the page bar
 * from a pager state, page titles, a page callback and a modifier, and any other kind draws the
 * slot-rename OK button. The button and its label each work out the same enable rule from the
 * typed name and the current one, so a change to that rule must be made in both places. A click
 * passes the typed name on, then closes.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.R
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.foundation.layout.Box

/**
 * Composable bodies picked by [kind]: the page bar (0) and the slot-rename confirm button (else).
 */
internal class ContourAppSlot(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
) {
  /**
   * Kind 2 falls into the else branch, so this constructor builds the rename button.
   */
  constructor(
      s: String,
      function: () -> Unit,
      function1: (String) -> Unit,
      state: MutableState<String>,
  ) : this(2, s, function, function1, state)

  constructor(
      state: PagerState,
      list: List<String>,
      function: (Int) -> Unit,
      modifier: Modifier,
      index: Int,
  ) : this(0, state, list, function, modifier)

  @Composable
  fun Content() {
    // Each branch casts the untyped fields in the order its constructor stored them, so a kind
    // paired with the other constructor's arguments fails with ClassCastException.
    when (kind) {
      0 -> {
        val state = first as PagerState
        val list = second as List<String>
        val function = third as (Int) -> Unit
        val modifier = fourth as Modifier
        PageBar(state, list, function, modifier)
      }
      else -> {
        val s = first as String
        val function = second as () -> Unit
        val function1 = third as (String) -> Unit
        val state = fourth as MutableState<String>
        // For example, with the current name "Bass", a typed "" or "Bass" leaves the button
        // disabled, while "Bass 2" enables it.
        val enabled = state.value.isNotEmpty() && state.value != s
        val modifier = Modifier.testTag("slot_rename_confirm")
        // The handler is keyed only on the callbacks because it reads the state's value at click
        // time, so new typing needs no rebuild.
        val onClick = remember(function, function1) { SlotRenameConfirm(function, function1, state) }
        TextButton(
          onClick = onClick,
          modifier = modifier,
          enabled = enabled,
        ) { SlotRenameLabel(s, state) }
      }
    }
  }
}

/** The rename confirm's click: the typed name goes to [onRename], then [onClose] runs. */
internal fun SlotRenameConfirm(
    onClose: () -> Unit,
    onRename: (String) -> Unit,
    name: MutableState<String>,
): () -> Unit = {
  onRename(name.value)
  onClose()
}

/** The rename confirm's label: accent while a new name can be confirmed, faint otherwise. */
@Composable
internal fun SlotRenameLabel(current: String, name: MutableState<String>) {
  val enabled = name.value.isNotEmpty() && name.value != current
  Text(stringResource(R.string.action_ok), color = if (enabled) pal.accent else pal.textMute, style = Type.segment)
}
