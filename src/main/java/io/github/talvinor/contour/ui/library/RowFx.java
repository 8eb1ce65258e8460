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
  public final void retarget$app(long frameNs, float to, int ms, Easing ease) {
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

  // The states as the Kotlin callers read and write them (fx.apart, fx.dy, ...).
  public final float getApart() { return apart$delegate.getFloatValue(); }
  public final void setApart(float value) { apart$delegate.setFloatValue(value); }
  public final float getRot() { return rot$delegate.getFloatValue(); }
  public final void setRot(float value) { rot$delegate.setFloatValue(value); }
  public final float getSx() { return sx$delegate.getFloatValue(); }
  public final void setSx(float value) { sx$delegate.setFloatValue(value); }
  public final float getSy() { return sy$delegate.getFloatValue(); }
  public final void setSy(float value) { sy$delegate.setFloatValue(value); }
  public final float getDy() { return dy$delegate.getFloatValue(); }
  public final void setDy(float value) { dy$delegate.setFloatValue(value); }
  public final float getPivotX() { return pivotX$delegate.getFloatValue(); }
  public final void setPivotX(float value) { pivotX$delegate.setFloatValue(value); }
  public final float getShadow() { return shadow$delegate.getFloatValue(); }
  public final void setShadow(float value) { shadow$delegate.setFloatValue(value); }
  public final float getLifted() { return lifted$delegate.getFloatValue(); }
  public final void setLifted(float value) { lifted$delegate.setFloatValue(value); }
  public final float getZ() { return z$delegate.getFloatValue(); }
  public final void setZ(float value) { z$delegate.setFloatValue(value); }

  /** The displacement at [frameNs], as the frame loop reads it. */
  public final float disp(long frameNs) { return disp$app(frameNs); }

  /** Restarts the slide toward [to], as the reorder calls it. */
  public final void retarget(long frameNs, float to, int ms, Easing ease) { retarget$app(frameNs, to, ms, ease); }
}
