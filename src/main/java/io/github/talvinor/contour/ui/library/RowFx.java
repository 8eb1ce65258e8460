package io.github.talvinor.contour.ui.library;

import androidx.compose.animation.core.Easing;


import kotlin.ranges.RangesKt;
import kotlin.uuid.UuidKt;

/**
 * Animated visual state of one row during a drag or reorder.
 */
public final class RowFx {
  public final ParcelableSnapshotMutableFloatState apart$delegate = new ParcelableSnapshotMutableFloatState(0f);

  public final ParcelableSnapshotMutableFloatState rot$delegate = new ParcelableSnapshotMutableFloatState(0f);

  /** Horizontal scale; 1 is neutral. */
  public final ParcelableSnapshotMutableFloatState sx$delegate = new ParcelableSnapshotMutableFloatState(1f);

  /** Vertical scale; 1 is neutral. */
  public final ParcelableSnapshotMutableFloatState sy$delegate = new ParcelableSnapshotMutableFloatState(1f);

  public final ParcelableSnapshotMutableFloatState dy$delegate = new ParcelableSnapshotMutableFloatState(0f);

  /** Horizontal pivot as a fraction of the row's width. */
  public final ParcelableSnapshotMutableFloatState pivotX$delegate = new ParcelableSnapshotMutableFloatState(.5f);

  public final ParcelableSnapshotMutableFloatState shadow$delegate = new ParcelableSnapshotMutableFloatState(0f);

  public final ParcelableSnapshotMutableFloatState lifted$delegate = new ParcelableSnapshotMutableFloatState(0f);

  public final ParcelableSnapshotMutableFloatState z$delegate = new ParcelableSnapshotMutableFloatState(0f);

  public byte bump;
  public float bumpAmp;
  public long bumpStart;

  // eased across every retarget so that the row glides rather than jumps to the new target
  public float dispFrom;
  public float dispTo;
  public long dispStart;
  /**
   * Stored as a short, so a duration passed to retarget above 32767 wraps.
   */
  public short dispMs = 360;
  /**
   * This curve overshoots, so mid-slide the displacement can pass dispTo before settling on it.
   */
  public Easing dispEase = ReorderKt.NEIGHBOUR;

  /**
   * The displacement at the given time, eased from [dispFrom] to [dispTo] over [dispMs].
   */
  public final float disp$app(long frameNs) {
    final float t = RangesKt.coerceIn((frameNs - dispStart) / (float) dispMs, 0f, 1f);
    // t is clamped, so once the duration has passed the value stays at dispTo.
    return dispFrom + (dispTo - dispFrom) * dispEase.transform(t);
  }

  /**
   * Restart the slide only when the target or duration actually changed, starting from where the
   * row currently is.
   */
  public final void retarget(long frameNs, float to, int ms, Easing ease) {
    // Changing only the easing does not restart the slide; retargeting every frame to the same
    // target keeps the running slide.
    if (to == dispTo && ms == dispMs) return;
    // Sample the current position before the fields change, so the new slide starts where the row
    // is.
    dispFrom = disp$app(frameNs);
    dispTo = to;
    dispStart = frameNs;
    dispMs = (short) ms;
    dispEase = ease;
  }
}
