package io.github.talvinor.contour.ui.library

import android.provider.Settings
import android.view.View
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min

/**
 * Runs once per entry or exit of reorder mode and animates every row frame by frame until the
 * leave wave has finished for all rows.
 */
internal suspend fun CoroutineScope.reorderFrames(
    reorder: Reorder,
    entering: Boolean,
    view: View,
    openId: MutableState<String?>,
    listState: LazyListState,
    topPx: Float,
    bottomPx: Float,
    rootOrigin: MutableState<Offset>,
    rootBottom: MutableState<Float>,
) {
    if (entering) {
        openId.value = null
        // Calm mode applies when the system animator duration scale is 0, meaning animations are
        // turned off. An unset value counts as 1, so not calm.
        reorder.calm =
            Settings.Global.getFloat(
                view.context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        reorder.enterPending = true
        // A fresh entrance cancels a pending leave wave.
        reorder.leavePending = false
        reorder.running = true
        // Launched separately so the scroll does not hold up the frame loop below.
        launch {
            listState.scrollToItem(0)
        }
    } else if (reorder.running || reorder.enterAt >= 0L) {
        // Leaving only matters if the choreography is running or an enter wave has started.
        reorder.leavePending = true
        reorder.enterPending = false
        reorder.running = true
        // If a card is still lifted when reorder mode ends, fly it back into place and
        // return every other row to rest.
        val leaving = reorder.dragId
        if (leaving != null && !reorder.flying) {
            reorder.ids.forEachIndexed { index, id ->
                if (index != reorder.from) reorder.fx(id).retarget(reorder.now, 0f, 180, Reorder.STANDARD)
            }
            reorder.flying = true
            reorder.flyFrom = reorder.cy
            reorder.flyTo = 0f
            reorder.flyStart = reorder.now
            reorder.flyMs = 180
            reorder.flyEase = Reorder.STANDARD
            reorder.flyCommit = false
            reorder.fx(leaving).bump = 0
        }
    }
    // Drives the reorder choreography one frame at a time while it runs.
    while (reorder.running) {
        withFrameMillis { now ->
            val contentTop = rootOrigin.value.y + topPx
            val contentBottom = rootBottom.value - bottomPx
            // Lift and landing scale follow the spring curve.
            val spring = Reorder.SPRINGY
            // Frame time and the clamped frame delta, shared by the follow, velocity and
            // autoscroll terms.
            reorder.now = now
            // The first frame assumes 16.7 ms. Clamping to 1..64 ms keeps a stalled frame from
            // making the card jump and keeps the divisions below from hitting zero.
            val dt = if (reorder.lastTick == 0L) 16.7f else (now - reorder.lastTick).toFloat().coerceIn(1f, 64f)
            reorder.lastTick = now
            // A wave that starts during the opposite one shifts its phase instead of restarting.
            if (reorder.enterPending) {
                reorder.enterPending = false
                reorder.enterAt =
                    if (reorder.leaveAt >= 0L) {
                        // Mirrors the leave progress. If the leave started 100 ms ago, enterAt
                        // becomes now - 200, so the enter wave resumes 200 ms into its 300 ms. A
                        // finished leave gives enterAt = now.
                        now - (300L - (now - reorder.leaveAt)).coerceIn(0L, 300L)
                    } else {
                        now
                    }
                // leaveAt takes precedence when rows compute their separation, so it must be
                // cleared here.
                reorder.leaveAt = -1L
            }
            if (reorder.leavePending) {
                reorder.leavePending = false
                reorder.leaveAt =
                    if (reorder.enterAt >= 0L) {
                        // Same mirroring in reverse. After 100 ms of entering, leaveAt becomes now
                        // - 200. enterAt is kept, because leaveAt wins wherever both are set.
                        now - (300L - minOf(300L, now - reorder.enterAt)).coerceAtLeast(0L)
                    } else {
                        now
                    }
            }
            if (reorder.dragId != null && reorder.flying && now - reorder.flyStart >= reorder.flyMs) {
                reorder.land()
            }
            val active = reorder.dragId
            if (active != null && !reorder.flying) {
                if (reorder.grabbed) {
                    // Ease the card toward the finger and smooth its velocities and tilt.
                    val prevCy = reorder.cy
                    // Exponential follow with a 42 ms time constant, independent of frame rate. At
                    // dt = 16.7 it closes about a third of the gap.
                    val nextCy = (reorder.ty - prevCy) * (1f - exp(-dt / 42f)) + prevCy
                    // Velocity in px per ms divided by density, then low-pass filtered.
                    val rawVy = (nextCy - prevCy) / dt / reorder.density
                    reorder.vy += (rawVy - reorder.vy) * 0.35f
                    reorder.cy = nextCy
                    val rawFvx = (reorder.fingerX - reorder.lastFingerX) / dt / reorder.density
                    reorder.fvx += (rawFvx - reorder.fvx) * 0.30f
                    // Tilt target combines horizontal finger speed with vertical speed, weighted
                    // by how far off centre the card was grabbed. It is clamped to ±1.4 and eased
                    // with a 90 ms time constant.
                    reorder.tilt +=
                        ((
                            (reorder.fvx * 1.6f - reorder.vy * (reorder.grabFrac - 0.5f).coerceIn(-0.5f, 0.5f) * 3.2f)
                                .coerceIn(-1.4f, 1.4f) - reorder.tilt
                        ) * (1f - exp(-dt / 90f)))
                    // Autoscroll while the finger is within the edge band of the viewport;
                    // speed ramps up toward the edge.
                    val edge = 72f * reorder.density
                    val fingerY = reorder.fingerY
                    val rawScroll =
                        when {
                            // Speed is 0 at the inner edge of the band and the full 16 × density
                            // at the content edge. A finger halfway into the band scrolls at half
                            // speed.
                            fingerY < contentTop + edge ->
                                -(16f * reorder.density) * min(1f, (contentTop + edge - fingerY) / edge)
                            fingerY > contentBottom - edge ->
                                (16f * reorder.density) * min(1f, (fingerY - (contentBottom - edge)) / edge)
                            else ->
                                0f
                        }
                    // px/frame at 60 Hz, scaled to the measured frame delta.
                    val scrollAmount = rawScroll * (dt / 16.7f)
                    if (scrollAmount != 0f) {
                        // dispatchRawDelta returns the amount actually consumed, so scrolled stays
                        // correct at the ends of the list.
                        reorder.scrolled +=
                            listState.dispatchRawDelta(scrollAmount)
                        reorder.follow()
                    }
                }
                // Updated every frame while a card is active, so the next velocity sample covers
                // only one frame.
                reorder.lastFingerX = reorder.fingerX
            }
            // Fire the delayed landing haptic once its time has come.
            if (reorder.landTickAt in 1..now) {
                reorder.landTickAt = -1L
                reorder.haptics?.dragTooth(0.6f)
            }
            // Stays true only if a leave wave exists and no row is still separated.
            var leaving = reorder.leaveAt >= 0L
            val rowCount = reorder.ids.size
            reorder.ids.forEachIndexed { index, id ->
                val fx = reorder.fx(id)
                // Staggered separation of the rows during the enter and leave waves.
                val apartNow =
                    when {
                        reorder.leaveAt >= 0L -> {
                            val x =
                                ((now - reorder.leaveAt - index * 22L) / 300f).coerceIn(0f, 1f)
                            1f - Reorder.SEPARATE.transform(x)
                        }
                        reorder.enterAt >= 0L -> {
                            val x =
                                ((now - reorder.enterAt - index * 22L) / 300f).coerceIn(0f, 1f)
                            Reorder.SEPARATE.transform(x)
                        }
                        else ->
                            0f
                    }
                // Any row still apart keeps the loop running.
                if (apartNow > 0f) leaving = false
                fx.apart = apartNow
                // Staggered settle bounce and rotation after entering; otherwise the
                // separation offset.
                var rowDy: Float
                val rowRot: Float
                // Settle lasts 700 ms per row, with a 35 ms stagger between rows.
                val fieldT = (now - reorder.enterAt - index * 35L) / 700f
                if (reorder.calm || reorder.enterAt < 0L || reorder.leaveAt >= 0L || fieldT >= 1f) {
                    rowDy = apartNow * -3f
                    rowRot = 0f
                } else {
                    rowDy = Reorder.SETTLE_Y.at(fieldT)
                    rowRot = Reorder.SETTLE_R.at(fieldT)
                }
                // One-shot bumps: 1 ripple, 2 squash, 3 landing.
                val bumpAge = now - fx.bumpStart
                var bumpX = 1f
                var scaleY = 1f
                if (!reorder.calm && fx.bump.toInt() != 0) {
                    when (fx.bump.toInt()) {
                        1 ->
                            if (bumpAge in 0L until 480L) {
                                rowDy += Reorder.RIPPLE.at(bumpAge / 480f) * fx.bumpAmp
                            }
                        2 ->
                            if (bumpAge in 0L until 400L) {
                                val s = bumpAge / 400f
                                bumpX = Reorder.SQUASH_X.at(s)
                                scaleY = Reorder.SQUASH_Y.at(s)
                            }
                        3 ->
                            if (bumpAge in 0L until 440L) {
                                val s = bumpAge / 440f
                                bumpX = Reorder.LAND_X.at(s)
                                scaleY = Reorder.LAND_Y.at(s)
                            }
                    }
                    // Bumps expire after 480 ms.
                    if (bumpAge >= 480L) fx.bump = 0
                }
                // Breathe: a slow triangle wave through the breathe curve, starting after
                // the settle; calm mode turns it off.
                val breatheLift: Float
                // Breathing begins once the row's settle ends. Even cycles rise and odd cycles
                // fall, so a full breath takes 5600 ms.
                val breatheT = (now - reorder.enterAt - 700L - index * 35L) / 2800f
                if (reorder.calm || reorder.enterAt < 0L || reorder.leaveAt >= 0L || breatheT <= 0f) {
                    breatheLift = 0f
                } else {
                    val cycle = floor(breatheT)
                    val frac = breatheT - cycle
                    val breatheIn = if (cycle.toInt() % 2 == 0) frac else 1f - frac
                    breatheLift = Reorder.BREATHE.transform(breatheIn)
                }
                val priorDrag = active
                if (id == priorDrag) {
                    // The lifted card: lift scale, follow or fly-home position, tilt and
                    // velocity stretch.
                    val progress = ((now - reorder.liftAt) / 340f).coerceIn(0f, 1f)
                    val shown = if (reorder.calm) 1f else spring.transform(progress)
                    // Lifting adds up to 3% scale.
                    var scale = 1f + .030f * shown
                    var restY = reorder.cy
                    var targetElev = 1f
                    var drag = 0f // vertical stretch from the drag speed
                    if (reorder.flying) {
                        val flightProgress =
                            ((now - reorder.flyStart).toFloat() / reorder.flyMs).coerceIn(0f, 1f)
                        restY =
                            reorder.flyFrom +
                                (reorder.flyTo - reorder.flyFrom) *
                                reorder.flyEase.transform(flightProgress)
                        // The lift scale relaxes on the flight's own clock.
                        val liftNow = now - reorder.flyStart
                        val liftShown =
                            if (reorder.calm) {
                                1f
                            } else {
                                spring.transform((liftNow / 340f).coerceIn(0f, 1f))
                            }
                        // Scale shrinks back from the lifted size as the flight progresses.
                        scale = 1f + .030f * (1f - liftShown)
                        // Elevation fades over the first 300 ms of the flight.
                        targetElev = 1f - (liftNow / 300f).coerceIn(0f, 1f)
                        reorder.tilt *= 0.8f
                        // Once the landing bump has started it owns the scale.
                        if (fx.bump.toInt() == 3 && now >= fx.bumpStart) {
                            scale = 1f
                        }
                    } else if (reorder.grabbed && !reorder.calm) {
                        // Example: a vy of 0.5 gives 0.015 of stretch; the cap is 0.022.
                        drag = (abs(reorder.vy) * .030f).coerceIn(0f, .022f)
                    }
                    fx.dy = reorder.density * rowDy + restY
                    // Calm mode holds the card level.
                    fx.rot = if (reorder.calm) 0f else reorder.tilt
                    // The card narrows as it stretches.
                    fx.sx = (1f - .45f * drag) * (bumpX * scale)
                    fx.sy = (drag + 1f) * (scale * scaleY)
                    // The shadow never drops below the breathe lift.
                    fx.shadow = if (targetElev < breatheLift) breatheLift else targetElev
                    fx.lifted = targetElev
                    fx.z = 1f
                } else {
                    val disp = fx.disp(now)
                    fx.dy = reorder.density * rowDy + disp
                    fx.rot = rowRot
                    fx.sx = bumpX
                    fx.sy = scaleY
                    fx.shadow = breatheLift
                    fx.lifted = 0f
                    fx.z = 0f
                }
            }
            // Once the leave wave has finished for every row, reset all rows and stop.
            if (leaving && reorder.dragId == null && now - reorder.leaveAt > rowCount * 22L + 340L) {
                for (fx in reorder.fx.values) {
                    fx.dispFrom = 0f; fx.dispTo = 0f; fx.dispStart = 0L
                    fx.bump = 0; fx.apart = 0f
                    fx.dy = 0f; fx.rot = 0f; fx.sx = 1f; fx.sy = 1f; fx.pivotX = .5f
                    fx.shadow = 0f; fx.lifted = 0f; fx.z = 0f
                }
                reorder.enterAt = -1L
                reorder.leaveAt = -1L
                // Resetting this makes the next run's first frame use the default 16.7 ms.
                reorder.lastTick = 0L
                reorder.running = false
            }
        }
    }
}
