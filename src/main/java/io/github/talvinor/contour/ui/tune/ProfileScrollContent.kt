/*
 * Lays out the tune screen body as three sections: the header, sectionTwo and TuneControls.
 * GraphColumnMeasurePolicy measures them together inside a column that scrolls vertically and is
 * padded at the top and sides. The surrounding box's maximum height, in pixels, is passed to the
 * policy along with the top padding.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

/** Scrolling body of the tune screen: three sections laid out together by a multi-content
 * measure policy that knows the available height and the top padding. */
internal class ProfileScrollContent(
    private val topPadding: Dp,
    private val model: AppModel,
    private val profile: Profile,
    private val sender: Sender,
    private val tuneActions: TuneActions,
    private val expanded: Boolean,
    private val enabled: Boolean,
    private val controller: DeviceController,
    private val editor: DacEditor,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val c = boxScope.constraints
        // The height is read from the outer box because verticalScroll gives its content an
        // unbounded maximum height. The policy would otherwise see no finite height.
        val maxH = c.maxHeight
        // The order of this list is the order in which the policy receives the contents.
        val sections = listOf<@Composable () -> Unit>(
            { Header(model, profile, sender, tuneActions, expanded) },
            { sectionTwo(model, profile, sender, enabled) },
            { TuneControls(model, profile, controller, sender, editor, tuneActions, enabled) },
        )
        // The policy is remembered on maxH and topPadding, so a new instance is made only when
        // either of them changes.
        Layout(
            contents = sections,
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = topPadding)
                .padding(horizontal = 16.dp),
            measurePolicy = remember(maxH, topPadding) { GraphColumnMeasurePolicy(maxH, topPadding) },
        )
    }
}
