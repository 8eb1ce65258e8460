/*
 * Shows a single-choice list as a full-height modal bottom sheet, with a title row and a Done
 * action followed by one radio-style row per option. The caller owns the selection. Tapping a row
 * reports its index through onSelect and then closes the sheet, while Done only closes it. Both
 * tap paths call onDismiss only after the hide animation has returned.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.talvinor.contour.R
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChoiceSheet(
  title: String,
  options: List<String>,
  selected: Int?,
  onSelect: (Int) -> Unit,
  onDismiss: () -> Unit,
) {
  // skipPartiallyExpanded opens the sheet straight to full height, so there is no half-open stop.
  val sheetState =
    rememberModalBottomSheetState(
      skipPartiallyExpanded = true,
    )
  val scope = rememberCoroutineScope()
  // The built-in drag handle is turned off and the handle is drawn by hand as the column's first
  // child. A swipe-down or an outside tap calls onDismiss directly, with no hide coroutine.
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    containerColor = palette.surface,
    dragHandle = null,
    shape = RectangleShape,
  ) {
    // The scroll sits outside the navigation-bar and bottom padding, so those insets are part of
    // the scrolled content and the last row can scroll clear of the system bar.
    Column(
      Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .navigationBarsPadding()
        .background(palette.surface)
        .padding(bottom = 16.dp)
        .testTag("choice_sheet"),
    ) {
      // RoundedCornerShape(50) gives a 50 percent corner radius, which turns the 32 by 4 dp bar
      // into a pill.
      Box(
        Modifier
          .padding(top = 8.dp, bottom = 8.dp)
          .width(32.dp)
          .height(4.dp)
          .background(palette.handle, RoundedCornerShape(50))
          .align(Alignment.CenterHorizontally),
      )
      Row(
        Modifier
          .fillMaxWidth()
          .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          title,
          color = palette.text,
          fontSize = 18.sp,
          fontWeight = FontWeight.Bold,
          modifier = Modifier.weight(1f),
        )
        Text(
          stringResource(R.string.action_done),
          color = palette.accentHi,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          modifier =
            Modifier
              .clickable {
                // hide() suspends until the slide-out ends, and onDismiss runs after it. If the
                // coroutine is cancelled during the hide, onDismiss is skipped.
                scope.launch {
                  sheetState.hide()
                  onDismiss()
                }
              }.padding(horizontal = 8.dp, vertical = 6.dp),
        )
      }
      // selected is compared by index, so a null or out-of-range value marks no row. An empty list
      // leaves only the header.
      options.forEachIndexed { i, label ->
        val isSelected = i == selected
        Row(
          Modifier
            .fillMaxWidth()
            .clickable {
              // The choice is reported before the hide starts, so the caller gets the index while
              // the sheet is still animating away.
              onSelect(i)
              scope.launch {
                sheetState.hide()
                onDismiss()
              }
            }.padding(horizontal = 20.dp)
            .padding(vertical = 10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The ring is 20 dp with 3 dp of padding inside it, so the inner dot is 14 dp. The dot
          // uses the accent color when selected and scrim otherwise.
          Box(
            Modifier
              .size(20.dp)
              .border(
                1.5.dp,
                if (isSelected) palette.accentHi else palette.textFaint,
                CircleShape,
              ).padding(3.dp)
              .background(
                if (isSelected) palette.accent else palette.scrim,
                CircleShape,
              ),
          )
          Text(
            label,
            color = palette.text,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(start = 12.dp),
          )
        }
      }
    }
  }
}
