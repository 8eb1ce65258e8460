package io.github.talvinor.contour.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** How many controls currently hold the pager. */
class PagerLock {
    /**
     * Starts at 0. As snapshot state, composables that read the count recompose when it changes.
     */
    var held by mutableIntStateOf(0)
}
