package io.github.talvinor.contour.ui.kit;

import androidx.compose.runtime.ParcelableSnapshotMutableIntState;

/** How many controls currently hold the pager. */

public final class PagerLock {
    /**
     * Starts at 0. As snapshot state, composables that read the count recompose when it changes.
     */
    public final ParcelableSnapshotMutableIntState held$delegate = new ParcelableSnapshotMutableIntState(0);
}
