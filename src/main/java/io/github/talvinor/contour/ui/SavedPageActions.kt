/*
 * Follow-up actions after profiles are saved: reporting the saved count in a snackbar and moving
 * the pager.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.R

internal class SavedPageActions {
    suspend fun showSavedSnackbar(
        snackbar: SnackbarHostState,
        context: Context,
        count: Int
    ) {
        // The count goes to getQuantityString twice, once to choose the plural form and once as
        // the format argument.
        snackbar.showSnackbar(
            context.resources.getQuantityString(R.plurals.library_profiles_saved, count, count),
            duration = SnackbarDuration.Short
        )
    }

    /**
     * The count is treated as a page value, not an index: the pager scrolls only if pagesNow
     * contains it.
     */
    suspend fun scrollToSavedPage(
        pagesNow: MutableState<List<Int>>,
        count: Int,
        pager: PagerState
    ) {
        (pagesNow.value.indexOf(count)).takeIf { it >= 0 }?.let { i ->
            pager.animateScrollToPage(i)
        }
    }
}
