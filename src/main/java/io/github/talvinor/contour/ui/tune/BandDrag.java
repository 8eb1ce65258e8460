package io.github.talvinor.contour.ui.tune;

import io.github.talvinor.contour.ui.kit.Scale;

/**
 * A drag on a band point.
 */
public final class BandDrag {
  public final Param param;
  public final Scale scale;

  /** The unsnapped value under the finger. */
  public double raw;

  public float speed;
  public boolean pastEnd;

  public BandDrag(Param param, double start, Scale scale) {
    this.param = param;
    this.scale = scale;
    // raw begins at the start value and stays a double, so small drag steps add up unrounded.
    raw = start;
  }
}
