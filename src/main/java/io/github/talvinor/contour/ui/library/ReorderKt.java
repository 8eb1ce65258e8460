package io.github.talvinor.contour.ui.library;

import androidx.compose.animation.core.CubicBezierEasing;

/**
 * Easing curves used while rows are reordered.
 */
public abstract class ReorderKt {
  /**
   * Overshooting curve for neighbouring rows as they shift out of the way.
   */
  public static final CubicBezierEasing NEIGHBOUR = new CubicBezierEasing(.34f, 1.42f, .64f, 1f);
}
