package io.github.talvinor.contour.ui.library;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

/**
 * Swipe threshold helpers.
 */
public abstract class SwipeThresholdKt {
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
