package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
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
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.Dsp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda5
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.ui.kit.GridKt
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.kit.NodeFeel
import io.github.talvinor.contour.ui.kit.Scale
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.ui.pal
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.exp

/** The graph's inset on every edge. */
internal val GRAPH_PAD = 12.dp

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
    val haptics = LocalHaptics.current
    val density = LocalDensity.current.density
    Canvas(
        modifier.testTag("response_graph")
            // One undo step a gesture: opened on the first finger down, closed when none is down.
            .pointerInput(model, TuneGestureHandler(model, false))
            .pointerInput(model, TuneGestureHandler(model, true))
            .pointerInput(bands, enabled) {
                if (!enabled) return@pointerInput
                detectTapGestures { tap ->
                    val map = PlotMap(size.width.toFloat(), size.height.toFloat(), GRAPH_PAD.toPx(), lo, hi)
                    val nearest = bands.indices.minByOrNull { abs(map.x(bands[it].freqHz) - tap.x) }
                    if (nearest != null) {
                        model.selectedBand = nearest
                        model.scheduleState()
                    }
                }
            }
            .pointerInput(model, enabled, lo, hi) {
                if (enabled) dragNode(model, haptics, density, lo, hi)
            },
    ) {
        val map = PlotMap(size.width, size.height, GRAPH_PAD.toPx(), lo, hi)
        drawLine(palette.grid, Offset(map.pad, map.y(0.0)), Offset(size.width - map.pad, map.y(0.0)), 1.dp.toPx())
        val path = Path()
        response.forEachIndexed { i, db ->
            val px = map.x(grid.hz[i])
            val py = map.y(if (db.isFinite()) db else 0.0)
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        drawPath(path, palette.accent, alpha = if (abBypassed) 0.35f else 1f, style = Stroke(2.dp.toPx()))
        bands.forEachIndexed { i, band ->
            val center = Offset(map.x(band.freqHz), map.y(band.gainDb))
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

/** How near the selected band's node a drag must start to take it. */
private val NODE_REACH = 28.dp

/**
 * A drag on the selected band's node: across moves its frequency, up and down its gain (a pass
 * filter has none), each from the unsnapped value under the finger (BandDrag), snapped to the
 * value's step and held to the device's range, with the node's feel. A drag that starts away
 * from the node is left to the page.
 */
private suspend fun PointerInputScope.dragNode(model: AppModel, haptics: Haptics, density: Float, lo: Double, hi: Double) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val map = PlotMap(size.width.toFloat(), size.height.toFloat(), GRAPH_PAD.toPx(), lo, hi)
        val index = model.selectedBand
        val band = model.current?.bands?.getOrNull(index) ?: return@awaitEachGesture
        if ((down.position - Offset(map.x(band.freqHz), map.y(band.gainDb))).getDistance() > NODE_REACH.toPx()) return@awaitEachGesture
        down.consume()
        val caps = model.protocol.caps
        val freq = BandDrag(Param.FREQ, band.freqHz, Param.FREQ.scaleFor(caps, band.type) ?: Scale.FREQ)
        val gain = if (Proven.isPass(band.type)) null else BandDrag(Param.GAIN, band.gainDb, Param.GAIN.scaleFor(caps, band.type) ?: Scale.GAIN)
        val feel = NodeFeel(haptics, freq.scale, gain?.scale ?: Scale.GAIN, lo, hi, map.w, density)
        feel.pick(band.freqHz, band.gainDb)
        drag(down.id) { change ->
            val moved = change.positionChange()
            change.consume()
            val now = model.current?.bands?.getOrNull(index) ?: return@drag
            val speed = (moved.getDistance() / (8.dp.toPx())).coerceIn(0f, 1f)
            freq.raw *= exp(moved.x / (map.w - 2f * map.pad) * map.span)
            freq.speed = speed
            freq.pastEnd = freq.raw !in freq.scale.min..freq.scale.max
            val hz = freq.scale.quantize(freq.raw).coerceIn(freq.scale.min, freq.scale.max)
            var db = now.gainDb
            if (gain != null) {
                gain.raw -= moved.y * map.gainSpan / (map.h - 2f * map.pad)
                gain.speed = speed
                gain.pastEnd = gain.raw !in gain.scale.min..gain.scale.max
                db = gain.scale.quantize(gain.raw).coerceIn(gain.scale.min, gain.scale.max)
            }
            if (hz != now.freqHz || db != now.gainDb) model.setBand(index, now.copy(freqHz = hz, gainDb = db))
            feel.moveTo(hz, db, speed)
        }
    }
}

/** The node taken up: its texture, a pack of grains. */
private fun NodeFeel.pick(hz: Double, db: Double) {
    f = hz
    g = db
    fDone = 0
    gDone = 0
    zeroArmed = abs(db) > 1e-9
    haptics.dragGrain(0.15f, count = 5)
}

/**
 * The node moved to [hz] and [db]: a click on arriving at a range's end, a click crossing 0 dB, a
 * tooth on a gain grid line or a frequency line (firmer on a decade), else a grain each step:
 * the gain's strongest near 0 dB, the frequency's firmer towards the treble, as the haptics lab
 * previews them.
 */
private fun NodeFeel.moveTo(hz: Double, db: Double, speed: Float) {
    val lastHz = f
    val lastDb = g
    f = hz
    g = db
    this.speed = speed
    fun wall(v: Double, scale: Scale) = if (v <= scale.min + 1e-9) -1 else if (v >= scale.max - 1e-9) 1 else 0
    val fWall = wall(hz, freqScale)
    val gWall = wall(db, gainScale)
    val away = (abs(db) / limitDb).toFloat().coerceIn(0f, 1f)
    val fret = GridKt.GRID_F.firstOrNull { GridKt.reaches(it, lastHz, hz) }
    when {
        fWall != 0 && fWall != fDone && hz != lastHz || gWall != 0 && gWall != gDone && db != lastDb -> haptics.dragClick(0.7f)
        zeroArmed && db != lastDb && GridKt.reaches(0.0, lastDb, db) -> {
            zeroArmed = false
            haptics.dragClick(0.6f)
        }
        db != lastDb && lines.any { GridKt.reaches((it as Number).toDouble(), lastDb, db) } -> haptics.dragTooth(0.9f - 0.2f * away)
        fret != null -> haptics.dragTooth(if (fret == 100.0 || fret == 1000.0 || fret == 10000.0) 0.85f else 0.58f)
        db != lastDb -> haptics.dragGrain(0.12f - 0.03f * away)
        hz != lastHz -> haptics.dragGrain(0.11f + 0.16f * freqScale.toPos(hz))
    }
    fDone = fWall
    gDone = gWall
    if (abs(db) >= 0.1) zeroArmed = true
}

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

