/*
 * Draws a collapsible header row for the archive section of a lazy list, showing a label, a dot
 * separator, the item count and a trailing chevron. The row holds no state: tapping anywhere calls
 * onToggle with the opposite of expanded, and the caller must feed the new value back in.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type

@Composable
fun LazyItemScope.ArchiveHeaderItem(
    count: Int,
    expanded: Boolean,
    palette: Palette,
    onToggle: (Boolean) -> Unit,
) {
    // The same style is reused by all three texts so they line up on one baseline size.
    val label = Type.label
    // The top padding comes before height and clickable, so that 4dp gap stays outside the 56dp
    // tap area, while the 22dp horizontal inset sits inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .height(56.dp)
            .clickable { onToggle(!expanded) }
            .padding(horizontal = 22.dp)
            .testTag("archive_header"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.library_archive_header), color = palette.textDim, style = label)
        Spacer(Modifier.width(8.dp))
        Text("·", color = palette.textMute, style = label)
        Spacer(Modifier.width(6.dp))
        // The count is printed raw, so zero shows as "0".
        Text(count.toString(), color = palette.textMute, style = label)
        // This weighted spacer takes all leftover width, pushing the chevron to the end edge.
        Spacer(Modifier.weight(1f))
        // The chevron points up while expanded and down while collapsed.
        Icon(
            imageVector = if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
            contentDescription = null,
            tint = palette.textDim,
        )
    }
}
