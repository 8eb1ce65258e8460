package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.talvinor.contour.model.AppModel

/** Composes [GraphNotice] with the given model and modifier. */
internal class GraphNoticeContent(
    private val model: AppModel,
    private val modifier: Modifier,
) {
    /**
     * This wrapper carries the model and modifier so that GraphNotice can be composed later by
     * invoking it.
     */
    @Composable
    operator fun invoke() {
        GraphNotice(model, modifier)
    }
}
