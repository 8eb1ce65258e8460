package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider

/**
 * Composable bodies picked by [kind]: the page bar (0), a box that tracks its position and hosts
 * a context menu (1), and the slot-rename confirm button (else).
 */
internal class ContourAppSlot(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
) {
  /**
   * Kind 1 stores state first and modifier last, matching the casts in Content.
   */
  constructor(
      modifier: Modifier,
      state: MutableState<Boolean>,
      impl: @Composable () -> Unit,
      provider: BasicTextContextMenuProvider,
  ) : this(1, state, impl, provider, modifier)

  constructor(
      s: String,
      function: () -> Unit,
      function1: (String) -> Unit,
      state: MutableState<String>,
  ) : this(2, s, function, function1, state)

  constructor(
      state: DefaultPagerState,
      list: List<String>,
      function: (Int) -> Unit,
      modifier: Modifier,
      index: Int,
  ) : this(0, state, list, function, modifier)

  @Composable
  fun Content() {
    when (kind) {
      0 -> {
        val state = first as DefaultPagerState
        val list = second as List<String>
        val function = third as (Int) -> Unit
        val modifier = fourth as Modifier
        PageBar(state, list, function, modifier)
      }
      1 -> {
        val state = first as MutableState<Boolean>
        val impl = second as @Composable () -> Unit
        val provider = third as BasicTextContextMenuProvider
        val modifier = fourth as Modifier
        // Unkeyed, so this callback stays bound to the state from the first composition. The same
        // holds for dismiss below.
        val positionCallback = remember { BasicTextSlotCallback(state) }
        // propagateMinConstraints passes the box's minimum size on to impl.
        Box(modifier = modifier.onGloballyPositioned(positionCallback), propagateMinConstraints = true) {
          impl()
          val dismiss = remember { TooltipSlotCallback(state) }
          provider.ContextMenu(dismiss)
        }
      }
      else -> {
        val s = first as String
        val function = second as () -> Unit
        val function1 = third as (String) -> Unit
        val state = fourth as MutableState<String>
        // A rename is allowed only to a non-empty name different from the current one. With s
        // "Bass", typing "Bass" keeps the button disabled.
        val enabled = state.value.isNotEmpty() && state.value != s
        val modifier = Modifier.testTag("slot_rename_confirm")
        // Not keyed on state, so replacing the state instance keeps the old handler until a
        // callback changes.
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
