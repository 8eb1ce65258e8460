/*
 * Supplies a fixed ladder of grid values and a 6 dB gain ladder for grid lines, plus a test of
 * whether a value has been passed when moving from one point to another, with a small tolerance.
 */
package io.github.talvinor.contour.ui.kit;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import androidx.compose.foundation.gestures.ForEachGestureKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.RecomposeScopeImpl;
import androidx.compose.runtime.State;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.input.pointer.PointerInputEventHandler;
import androidx.compose.ui.input.pointer.SuspendingPointerInputFilterKt;
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.io.FileTreeWalk;
import androidx.compose.runtime.GapComposer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Grid lines and small gesture and haptic helpers.
 */
public abstract class GridKt {
    /**
     * Ten values rising in a 1, 2, 5 pattern per decade, from 20 to 20000.
     */
    public static final double[] GRID_F = new double[]{
            20.0, 50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0, 10000.0, 20000.0};

    // Grid lines at multiples of 6 dB, starting from min and bounded by max.
    public static final List gridDb(double min, double max) {
        // Starts at the smallest multiple of 6 not below min and is cut lazily at max. With min
        // -15 and max 12 this gives -12, -6, 0, 6, 12; a min above max gives an empty list.
        Sequence<Double> steps = SequencesKt.generateSequence(Math.ceil(min / 6.0) * 6.0, step -> step + 6.0);
        return SequencesKt.toList(SequencesKt.takeWhile(steps, step -> step <= max));
    }

    /** Whether a value lies in the half-open span from `from` to `to`, in either direction. */
    public static final boolean reaches(double frequencyHz, double from, double to) {
        boolean reached;
        // Moving up, the end `to` counts and the start `from` does not. From 100 to 200 gives
        // false at 100 and true at 150 and 200. Both bounds sit 1e-9 higher to absorb rounding.
        if (to > from) {
            if (frequencyHz <= from + 1.0E-9d || frequencyHz > to + 1.0E-9d) {
                reached = false;
            } else {
                reached = true;
            }
            return reached;
        }
        // Moving down, or with equal ends, `to` counts and `from` does not. From 200 to 100 gives
        // true at 100 and false at 200. Equal ends never count as reached.
        if (frequencyHz < to - 1.0E-9d || frequencyHz >= from - 1.0E-9d) {
            reached = false;
        } else {
            reached = true;
        }
        return reached;
    }
}
