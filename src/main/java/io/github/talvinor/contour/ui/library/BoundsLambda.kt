/*
 * Keeps a shared map from string keys to window-space rectangles current. BoundsLambda writes its
 * key's entry on every layout callback, and BoundsDisposeLambda removes it, so both must share one
 * map and key.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class BoundsLambda(
    private val bounds: HashMap<String, Rect>,
    private val key: String,
) : (LayoutCoordinates) -> Unit {

    override fun invoke(coordinates: LayoutCoordinates) {
        // Each call overwrites the previous rect, so the map holds only the latest layout for key.
        bounds[key] = coordinates.boundsInWindow()
    }
}

/** Drops the recorded bounds for [key] when the effect leaves the composition. */
internal class BoundsDisposeLambda(
    private val bounds: HashMap<String, Rect>,
    private val key: String,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        scope.onDispose { bounds.remove(key) }
}
