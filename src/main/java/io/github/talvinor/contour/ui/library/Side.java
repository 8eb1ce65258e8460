package io.github.talvinor.contour.ui.library;

/**
 * A side of a row, or none.
 */
public enum Side {
  /**
   * NONE means neither side is involved.
   */
  NONE,
  LEFT,
  RIGHT,
}
