package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.Dsp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda5
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.ui.pal
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.ln

/** The graph's inset on every edge. */
private val GRAPH_PAD = 12.dp

/**
 * The response of [profile]'s enabled bands over 20 Hz to 20 kHz on a log scale, within the
 * device's gain range, with a node per band; the selected band's node is filled, and a tap selects
 * the band whose node is nearest. While [abBypassed] the DAC plays the flat reference, so the
 * curve is dimmed; [enabled] false leaves the nodes untouchable.
 */
@Composable
fun ResponseGraph(model: AppModel, profile: Profile, modifier: Modifier, abBypassed: Boolean, enabled: Boolean) {
    val caps = model.protocol.caps
    val bands = profile.bands
    val grid = Dsp.DISPLAY_GRID
    val response = remember(bands, caps.shelfForm) { Dsp.responseDb(bands.filter { it.enabled }, caps.shelfForm, grid) }
    val lo = caps.gainMinDb
    val hi = caps.gainMaxDb
    val palette = pal
    val selected = model.selectedBand
    Canvas(
        modifier.testTag("response_graph").pointerInput(bands, enabled) {
            if (!enabled) return@pointerInput
            detectTapGestures { tap ->
                val pad = GRAPH_PAD.toPx()
                val nearest = bands.indices.minByOrNull { abs(x(bands[it].freqHz, size.width.toFloat(), pad) - tap.x) }
                if (nearest != null) {
                    model.selectedBand = nearest
                    model.scheduleState()
                }
            }
        },
    ) {
        val pad = GRAPH_PAD.toPx()
        fun y(db: Double): Float = ((hi - db.coerceIn(lo, hi)) * (size.height - 2 * pad) / (hi - lo) + pad).toFloat()
        drawLine(palette.grid, Offset(pad, y(0.0)), Offset(size.width - pad, y(0.0)), 1.dp.toPx())
        val path = Path()
        response.forEachIndexed { i, db ->
            val px = x(grid.hz[i], size.width, pad)
            val py = y(if (db.isFinite()) db else 0.0)
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        drawPath(path, palette.accent, alpha = if (abBypassed) 0.35f else 1f, style = Stroke(2.dp.toPx()))
        bands.forEachIndexed { i, band ->
            val center = Offset(x(band.freqHz, size.width, pad), y(band.gainDb))
            // A band that is off keeps its node, faint.
            val alpha = if (band.enabled) 1f else 0.35f
            if (i == selected) {
                drawCircle(palette.accent, 7.dp.toPx(), center, alpha = alpha)
            } else {
                drawCircle(palette.text, 6.dp.toPx(), center, alpha = alpha, style = Stroke(1.5.dp.toPx()))
            }
        }
    }
}

/** Pixel x of [freqHz] on a log scale from 20 Hz to 20 kHz across [width] inset by [pad]. */
private fun x(freqHz: Double, width: Float, pad: Float): Float =
    (ln(freqHz / 20.0) / ln(1000.0) * (width - 2 * pad) + pad).toFloat()

/**
 * The A/B button over the graph. A tap starts an A/B run ([profile] played from the DAC's RAM);
 * while it runs the button is lit and shows the side playing, and a tap switches between the
 * profile (A) and the flat reference (B). Leaving A/B puts the DAC back as it was.
 */
@Composable
fun AbButton(sender: Sender, profile: Profile, modifier: Modifier) {
    val running = sender.abProfileId == profile.id
    val shape = RoundedCornerShape(10.dp)
    val palette = pal
    Box(
        modifier.lift(shape, Lift.RAISED).background(if (running) palette.accent else palette.surface2, shape)
            .clickable(enabled = !sender.abBusy) { if (running) sender.switchAb() else AppModelLambda5(sender, profile, 16).invoke() }.testTag("tune_ab").padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(if (!running) "A/B" else if (sender.device.abBypassed) "B" else "A", color = if (running) palette.onAccent else palette.text, style = Type.label)
    }
}

/** The graph's notice (a DAC read that became a profile, say), shown a moment and then faded out. */
@Composable
fun GraphNotice(model: AppModel, modifier: Modifier) {
    val notice = model.graphNotice ?: return
    val alpha = remember(notice) { Animatable(1f) }
    LaunchedEffect(notice) { hideGraphNotice(model, alpha, notice) }
    val shape = RoundedCornerShape(10.dp)
    Text(
        notice.first.asString(),
        modifier.alpha(alpha.value).background(pal.surface2, shape).padding(horizontal = 12.dp, vertical = 6.dp).testTag("graph_notice"),
        color = pal.text,
        style = Type.sub,
    )
}

/** Hold the graph banner briefly, then fade out — but only if no newer notice has replaced it. */
internal suspend fun hideGraphNotice(
    model: AppModel,
    alpha: Animatable<Float, AnimationVector1D>,
    notice: Pair<UiText, Long>,
) {
    // If this coroutine is cancelled during the hold or the fade, the notice is never cleared
    // here.
    delay(1500)
    alpha.animateTo(0f, tween(450))
    // Identity check: a newer notice set during the hold or fade is a different Pair instance,
    // even with equal content, so it is left in place.
    if (model.graphNotice === notice) {
        model.graphNotice = null
    }
}

