/*
 * Builds the band strip row for the tune screen. BandStripContent only forwards its fields to
 * BandStrip, while BandStripContentHolder does the measuring. From its host's box scope, the
 * holder works out how wide the band-number area can be once padding and the one or two fixed 44dp
 * cells are taken off. It then picks a fixed or scrolling cell width and lays out BandNumbers, the
 * optional add cell and the remove cell in one clipped, track-coloured row.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.TuneActions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.BandStripPlan
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.sink

import kotlin.math.min

/** Composes [BandStrip] with the given inputs. */
internal class BandStripContent(
    private val model: AppModel,
    private val flags: BandFlags,
    private val tuneActions: TuneActions,
    private val expanded: Boolean,
) {
    @Composable
    operator fun invoke() {
        BandStrip(model, flags, tuneActions, expanded)
    }
}

/** The band strip: the band numbers, then the "+" cell (when shown) and the "−" cell. */
internal class BandStripContentHolder(
    private val flags: BandFlags,
    private val showAdd: Boolean,
    private val shape: RoundedCornerShape,
    private val palette: Palette,
    private val model: AppModel,
    private val tuneActions: TuneActions,
    private val locked: Boolean,
    private val haptics: Haptics,
    private val showRemove: Boolean,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val bandCount = flags.enabled.size
        // Width left for the band numbers after padding and one or two 44dp cells.
        val stripDp = (scope.maxWidth.value - 8.0 - (if (showAdd) 2 else 1) * 44.0).coerceAtLeast(0.0)
        // A further 8dp is taken off before fitting cells. Both widths are clamped at zero, so a
        // very narrow box gives empty widths rather than negative ones.
        val cellsDp = (stripDp - 8.0).coerceAtLeast(0.0)
        // The bands stay still when all of them fit at 36dp. For example, a box 360dp wide with
        // the add cell gives stripDp 264 and cellsDp 256, and 7 bands need 252dp, so they fit.
        val plan = if (bandCount * 36.0 <= cellsDp) {
            BandStripPlan.Plan(false, 36.0, stripDp)
        } else {
            // Scrolling: the widest cell (36dp to 42dp) that fits a whole count of cells plus a half.
            var scrolling = BandStripPlan.Plan(true, 36.0, stripDp)
            // Counting down from one fewer than the band count finds the largest count whose cell
            // stays at least 36dp. With 8 bands and cellsDp 256, a count of 7 gives 34.1dp and 6
            // gives 39.4dp, so the cells are 39.4dp. If no count fits, including when there is
            // only one band, the 36dp scrolling plan stands.
            for (visible in bandCount - 1 downTo 1) {
                val cell = cellsDp / (visible + 0.5)
                if (cell >= 36.0) {
                    scrolling = BandStripPlan.Plan(true, min(cell, 42.0), stripDp)
                    break
                }
            }
            scrolling
        }
        val cellDp = plan.cellDp
        val numbersDp = plan.numbersDp
        Row(
            modifier = Modifier.fillMaxSize().clip(shape).background(palette.track).sink(shape),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            BandNumbers(
                model = model,
                flags = flags,
                actions = tuneActions,
                lockWidth = locked,
                cellW = cellDp.dp,
                scrolls = plan.scroll,
                view = numbersDp.dp,
                modifier = Modifier.width(numbersDp.dp),
            )
            if (showAdd) {
                PmCell(
                    Icons.Rounded.Add,
                    stringResource(R.string.tune_add_band),
                    "chip_add",
                    remember(haptics, model) {
                        // The action is remembered on haptics and model, so the same object is
                        // kept across recompositions until either of them changes.
                        addBandAction(
                            haptics = haptics,
                            model = model,
                        )
                    },
                    locked,
                )
            }
            // The remove cell is always placed. Its last argument comes from showRemove, while the
            // add cell passes locked in that position.
            PmCell(
                Icons.Rounded.Remove,
                stringResource(R.string.tune_delete_band),
                "chip_remove",
                remember(haptics, model) {
                    deleteBandAction(
                        haptics = haptics,
                        model = model,
                    )
                },
                showRemove,
            )
        }
    }
}
