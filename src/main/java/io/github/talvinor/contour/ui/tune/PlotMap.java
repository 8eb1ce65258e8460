package io.github.talvinor.contour.ui.tune;

import kotlin.ranges.RangesKt;

/**
 * Maps between plot pixels and frequency (log scale, 20 Hz to 20 kHz) or gain (linear).
 *
 * <p>[pad]: the inset on every edge.
 */
public final class PlotMap {
  /** Plot width and height in pixels. */
  public final float w;  public final float h;  public final float pad;

  /** Natural log of the frequency range's ratio. */
  public final double span = Math.log(20000.0 / 20.0);

  public final double gainLo, gainHi, gainSpan;

  public PlotMap(float width, float height, float pad, double gainLo, double gainHi) {
    w = width;       h = height;       this.pad = pad;
    this.gainLo = gainLo;
    this.gainHi = gainHi;
    this.gainSpan = gainHi - gainLo;
  }

  /** Frequency at pixel x, clamped to the plot. */
  public final double f(float x) {
    final float u = RangesKt.coerceIn((x - pad) / (w - 2f * pad), 0f, 1f);
    // For example, u 0.5 gives 20 times the square root of 1000, about 632 Hz.
    return 20.0 * Math.exp(u * span);
  }

  /** Gain at pixel y, clamped to the plot. */
  public final double g(float y) {
    final float u = RangesKt.coerceIn((y - pad) / (h - 2f * pad), 0f, 1f);
    // Pixel y grows downward, so the top edge maps to gainHi.
    return gainHi - u * gainSpan;
  }

  /** Pixel x of a frequency. */
  public final float x(double freq) {
    final double size = w - 2f * pad;
    // Not clamped: frequencies outside 20 Hz to 20 kHz land outside the padding, and a
    // non-positive frequency gives an infinite or NaN position.
    return (float)(Math.log(freq / 20.0) * size / span + pad);
  }

  /** Pixel y of a gain, clamped to the gain range. */
  public final float y(double gain) {
    // Unlike x, gain is clamped, so out-of-range values pin to an edge.
    final double g = RangesKt.coerceIn(gain, gainLo, gainHi);
    final double size = h - 2f * pad;
    return (float)((gainHi - g) * size / gainSpan + pad);
  }
}
