package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableFloatState

/** Writes each animation frame's value into the offset; the velocity is not used. */
internal class SwipeRowOffsetSetter(
    private val offset: MutableFloatState,
) : (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        // Each write is a snapshot state change, so readers of offset see every frame.
        offset.floatValue = value
    }
}
