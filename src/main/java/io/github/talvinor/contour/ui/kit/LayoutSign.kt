package io.github.talvinor.contour.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/** -1 under a right-to-left layout, otherwise 1. */
@Composable
fun layoutSign(): Float {
    return if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1.0f else 1.0f
}

@Composable
fun sliderSign(): Float {
    // Gives the same sign as layoutSign.
    return if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1.0f else 1.0f
}
