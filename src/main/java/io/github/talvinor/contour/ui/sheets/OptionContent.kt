/*
 * Draws one full-width option card whose look follows three inputs from the caller. enabled dims
 * the card and turns off taps, selected swaps the fill and text colors, and a non-null icon key
 * adds a round badge on the right. The card holds no state of its own.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.ui.kit.ProfileIcons

/**
 * Tappable card with a title, an optional subtitle and an optional icon badge. When selected, the
 * card fills with onAccent and both texts turn dark gray.
 * A disabled card is dimmed and ignores taps; [tag] is its test tag.
 */
@Composable
fun Option(
  title: String,
  subtitle: String,
  enabled: Boolean,
  tag: String,
  onClick: () -> Unit,
  selected: Boolean = false,
  icon: String? = null,
) {
  val shape = RoundedCornerShape(18.dp)
  // The test tag comes first so it covers the whole card, and alpha covers everything drawn after
  // it, including the badge. lift comes before clip, so the clip does not bound it, while the
  // selected background is cut to the rounded shape.
  Row(
    Modifier
      .testTag(tag)
      .alpha(if (enabled) 1f else 0.4f)
      .fillMaxWidth()
      .height(74.dp)
      .lift(shape, Lift.RAISED)
      .clip(shape)
      .let { if (selected) it.background(palette.onAccent, RectangleShape) else it }
      .clickable(enabled = enabled, onClick = onClick)
      .padding(horizontal = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The text column takes all the width left after the optional 32 dp badge.
    Column(Modifier.weight(1f)) {
      Text(
        title,
        color = if (selected) Color.DarkGray else palette.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
      )
      // An empty subtitle drops the second line, so the title sits alone and centered in the 74 dp
      // height.
      if (subtitle.isNotEmpty()) {
        Text(
          subtitle,
          color = if (selected) Color.DarkGray else palette.textDim,
          fontSize = 11.sp,
        )
      }
    }
    if (icon != null) {
      Box(
        Modifier
          .size(32.dp)
          .background(palette.accent, CircleShape),
        contentAlignment = Alignment.Center,
      ) {
        // The null content description marks the glyph as decorative for accessibility. The icon
        // key is turned into a vector through ProfileIcons.forKey.
        Icon(
          ProfileIcons.forKey(icon),
          null,
          tint = palette.onAccent,
          modifier = Modifier.size(15.dp),
        )
      }
    }
  }
}
