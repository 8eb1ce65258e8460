/*
 * Supplies the Library list's header. `libraryHeaderItem` wraps `LibraryHeader` as a lazy-list
 * item. `libraryHeaderContent` returns a lambda that chooses its layout from the `reordering` flag
 * and the `connected` flag, in that order, so reorder mode wins even while connected. The
 * reordering and connected layouts share the same 36dp row with a 22dp start inset and an 8dp
 * spacer below, so switching between them keeps the header the same height. When neither flag is
 * set, only the 8dp gap remains.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.usb.DeviceController
import java.util.Locale

/**
 * List item that hosts the Library's header.
 */
fun libraryHeaderItem(
    model: AppModel,
    deviceController: DeviceController,
    dacProfileIds: Set<String>,
    actions: LibraryActions,
    connected: Boolean,
): @Composable LazyItemScope.() -> Unit = {
    LibraryHeader(model, deviceController, dacProfileIds, actions, connected)
}

/**
 * Body of the Library's header, keyed on whether reorder mode is active:
 *
 *   - **Reordering**: a single-line drag-to-reorder hint.
 *   - **Connected**: the device protocol name in capitals, followed, when a profile stored on the
 *     DAC is known, by an accent-coloured "<profile> on the DAC" part. The current profile is used
 *     if it is on the DAC, else the first profile that is.
 *   - **Otherwise**: just the bottom spacer.
 *
 * Test tags: `drag_to_reorder` / `library_dac_line`.
 */
fun libraryHeaderContent(
    connected: Boolean,
    deviceController: DeviceController,
    model: AppModel,
    p: Palette,
    dacProfileIds: Set<String>,
): @Composable (Boolean) -> Unit = { reordering ->
    if (reordering) {
        // The row is fixed at 36dp and the label is limited to one line, so the hint cannot grow
        // the header.
        Column {
            Box(
                Modifier.fillMaxWidth().height(36.dp).padding(start = 22.dp, end = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    stringResource(R.string.library_drag_to_reorder),
                    Modifier.testTag("drag_to_reorder"),
                    color = p.textMute,
                    maxLines = 1,
                    style = Type.label,
                )
            }
            Spacer(Modifier.height(8.dp))
        }
    } else if (connected) {
        // Uppercasing with `Locale.ROOT` keeps the protocol name the same on every device,
        // whatever the user's locale.
        val caps = deviceController.protocol.caps.name.uppercase(Locale.ROOT)
        // The current profile takes priority only if its id is on the DAC. For example, if the
        // current profile is not on the DAC but the second entry of `model.profiles` is, that
        // second profile is shown. If `dacProfileIds` is empty, or no profile matches, `shown` is
        // null.
        val shown = model.current?.takeIf { it.id in dacProfileIds }
            ?: model.profiles.firstOrNull { it.id in dacProfileIds }
        val name = shown?.name
        val onDac = stringResource(R.string.library_on_dac)
        // When no profile is found, `header` stays null and the line below shows only the protocol
        // name, with no separator.
        val header = if (name == null) null else stringResource(R.string.library_header_on_dac, name, onDac)
        val firmware = deviceController.info["fw"]?.let { UiText.Core("FW $it").asString() }
        val line = buildAnnotatedString {
            append(caps)
            // A FiiO's firmware, once read with its settings.
            if (firmware != null) append(" $firmware")
            if (header != null) {
                // The middle-dot separator is appended only together with the accent part, so it
                // never dangles at the end of the line.
                append(" \u00b7 ")
                withStyle(SpanStyle(color = p.accent)) {
                    append(header)
                }
            }
        }
        Column {
            Box(
                Modifier.fillMaxWidth().height(36.dp).padding(start = 22.dp, end = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The ellipsis and single line keep a long profile name from wrapping out of the
                // fixed-height row. The protocol name sits at the start of the line, so it remains
                // visible while the profile part is cut off.
                Text(
                    line,
                    Modifier.testTag("library_dac_line"),
                    color = p.textDim,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Type.label,
                )
            }
            Spacer(Modifier.height(8.dp))
        }
    } else {
        // Keeps an 8dp gap above the list items when there is nothing to show.
        Spacer(Modifier.fillMaxWidth().height(8.dp))
    }
}
