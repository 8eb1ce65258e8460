/*
 * Turns a horizontal drag on the preamp bar into model nudges. Each move adds its pixel distance
 * to a running travel measured in bar widths, and only the change since the last applied target is
 * passed to model.nudge. Start, cancel and end each disengage the model for manual control and
 * touch it with 0.5, while start and moves do nothing when no profile is set. The counters live
 * for one pointer-input run and are reset at each drag start.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LiftGuard
import io.github.talvinor.contour.ui.kit.PreampFeel
import io.github.talvinor.contour.ui.kit.detectHorizontalDragWithEnds

/**
 * Horizontal drag gesture of the preamp bar.
 */
internal class PreampGestureHandler(
    private val haptics: Haptics,
    private val prof: MutableState<Profile?>,
    private val model: AppModel,
    private val sign: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val guard = LiftGuard(density, "PREAMP")
        var travel = 0.0
        // With a 400px bar and sign -1, moves of 40px and then 20px give targets of -0.1 and then
        // -0.15, so nudge receives -0.1 followed by -0.05.
        var applied = 0f
        val feel = PreampFeel(haptics)
        var wrote = false
        detectHorizontalDragWithEnds(
            onDragStart = {
                if (prof.value != null) {
                    model.disengage(forManual = true)
                    model.touch(0.5f)
                    wrote = false
                    travel = 0.0
                    applied = 0f
                    // Haptics are switched off at both start and end; from here on, feel and guard
                    // track the gesture.
                    haptics.toggle(false)
                    feel.start()
                    guard.started()
                }
            },
            onDragCancel = {
                model.disengage(forManual = true)
                model.touch(0.5f)
                wrote = false
            },
            onDragEnd = {
                guard.endedCleanly()
                if (prof.value != null) {
                    model.disengage(forManual = true)
                    model.touch(0.5f)
                    haptics.toggle(false)
                }
            },
            onHorizontalDrag = { _, dx ->
                guard.moved()
                val p = prof.value ?: return@detectHorizontalDragWithEnds
                // Drag distance in bar widths, signed by the bar's direction.
                travel += dx.toDouble() / size.width
                val target = (travel * sign).toFloat()
                val r = model.nudge(target - applied, size.width.toFloat())
                applied = target
                if (r.written) wrote = true
                feel.drag(p, r, guard)
            },
        )
    }
}
