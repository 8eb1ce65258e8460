package io.github.talvinor.contour.ui.library;

import androidx.compose.animation.core.EasingKt;
import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.ui.unit.Density;

import kotlin.ranges.RangesKt;
import kotlin.uuid.UuidKt;

/**
 * Pixel sizes for a library row's swipe gesture, derived from density and slot count.
 *
 * [progress] is the input the rest keys off: how far the row has been pulled open.
 */
public final class Geo {
  public final int n;

  /** Offset at which the row counts as fully open: 96dp per slot. */
  public final float open;

  public final float inset;
  public final float startSize;
  public final float iconSize;
  public final float raise;
  public final float labelTop;
  public final float settle;

  public Geo(Density d, int slotCount) {
    this.n = slotCount;
    RoundedCornerShape shape = LibraryScreenKt.BLOCK;
    // For example, two slots make the fully open offset 192dp in pixels.
    open = d.toPx_0680j_4(96.0F * slotCount);
    inset = d.toPx_0680j_4(6.0F);
    startSize = d.toPx_0680j_4(13.0F);
    iconSize = d.toPx_0680j_4(LibraryScreenKt.ICON);
    raise = d.toPx_0680j_4(10.0F);
    labelTop = d.toPx_0680j_4(5.0F);
    settle = d.toPx_0680j_4(6.0F);
  }

  /**
   * Smoothstep of x between a and b.
   */
  public static float smooth(final float a, final float b, final float x) {
    final float t = RangesKt.coerceIn((x - a) / (b - a), 0f, 1f);
    return t * t * (3f - 2f * t);
  }

  /**
   * 0 at rest, 1 fully open.
   */
  public final float progress(float offset) {
    // Only negative offsets open the row; any positive offset counts as zero travel.
    final float past = -(offset > 0f ? 0f : offset);
    return RangesKt.coerceIn(past / open, 0f, 1f);
  }

  /**
   * One slot's width.
   *
   * <p>With a single slot it takes the whole revealed width. Otherwise the first slot gets an equal
   * share plus [manualWeight] of the rest, and the remaining slots split what is left equally.
   */
  public final float slotWidth(float offset, float manualWeight, int slot) {
    final float past = -(offset > 0f ? 0f : offset);
    if (n == 1) return past;
    final float carry = past / n;
    // For example, past 300, three slots and manualWeight 0.5 give carry 100, first 200, and each
    // later slot 50.
    final float first = carry + (past - carry) * manualWeight;
    if (slot == 0) return first;
    // n is at least 2 here, since a single slot returned earlier.
    return (past - first) / (n - 1);
  }

  /**
   * How far along its own travel one slot is drawn, 0 to 1.
   *
   * <p>The first slot finishes within the first half of the opening; each later slot starts a
   * little later than the one before it.
   */
  public final float travel(int slot, float offset) {
    if (slot == 0) {
      // Slot 0 reaches 1 when progress hits 0.5.
      return EasingKt.LinearOutSlowInEasing.transform(RangesKt.coerceIn(progress(offset) / 0.5f, 0f, 1f));
    }
    // For example, slot 2 waits until progress 0.16, then spans the remaining 0.84.
    final float delay = slot * 0.08f;
    return EasingKt.FastOutSlowInEasing.transform(RangesKt.coerceIn((progress(offset) - delay) / (1f - delay), 0f, 1f));
  }
}
