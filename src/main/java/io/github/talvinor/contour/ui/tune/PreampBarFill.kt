/*
 * Draws the preamp slider's fill when the control is enabled and has a custom value. Otherwise it
 * shows a dim, centred tune_preamp_invalid_eq message. The fill is anchored at SliderFillStart. In
 * wide mode it is flat and translucent; otherwise it is raised and opaque.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.R
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.RtlKt.SliderFillStart
import io.github.talvinor.contour.ui.lift

@Composable
internal fun BoxWithConstraintsScope.PreampBarFill(
    enabled: Boolean,
    customValue: Double?,
    fraction: Float,
    wide: Boolean,
    shape: RoundedCornerShape,
    palette: Palette,
) {
    if (enabled && customValue != null) {
        // Fill grows from the bar height at fraction 0 to the full width at fraction 1.
        val fillWidth = (maxWidth - maxHeight) * fraction + maxHeight
        val sized = Modifier.align(SliderFillStart).width(fillWidth).fillMaxHeight()
        val lifted = if (wide) Modifier else Modifier.lift(shape, Lift.RAISED)
        val fill = palette.fill
        val fillColor = if (wide) fill.copy(alpha = 0.28f) else fill
        Box(
            sized.then(lifted)
                .background(fillColor, shape),
        )
        // Returning here keeps the message from being drawn together with the fill.
        return
    }
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.tune_preamp_invalid_eq),
            style = Type.segment,
            color = palette.textDim,
            maxLines = 1,
        )
    }
}
