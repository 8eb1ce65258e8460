package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import io.github.talvinor.contour.R
import androidx.compose.material3.SnackbarHostState

// Composable content slots used by ContourApp; classId selects which one is rendered.
class ContourAppLambda0(
    private val classId: Byte,
) {
    /**
     * p1 is the slot's receiver or argument. A classId that doesn't match the argument types
     * throws ClassCastException at the casts below.
     */
    @Composable
    operator fun invoke(
        p1: Any?,
    ) {
        when (classId.toInt()) {
            0 -> {
                val impl = p1 as SnackbarData
                // One shape feeds both lift and the Snackbar, so the lifted outline matches
                // the container's corners.
                val shape = RoundedCornerShape(20.dp)
                val actionLabel = impl.visuals.actionLabel
                // Only 16 of horizontal padding is given; the vertical padding stays at its
                // default.
                val modifier = Modifier.padding(horizontal = 16.dp).lift(shape, Lift.HERO)
                // With a null action the Snackbar draws no action button, so a missing
                // actionLabel hides it.
                val action: (@Composable () -> Unit)? =
                    if (actionLabel == null) {
                        null
                    } else {
                        { TextButton(onClick = { impl.performAction() }) { Text(actionLabel) } }
                    }
                Snackbar(
                    modifier, action, null, shape = shape, containerColor = pal.surface2, contentColor = pal.text,
                ) {
                    Text(impl.visuals.message)
                }
            }
            2 -> {
                p1 as RowScope
                // Resource text with the accent color and segment style. The other
                // resource-backed labels below follow this pattern.
                val segment: TextStyle = Type.segment
                Text(stringResource(R.string.action_retry), color = pal.accent, style = segment)
            }
            3 -> {
                p1 as RowScope
                val segment: TextStyle = Type.segment
                Text(stringResource(R.string.library_save_all), color = pal.accent, style = segment)
            }
            4 -> {
                p1 as RowScope
                // Cancel uses textDim, which sets it apart from the accent-colored actions.
                val segment: TextStyle = Type.segment
                Text(stringResource(R.string.action_cancel), color = pal.textDim, style = segment)
            }
            // Same content as slot 4.
            5 -> {
                p1 as RowScope
                val segment: TextStyle = Type.segment
                Text(stringResource(R.string.action_cancel), color = pal.textDim, style = segment)
            }
            6 -> {
                p1 as RowScope
                // Slots 6 to 14 show fixed English literals with the default color and style,
                // not resource strings.
                Text("Haptics")
            }
            7 -> {
                p1 as RowScope
                Text("Licences")
            }
            8 -> {
                p1 as RowScope
                Text("Ask for USB permission")
            }
            9 -> {
                p1 as RowScope
                Text("Read from DAC")
            }
            10 -> {
                p1 as RowScope
                Text("Send test: band 1 -0.5 dB")
            }
            11 -> {
                p1 as RowScope
                Text("Restore flat")
            }
            12 -> {
                p1 as RowScope
                Text("Write")
            }
            13 -> {
                p1 as RowScope
                Text("Cancel")
            }
            14 -> {
                p1 as RowScope
                Text("Close")
            }
            15 -> {
                p1 as RowScope
                val segment: TextStyle = Type.segment
                Text(stringResource(R.string.action_close), color = pal.accent, style = segment)
            }
            // Slots 16 and 17 are identical plain dividers for lazy list items.
            16 -> {
                p1 as LazyItemScope
                HorizontalDivider()
            }
            17 -> {
                p1 as LazyItemScope
                HorizontalDivider()
            }
            18 -> {
                // Unlike the row labels, this slot runs in a BoxScope and keeps to one line.
                p1 as BoxScope
                val segment: TextStyle = Type.segment
                Text(stringResource(R.string.library_reorder_profiles), color = pal.accent, maxLines = 1, style = segment)
            }
            else -> {
                // Any classId outside 0..18 lands here and renders the cancel label. The first
                // argument must then be a RowScope, or the cast throws.
                p1 as RowScope
                val segment: TextStyle = Type.segment
                Text(stringResource(R.string.action_cancel), color = pal.textDim, style = segment)
            }
        }
    }
}

/** The Cancel label of a text button: textDim, segment style (slot 4). */
val cancelLabel: @Composable RowScope.() -> Unit = { ContourAppLambda0(4)(this) }

/** The Save all label of the sync-all confirm button: accent, segment style (slot 3). */
val saveAllLabel: @Composable RowScope.() -> Unit = { ContourAppLambda0(3)(this) }

/** The Close label of a text button: accent, segment style (slot 15). */
val closeLabel: @Composable RowScope.() -> Unit = { ContourAppLambda0(15)(this) }

/** The one-line Reorder label of the library (slot 18). */
val reorderLabel: @Composable BoxScope.() -> Unit = { ContourAppLambda0(18)(this) }
