/*
 * Runs the press-and-hold gesture that lifts a row and drags it to a new slot in the list. Each
 * gesture's first down is read in the Initial pass, shifted by rootOrigin and hit-tested against
 * rowCoords in the order of reorder.ids. If the finger then stays pressed within touch slop for
 * 150 ms, the handler seeds the drag fields on the shared Reorder object, consumes every later
 * pointer change and calls follow() once the finger has moved far enough. On release it starts a
 * committed fly toward the target slot and schedules bumps on the rows around it.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

internal class ReorderPointerHandler(
    private val reorderEnabled: Boolean,
    private val reorder: Reorder,
    private val rowCoords: HashMap<String, Rect>,
    private val rootOrigin: MutableState<Offset>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // With reordering off, no gesture loop is installed, so rows receive their pointer events
        // untouched.
        if (!reorderEnabled) {
            return
        }
        awaitEachGesture {
            // The Initial pass with requireUnconsumed = false lets this handler see the down
            // before its children do, even when the down is already consumed.
            val down =
                awaitFirstDown(
                    requireUnconsumed = false,
                    pass = PointerEventPass.Initial,
                )
            val dc = reorder
            val layout =
                rootOrigin.value
            // Adding rootOrigin puts the local position in the space it is compared against in
            // rowCoords and later stored in x0/y0.
            val pos =
                down.position + layout
            // Takes the first id whose rectangle holds the point, with left and top edges
            // inclusive and right and bottom exclusive, so a point on a shared border hits only
            // one row. Ids with no rectangle are skipped, and a miss ends the gesture.
            val hit =
                dc.ids.firstOrNull {
                    val r =
                        rowCoords[it]
                    r != null &&
                        pos.y >= r.top &&
                        pos.y < r.bottom &&
                        pos.x >= r.left &&
                        pos.x < r.right
                }
                    ?: return@awaitEachGesture
            val slopV =
                viewConfiguration.touchSlop
            // A release or a move past the touch slop before the timeout means this is no long press
            val early =
                withTimeoutOrNull(150L) {
                    while (true) {
                        val event = awaitPointerEvent()
                        val moved = event.changes.firstOrNull { it.id == down.id }
                        // A pointer missing from the event also counts as an early end.
                        if (moved == null || !moved.pressed ||
                            (moved.position - down.position).getDistance() > slopV
                        ) {
                            break
                        }
                    }
                    true
                }
            // Only a timeout, which yields null, goes on to the lift. A tap released after 80 ms
            // yields true and ends here.
            if (early != null) {
                return@awaitEachGesture
            }
            val id = hit
            // The rectangle is looked up again after the wait. If its entry is gone, the gesture
            // ends.
            val r =
                rowCoords[id]
                    ?: return@awaitEachGesture
            val xLeft =
                r.left
            val w =
                r.right - r.left
            // Only one drag runs at a time. A row already dragged or a drop still flying turns
            // this press into a no-op.
            if (dc.dragId != null) {
                return@awaitEachGesture
            }
            if (dc.flying) {
                return@awaitEachGesture
            }
            val selfIndex =
                dc.ids.indexOf(id)
            // A negative index means the id has left ids, and the drag needs a valid from slot.
            if (selfIndex < 0) {
                return@awaitEachGesture
            }
            // Every per-drag field is reset so nothing carries over from the last drag. from and
            // target both start at the row's own slot, and all finger fields start at the press
            // point.
            dc.dragId = id
            dc.busy = true
            dc.from = selfIndex
            dc.target = selfIndex
            dc.x0 = pos.x
            dc.y0 = pos.y
            dc.fingerX = pos.x
            dc.fingerY = pos.y
            dc.lastFingerX = pos.x
            dc.grabbed = false
            dc.ty = 0f
            dc.cy = 0f
            dc.vy = 0f
            dc.fvx = 0f
            dc.tilt = 0f
            dc.scrolled = 0f
            // This is where across the row the finger pressed, from 0 at the left edge to 1 at the
            // right. A press at x 150 on a row spanning 100 to 300 gives 0.25. A zero-width row
            // falls back to 0.5.
            var grabFrac =
                if (w > 0f) ((pos.x - xLeft) / w).coerceIn(0.0f, 1.0f) else 0.5f
            dc.grabFrac = grabFrac
            dc.liftAt = dc.now
            // Identity mapping with one entry per id, for example [0, 1, 2] for three rows.
            dc.neighbourSlot = IntArray(dc.ids.size) { index -> index }
            val rowFx2 =
                dc.fx(id)
            rowFx2.z = 1.0f
            grabFrac =
                dc.grabFrac
            rowFx2.pivotX = grabFrac
            rowFx2.bump = 0
            // Unless calm is set, the rows directly above and below get bumps of −2.5 and +2.5
            // that start 30 ms from now. getOrNull drops the missing neighbour of the first or
            // last row.
            if (!dc.calm) {
                var oid: String? = dc.ids.getOrNull(selfIndex - 1)
                if (oid != null) {
                    val bumpAt = dc.now + 30L
                    val rowFx = dc.fx(oid)
                    rowFx.bump = 1
                    rowFx.bumpStart = bumpAt
                    rowFx.bumpAmp = -2.5f
                }
                oid = dc.ids.getOrNull(selfIndex + 1)
                if (oid != null) {
                    val bumpAt = dc.now + 30L
                    val rowFx = dc.fx(oid)
                    rowFx.bump = 1
                    rowFx.bumpStart = bumpAt
                    rowFx.bumpAmp = 2.5f
                }
            }
            dc.haptics?.longPress()
            // Every change is consumed in the Initial pass, so children and later passes see the
            // whole drag as consumed.
            while (true) {
                val ev = awaitPointerEvent(PointerEventPass.Initial)
                val change = ev.changes.firstOrNull { it.id == down.id }
                ev.changes.forEach { it.consume() }
                if (change == null || !change.pressed) {
                    val layout2 = reorder
                    val index3 = 170L
                    val landSpring2 = 220L
                    val dragId = layout2.dragId
                    // The drop goes ahead only while a drag is live and no fly is running, so it
                    // cannot restart the landing.
                    if (dragId == null) {
                        return@awaitEachGesture
                    }
                    if (layout2.flying) {
                        return@awaitEachGesture
                    }
                    layout2.flying = true
                    layout2.flyFrom = layout2.cy
                    // The fly end is proportional to the slot distance. Moving from 2 to 4 at
                    // density 2 gives 72 × 2 × 2 = 288, and dropping on the starting slot gives 0.
                    val finalTarget = 72.0f * layout2.density * (layout2.target - layout2.from).toFloat()
                    layout2.flyTo = finalTarget
                    layout2.flyStart = layout2.now
                    layout2.flyMs = 420
                    layout2.flyEase = Reorder.DROP
                    layout2.flyCommit = true
                    layout2.haptics?.dragClick(0.8f)
                    // Unless calm is set, the dragged row gets bump 3 after 150 ms. Rows landing
                    // one slot either side of target get ±3.0 after 170 ms, and rows two slots
                    // away get ±1.4 after 220 ms.
                    if (!layout2.calm) {
                        val ne = layout2.now + 150L
                        val rowFx = layout2.fx(dragId)
                        rowFx.bump = 3
                        rowFx.bumpStart = ne
                        rowFx.bumpAmp = 0.0f
                        val list = listOf(
                            Triple(
                                layout2.target - 1,
                                -3.0f,
                                index3,
                            ),
                            Triple(
                                layout2.target + 1,
                                3.0f,
                                index3,
                            ),
                            Triple(
                                layout2.target - 2,
                                -1.4f,
                                landSpring2,
                            ),
                            Triple(
                                layout2.target + 2,
                                1.4f,
                                landSpring2,
                            ),
                        )
                        for (tuple in list) {
                            val (pos2, fromTail, delay) = tuple
                            var neighbour: String? = null
                            // Slots outside ids have no row. Otherwise ids is scanned, skipping
                            // the dragged row, for the row whose slot after the drop equals pos2.
                            if (pos2 >= 0 && pos2 < layout2.ids.size) {
                                for ((index, candidate) in layout2.ids.withIndex()) {
                                    val i2 = layout2.from
                                    if (index == i2) {
                                        continue
                                    }
                                    val target = layout2.target
                                    // Slot the row occupies once the dragged row lands on its target
                                    val slot =
                                        if (i2 < target && index > i2 && index <= target) {
                                            index - 1
                                        } else if (i2 > target && index >= target && index < i2) {
                                            index + 1
                                        } else {
                                            index
                                        }
                                    if (slot == pos2) {
                                        neighbour = candidate
                                        break
                                    }
                                }
                            }
                            if (neighbour != null) {
                                val bumpAt = layout2.now + delay
                                val fx = layout2.fx(neighbour)
                                fx.bump = 1
                                fx.bumpStart = bumpAt
                                fx.bumpAmp = fromTail
                            }
                        }
                    }
                    // Set 170 ms ahead, the same delay as the nearest neighbour bumps.
                    layout2.landTickAt = layout2.now + 170L
                    return@awaitEachGesture
                }
                val change2 = reorder
                val p = change.position + rootOrigin.value
                // Nothing follows the finger until it has moved more than 4 density-scaled pixels
                // from the press, which is 8 px at density 2. After that, grabbed stays set and
                // every move calls follow().
                if (change2.dragId != null && !change2.flying) {
                    change2.fingerX = p.x
                    change2.fingerY = p.y
                    if (!change2.grabbed && hypot(p.x - change2.x0, p.y - change2.y0) > 4f * change2.density) {
                        change2.grabbed = true
                    }
                    if (change2.grabbed) {
                        change2.follow()
                    }
                }
            }
        }
    }
}
