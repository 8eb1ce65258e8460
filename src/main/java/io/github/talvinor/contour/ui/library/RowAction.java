package io.github.talvinor.contour.ui.library;

import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * One action button on a library row.
 */
public final class RowAction {
  /** The button's label. */
  public final int labelRes;

  /** The button's test tag. */
  public final String tag;

  /** The spoken description of the action. */
  public final int descriptionRes;

  /**
   * icon comes before descriptionRes here, unlike the field order; labelRes and descriptionRes are
   * both ints, so swapping them still compiles.
   */
  public RowAction(
    int labelRes, String tag, ImageVector icon, int descriptionRes, Function0<Unit> run
  ) {
    this.labelRes = labelRes;
    this.tag = tag;
    this.descriptionRes = descriptionRes;
    this.icon = icon;
    this.run = run;
  }

  /** The glyph drawn on the button. */
  public final ImageVector icon;

  /** What to do when touched. */
  public final Function0<Unit> run;
}
