/*
 * Applies a `State`'s current value to a receiver chosen by `tag`. Tag 3 treats the receiver as a
 * `LazyListScope` and the value as a list; every other tag treats them as a `GraphicsLayerScope`
 * and a `Float` fraction. The value is read inside `invoke`, so each call sees the latest value
 * rather than one captured when the lambda was built.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

/** Lambdas reading a [State]: graphicsLayer blocks driven by a fraction, and a lazy list's items. */
internal class ContourAppStateLambda(
    private val tag: Int,
    private val current: State<*>,
) : Function1<Any?, Unit> {
    override fun invoke(receiver: Any?) {
        when (tag) {
            0 -> { // fade out and slide down by up to 80dp
                val scope = receiver as GraphicsLayerScope
                // A fraction of 0.25 gives an alpha of 0.75 and a downward shift of 20dp converted
                // to pixels.
                scope.alpha = 1f - (current.value as Float)
                scope.translationY = with(scope) { 80.dp.toPx() } * (current.value as Float)
            }
            1 -> (receiver as GraphicsLayerScope).alpha = current.value as Float
            2 -> (receiver as GraphicsLayerScope).alpha = current.value as Float
            3 -> {
                // Each element is shown through `toString()`, so any element type renders, and a
                // null element shows as "null".
                val lines = current.value as List<*>
                (receiver as LazyListScope).items(lines) { line ->
                    Text(text = line.toString())
                }
            }
            else -> (receiver as GraphicsLayerScope).alpha = current.value as Float
        }
    }
}
