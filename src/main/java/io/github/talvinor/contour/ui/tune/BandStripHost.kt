/*
 * Hosts the band strip in a full-width box 56dp high and hands the box's constraints scope to a
 * new BandStripContentHolder on each composition. The holder can then size the band cells from the
 * measured maximum width.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.kit.Haptics

/** Full-width, 56dp-high box whose content is sized from its constraints by
 * [BandStripContentHolder]. */
internal class BandStripHost(
    private val flags: BandFlags,
    private val selected: Boolean,
    private val shape: RoundedCornerShape,
    private val palette: Palette,
    private val model: AppModel,
    private val tuneActions: TuneActions,
    private val enabled: Boolean,
    private val haptics: Haptics,
    private val expanded: Boolean,
) {
    @Composable
    operator fun invoke() {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(56.dp)) {
            // The arguments are positional: selected fills showAdd, enabled fills locked and
            // expanded fills showRemove. Reordering either parameter list therefore changes which
            // cells appear and how they behave.
            BandStripContentHolder(flags, selected, shape, palette, model, tuneActions, enabled, haptics, expanded)(this)
        }
    }
}
