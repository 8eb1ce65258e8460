/*
 * Wraps the per-band flag list as a value whose equality, hash and text all come from the list
 * alone.
 */
package io.github.talvinor.contour.ui.tune;

import java.util.ArrayList;

/**
 * Which bands are enabled.
 */
public final class BandFlags {
  public final ArrayList<Boolean> enabled;

  public BandFlags(ArrayList<Boolean> enabled) {
    // Keeps the caller's list itself, so later edits to it change equality and hash.
    this.enabled = enabled;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BandFlags)) return false;
    return enabled.equals(((BandFlags) o).enabled);
  }

  @Override
  public final int hashCode() {
    return enabled.hashCode();
  }

  @Override
  public final String toString() {
    return "BandFlags(enabled=" + enabled + ")";
  }
}
