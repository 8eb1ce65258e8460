package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.library.ReorderKt.NEIGHBOUR

import kotlin.math.roundToInt

/**
 * Per-drag reorder state: the ordered ids, the grab geometry, the flight and
 * landing state, and each row's displacement and bump effects. Neighbours slide
 * to make way and tick as they reflow.
 */
internal class Reorder(
    val onMove: (id: String, toIndex: Int) -> Unit
) {
    // The ordered ids; land() mirrors a committed move into them.
    var density = 1f; var ids = listOf<String>(); var running by mutableStateOf(false)
    // Cleared by land() once the dropped row has landed.
    var busy by mutableStateOf(false)
    var dragId = null as String?
    var from = 0; var target = 0
    // Scroll absorbed during the drag is added to the finger travel in follow().
    var x0 = 0f; var fingerX = 0f; var lastFingerX = 0f; var y0 = 0f; var fingerY = 0f; var ty = 0f; var scrolled = 0f; var vy = 0f
    var fvx = 0f
    var cy = 0f
    var tilt = 0f
    var grabFrac = 0.5f
    // When set, neighbours reflow without a bump.
    var calm = false
    // The slot each row was last moved to, so a row bumps only when its slot changes.
    var neighbourSlot = intArrayOf()
    // Each row's displacement and bump effects, by id.
    val fx = HashMap<String, RowFx>()
    // Airborne floater (drop → land): dragId stays set, flying = true.
    var flying = false; var flyFrom = 0f; var flyTo = 0f; var flyStart = 0L; var flyMs: Short = 420; var flyEase: CubicBezierEasing = DROP
    // Whether land() commits the move; a cancelled drag lands without committing.
    var flyCommit = false
    var grabbed = false
    var liftAt = 0L
    var enterAt = -1L
    var leaveAt = -1L
    var enterPending = false
    var leavePending = false
    // Shared frame clock: every row's effects read the same timestamp.
    var lastTick = 0L; var now = 0L
    var landTickAt = -1L

    companion object {
        val SEPARATE = CubicBezierEasing(0.20f, 0.80f, 0.20f, 1.00f)
        val STANDARD = CubicBezierEasing(0.20f, 0.80f, 0.20f, 1.00f)
        val SPRINGY  = CubicBezierEasing(0.34f, 1.60f, 0.64f, 1.00f)
        val DROP     = CubicBezierEasing(0.34f, 1.38f, 0.64f, 1.00f)
        val BREATHE  = CubicBezierEasing(0.42f, 0.00f, 0.58f, 1.00f)

        private val SETTLE_EASE = CubicBezierEasing(0.30f, 0.70f, 0.30f, 1.00f)
        private val SCALE_EASE  = CubicBezierEasing(0.00f, 0.00f, 0.58f, 1.00f)

        // Y settle: rises to -7, dips back and rests at -3.
        val SETTLE_Y = Envelope(floatArrayOf(0f, 0.35f, 0.60f, 0.80f, 1f),
            floatArrayOf(0f, -7f, -2.0f, -3.5f, -3.0f), SETTLE_EASE)
        // Rotation settle: swings to -0.35, +0.25, -0.10, then back to 0.
        val SETTLE_R = Envelope(floatArrayOf(0f, 0.35f, 0.60f, 0.80f, 1f),
            floatArrayOf(0f, -0.35f, 0.25f, -0.10f, 0f), SETTLE_EASE)
        // Ripple: out to 1, back past zero to -0.35, then home.
        val RIPPLE = Envelope(floatArrayOf(0f, 0.30f, 0.65f, 1f),
            floatArrayOf(0f, 1f, -0.35f, 0f), SETTLE_EASE)
        // Squash: X widens slightly while Y compresses, then both ring back to 1.
        val SQUASH_X = Envelope(floatArrayOf(0f, 0.35f, 0.70f, 1f),
            floatArrayOf(1f, 1.006f, 0.998f, 1f), SCALE_EASE)
        val SQUASH_Y = Envelope(floatArrayOf(0f, 0.35f, 0.70f, 1f),
            floatArrayOf(1f, 0.975f, 1.008f, 1f), SCALE_EASE)
        // Landing: starts 3% large on both axes; X eases down while Y dips
        // under 1 before both settle at 1.
        val LAND_X = Envelope(floatArrayOf(0f, 0.40f, 0.72f, 1f),
            floatArrayOf(1.03f, 1.012f, 0.996f, 1f), SCALE_EASE)
        val LAND_Y = Envelope(floatArrayOf(0f, 0.40f, 0.72f, 1f),
            floatArrayOf(1.03f, 0.972f, 1.01f, 1f), SCALE_EASE)
    }
    // Ticks as neighbours reflow during a drag.
    var haptics: Haptics? = null

    // Moves the dragged row with the finger and, when it crosses into a new
    // slot, slides the rows in between to make way.
    fun follow() {
        val size = ids.size
        // Clamps travel to the list's ends in rows of 72 scaled by density: from = 2, size = 5,
        // density = 2 allows -288 to 288.
        ty = (fingerY - y0 + scrolled).coerceIn(72f * density * -from, density * 72f * (size - 1 - from))
        // Picks the nearest slot by rounding: ty = 110 at density 1 is 1.53 rows, so target = from
        // + 2.
        val newTarget = ((ty / (density * 72f)).roundToInt() + from).coerceIn(0, size - 1)
        if (newTarget != target) {
            target = newTarget
            ids.forEachIndexed { i, id ->
                if (i != from) {
                    // Dragging down, rows after from up to target shift up one slot; dragging up,
                    // rows from target to just before from shift down one.
                    val slot = when {
                        from < target && i > from && i <= target -> i - 1
                        from > target && i >= target && i < from -> i + 1
                        else -> i
                    }
                    fx(id).retarget(now, (slot - i) * (density * 72f), 360, NEIGHBOUR)
                    // getOrNull gives null past the array's end, so such rows bump on every
                    // retarget without being recorded.
                    if (neighbourSlot.getOrNull(i) != slot) {
                        if (i < neighbourSlot.size) neighbourSlot[i] = slot
                        if (!calm) {
                            val row = fx(id)
                            row.bump = 2; row.bumpStart = now; row.bumpAmp = 0f
                        }
                    }
                }
            }
            // One tick per slot change, however many rows moved.
            haptics?.dragTooth(0.45f)
        }
    }

    fun fx(id: String): RowFx = fx.getOrPut(id) { RowFx() }

    // Ends the flight: commits the move if asked to, then clears every row's displacement.
    fun land() {
        // No-op when nothing is being dragged.
        val id = dragId ?: return
        // onMove fires before ids is updated, and a drop back on its own slot commits nothing.
        if (flyCommit && target != from) {
            onMove(id, target)
            // Removes, then inserts on a copy: [a,b,c,d] with from = 1, target = 3 gives
            // [a,c,d,b]. target stays in range because follow() clamps it to size - 1.
            ids = ArrayList(ids).apply { add(target, removeAt(from)) }
        }
        // Only rows still in ids are reset, and fx entries for other ids keep their values.
        for (rowId in ids) {
            val row = fx(rowId)
            row.dispFrom = 0f; row.dispTo = 0f; row.dispStart = 0L
        }
        dragId = null
        flying = false
        busy = false
    }
}
