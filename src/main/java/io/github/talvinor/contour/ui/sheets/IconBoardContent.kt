/*
 * Presents the profile icon set as a grid in a modal bottom sheet and reports the key of the
 * tapped icon. The public IconBoard owns the sheet state, a coroutine scope and a showIcons flag,
 * and it hands all of them to the private overload that lays out the grid. A cell tap or the close
 * action given to DoneHandle hides the sheet, then clears showIcons and calls onDismiss. Once
 * showIcons is false, the public function renders nothing on later recompositions.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.ui.kit.ProfileIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The icon board as a sheet over the edit sheet, open until an icon is picked or Done is tapped;
 * the pick is reported through [onSelect], the close through [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconBoard(selected: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  val scope = rememberCoroutineScope()
  // showIcons is remembered at this call site and is never set back to true here. After one close,
  // this composition keeps returning early even if the caller still invokes IconBoard.
  val showIcons = remember { mutableStateOf(true) }
  if (!showIcons.value) return
  // invokeOnCompletion runs whether hide() finishes or is cancelled, so the flag is cleared and
  // onDismiss is called in both cases.
  val close: () -> Unit = {
    scope.launch { sheetState.hide() }.invokeOnCompletion {
      showIcons.value = false
      onDismiss()
    }
  }
  // A swipe-down or an outside tap calls onDismiss straight away and leaves showIcons at true.
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    containerColor = palette.surface,
    dragHandle = { DoneHandle(close) },
  ) {
    // The 14 dp shape is used by each cell for both the lift and the clip, so both share the same
    // corners.
    IconBoard(selected, onSelect, RoundedCornerShape(14.dp), palette, scope, sheetState, onDismiss, showIcons)
  }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
private fun IconBoard(
  selected: String,
  onSelect: (String) -> Unit,
  shape: RoundedCornerShape,
  palette: Palette,
  scope: CoroutineScope,
  sheetState: SheetState,
  onDismiss: () -> Unit,
  showIcons: MutableState<Boolean>,
) {
  // testTagsAsResourceId exposes the icon_ tags as resource ids to UI Automator tests. The scroll
  // sits outside the bottom and navigation-bar padding, so the last row can scroll clear of the
  // system bar.
  Column(
    Modifier
      .fillMaxWidth()
      .semantics { testTagsAsResourceId = true }
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 16.dp)
      .padding(bottom = 20.dp)
      .navigationBarsPadding()
      .testTag("icon_board"),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // Six icons per row; the last row is padded with spacers.
    ProfileIcons.ALL.chunked(6).forEach { rowIcons ->
      Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // Each entry destructures into a key and an image vector. The key drives the highlight,
        // the icon_<key> test tag and the content-description lookup. If selected matches no key,
        // no cell is highlighted.
        rowIcons.forEach { (key, icon) ->
          val on = key == selected
          // lift comes before clip, so the clip does not bound it. The background comes after the
          // clip, so it is drawn inside the rounded shape even though it is given as a rectangle.
          val cellModifier = Modifier
            .weight(1f)
            .height(54.dp)
            .let { if (on) it.lift(shape, Lift.RAISED) else it }
            .clip(shape)
            .background(if (on) palette.accent else palette.surface2, RectangleShape)
            .clickable(onClick = {
              onSelect(key)
              scope
                .launch { sheetState.hide() }
                .invokeOnCompletion {
                  // This runs after the hide completes or is cancelled, the same as close in the
                  // public IconBoard. onSelect has already fired before the hide began.
                  showIcons.value = false
                  onDismiss()
                }
            })
            .semantics { this.selected = on }
            .testTag("icon_$key")
          Box(cellModifier, contentAlignment = Alignment.Center) {
            Icon(
              imageVector = icon,
              contentDescription = stringResource(ProfileIcons.descriptionRes(key)),
              modifier = Modifier.size(30.dp),
              tint = if (on) palette.onAccent else palette.textDim,
            )
          }
        }
        // Pads a short last row to six weighted slots so its cells keep the width of full rows.
        // For example, 14 icons give rows of 6, 6 and 2, and the last row gets 4 spacers.
        repeat(6 - rowIcons.size) { Spacer(Modifier.weight(1f)) }
      }
    }
  }
}
