/*
 * Draws the app's standard button: a rounded box whose modifier chain sets dimming, lift, fill,
 * tap handling and minimum height, with one centred line of label text.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The app's button: a raised rounded block, filled with the accent when [primary]. A disabled
 * button is dimmed and ignores clicks.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
) {
    // Read once so the fill below and the label colour come from the same palette.
    val palette = pal
    // One 14 dp shape is shared by lift, background and clip, so all three follow the same
    // corners.
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before clickable, so the press indication stays inside the corners; padding comes
    // last, so the whole padded block takes taps and stays at least 48 dp tall.
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.4f)
            .lift(shape, Lift.RAISED)
            .background(if (primary) palette.accent else palette.surface2, shape)
            .clip(shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A long label stays on one line and ends in an ellipsis rather than growing the button.
        Text(
            text,
            color = if (primary) palette.onAccent else palette.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = Type.button,
        )
    }
}
