package io.github.talvinor.contour.ui.library;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import io.github.talvinor.contour.ui.ComposableSingletons$ContourAppKt$$ExternalSyntheticLambda0;

/**
 * Swipe threshold helpers.
 */
public abstract class SwipeThresholdKt {
  public static final ComposableLambdaImpl _lambda$_765509955 = new ComposableLambdaImpl(-765509955, false,
    new ComposableSingletons$ContourAppKt$$ExternalSyntheticLambda0((byte) 18)
  );

  /**
   * Whether a release counts as a full swipe: an anchor exists and the offset is past both the
   * anchor and the threshold.
   */
  public static final boolean fullSwipeArmed(float offset, float threadline, Float anchor) {
    // Both comparisons are strict: an offset exactly on the anchor or threshold does not arm, and
    // a null anchor never arms.
    return anchor != null && offset > anchor && offset > threadline;
  }
}
