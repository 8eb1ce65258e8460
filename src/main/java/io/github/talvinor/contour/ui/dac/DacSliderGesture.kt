/*
 * Installs the slider's pointer handling. Each run of the block builds a fresh LiftGuard, DacFeel
 * and set of Ref holders, then shares them among DacSliderDown, DacSliderRelease, a no-slop tap
 * lambda and DacSliderDrag. These are passed to detectHorizontalDragWithEnds. The moved flag links
 * them: down sets it, release and tap clear it, and the finally block cancels when it is still
 * set.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.ui.kit.DacFeel
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LiftGuard
import io.github.talvinor.contour.ui.kit.detectHorizontalDragWithEnds
import kotlin.jvm.internal.Ref

class DacSliderGesture(
    private val setting: DacSetting,
    private val haptics: Haptics,
    private val min: Int,
    private val max: Int,
    private val centered: Boolean,
    private val cancel: MutableState<() -> Unit>,
    private val valueState: MutableState<Int?>,
    private val start: Int,
    private val applies: MutableState<Boolean>,
    private val blocked: MutableState<() -> Unit>,
    private val move: MutableState<(Int) -> Unit>,
    private val commit: MutableState<(Int) -> Unit>,
    private val sign: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val guard = LiftGuard(density, setting.label)
        // Ref holders let the separate handler objects read and write the same values across
        // events.
        val dragValue = Ref.DoubleRef()
        val feel = DacFeel(min, max, haptics, centered)
        val pull = Ref.FloatRef()
        val moved = Ref.BooleanRef()
        try {
            // The handlers go in positionally as down, release, tap and drag.
            detectHorizontalDragWithEnds(
                DacSliderDown(dragValue, valueState, start, pull, moved, feel, guard, applies, blocked),
                DacSliderRelease(moved, applies, guard, valueState, cancel, move, commit),
                // A press that never passes the slop comes here, not to the release: it clicks,
                // and ends the press so that the finally block does not cancel it later.
                { moved.element = false; if (applies.value) haptics.dragClick(0.7f) },
                DacSliderDrag(applies, dragValue, sign, max, min, this, valueState, move, guard, pull, feel)
            )
        } finally {
            // A drag still in progress when the gesture ends is cancelled
            if (moved.element) {
                cancel.value.invoke()
            }
        }
        return
    }
}
