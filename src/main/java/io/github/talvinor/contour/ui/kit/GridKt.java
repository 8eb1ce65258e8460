package io.github.talvinor.contour.ui.kit;

import androidx.compose.foundation.gestures.ForEachGestureKt;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.RecomposeScopeImpl;
import androidx.compose.runtime.State;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.input.pointer.PointerInputEventHandler;
import androidx.compose.ui.input.pointer.SuspendingPointerInputFilterKt;
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.io.FileTreeWalk;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.time.InstantKt$$ExternalSyntheticLambda0;

import kotlinx.coroutines.flow.internal.ChannelFlow$collect$2;

/**
 * Grid lines and small gesture and haptic helpers.
 */
public abstract class GridKt {
    /**
     * Ten frequency grid lines in a 1-2-5 pattern per decade, from 20 Hz to 20 kHz.
     */
    public static final double[] GRID_F = new double[]{
            20.0, 50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0, 10000.0, 20000.0};

    /** Launches an effect that follows the position towards the target with haptics. */
    public static final void SegmentTravel(State position, int target, GapComposer composer,
                                           int changed) {
        position.getClass();
        composer.startRestartGroup(1019875719);
        // Each parameter takes two bits here: position gives 4 when changed and 2 when not, target
        // gives 32 or 16.
        int dirty = (composer.changed(position) ? 4 : 2) | changed | (composer.changed(target) ? 32 : 16);
        // Bit 1 forces a run. Otherwise the body is skipped only when both parameters report
        // unchanged, since 2 | 16 is 18.
        if (composer.shouldExecute(dirty & 1, (dirty & 19) != 18)) {
            Haptics haptics = (Haptics) composer.consume(HapticsKt.LocalHaptics);
            // Held as updated state, so the running effect reads a new target without being
            // relaunched.
            MutableState currentTarget = Updater.rememberUpdatedState(Integer.valueOf(target), composer);
            boolean positionChanged = (dirty & 14) == 4;
            boolean invalid = composer.changed(currentTarget) | positionChanged | composer.changedInstance(haptics);
            Object remembered = composer.rememberedValue();
            // The effect block is rebuilt on first composition and whenever the target holder, the
            // position or the haptics instance changes.
            if (invalid || remembered == Composer$Companion.Empty) {
                Object value = new ChannelFlow$collect$2(position, currentTarget, haptics, null, (byte) 23);
                composer.updateRememberedValue(value);
                remembered = value;
            }
            // Keyed on Unit, so the effect starts when this enters composition and later
            // recompositions do not restart it.
            Updater.LaunchedEffect(composer, Unit.INSTANCE, (Function2) remembered);
        } else {
            composer.skipToGroupEnd();
        }
        RecomposeScopeImpl endRestartGroup = composer.endRestartGroup();
        if (endRestartGroup != null) {
            // When recomposed, the function runs again with the same position, target and changed
            // flags.
            endRestartGroup.block = new SegmentTravelKt$$ExternalSyntheticLambda0(position, target, changed);
        }
    }

    /**
     * Horizontal drag detection that also reports the drag's start, end and cancel.
     */
    public static final Object detectHorizontalDragWithEnds(SuspendingPointerInputModifierNodeImpl pointerScope,
                                                            Function1 onDragStart, Function1 onDragEnd,
                                                            Function1 onDragCancel,
                                                            Function2 onHorizontalDrag,
                                                            Continuation completion) {
        Object awaitEachGesture = ForEachGestureKt.awaitEachGesture(pointerScope, new LiftGuardKt$detectHorizontalDragWithEnds$3(onDragCancel, onDragStart, onHorizontalDrag, onDragEnd, null), completion);
        // Passes the suspension marker back so the caller's coroutine suspends; once gestures
        // finish, the result is Unit.
        if (awaitEachGesture == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return awaitEachGesture;
        }
        return Unit.INSTANCE;
    }

    // Grid lines at multiples of 6 dB, starting from min and bounded by max.
    public static final List gridDb(double min, double max) {
        // The first line is min rounded up to a multiple of 6. For example, min -15 gives -12.
        Sequence steps = SequencesKt.generateSequence(Math.ceil(min / 6.0) * 6.0, new InstantKt$$ExternalSyntheticLambda0((byte) 10));
        Scale$$ExternalSyntheticLambda1 predicate = new Scale$$ExternalSyntheticLambda1(max, (byte) 1);
        return SequencesKt.toList(new FileTreeWalk(steps, predicate, (byte) 2));
    }

    public static final Modifier pressStart(Modifier modifier, boolean enabled,
                                            Function0 onPress, GapComposer composer, int changed, int defaults) {
        modifier.getClass();
        onPress.getClass();
        // Bit 1 of defaults means enabled was not passed, so it becomes true.
        boolean enabled2 = ((defaults & 1) != 0 ? true : enabled);
        MutableState latestOnPress = Updater.rememberUpdatedState(onPress, composer);
        if (!enabled2) {
            // The two branches use different group keys, so their remembered slots never mix when
            // enabled toggles.
            composer.startReplaceGroup(-1091123211);
        } else {
            composer.startReplaceGroup(-1091122718);
            // Rebuilt only when the updated-state holder changes. The handler reads onPress
            // through it, so a new lambda needs no new handler.
            boolean invalid = composer.changed(latestOnPress);
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer$Companion.Empty) {
                remembered = new PagerLockKt$holdsPager$1(latestOnPress, (byte) 9);
                composer.updateRememberedValue(remembered);
            }
            PointerInputEventHandler handler = (PointerInputEventHandler) remembered;
            // Keyed on Unit, so a new onPress does not restart pointer input. When disabled, the
            // modifier comes back unchanged.
            modifier = SuspendingPointerInputFilterKt.pointerInput(modifier, Unit.INSTANCE, handler);
        }
        composer.end(false);
        return modifier;
    }

    /** Whether a value lies in the half-open span from `from` to `to`, in either direction. */
    public static final boolean reaches(double frequencyHz, double from, double to) {
        boolean reached;
        // Ascending: true for from < value <= to. For example, from 100 and to 200 give false at
        // 100 and true at 200.
        if (to > from) {
            if (frequencyHz <= from + 1.0E-9d || frequencyHz > to + 1.0E-9d) {
                reached = false;
            } else {
                reached = true;
            }
            return reached;
        }
        // Descending: true for to <= value < from. Equal ends never match. In both directions the
        // 1e-9 slack counts values near to as reached and values near from as not.
        if (frequencyHz < to - 1.0E-9d || frequencyHz >= from - 1.0E-9d) {
            reached = false;
        } else {
            reached = true;
        }
        return reached;
    }
}
