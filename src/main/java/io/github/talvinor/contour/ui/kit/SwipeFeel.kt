package io.github.talvinor.contour.ui.kit

/** Haptic feel state for a row swipe: the travel since the last tick and the last offset seen. */
class SwipeFeel(val haptics: Haptics) {
    var travel: Float = 0f
    var last: Float = 0f
}
