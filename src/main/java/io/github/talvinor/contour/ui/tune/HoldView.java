package io.github.talvinor.contour.ui.tune;

import io.github.talvinor.contour.ui.UiText;

import java.util.List;

import kotlin.collections.EmptyList;

/**
 * What the hold control shows: its kind, label, issues and flags.
 *
 * <p>[mask] selects defaults: bit 8 gives an empty issue list, bit 0x10 forces onDac to false, and
 * eqBlocked is true unless bit 4 is set.
 */
public final class HoldView {
  public final HoldKind kind;
  public final UiText label;
  public final boolean eqBlocked;
  public final List<?> issues;
  public final boolean onDac;

  public HoldView(HoldKind kind, UiText label, List<?> issues, boolean onDac, int mask) {
    // Bit 8 discards the issues argument. For example, mask 0x1C gives no issues, eqBlocked false
    // and onDac false.
    if ((mask & 8) != 0) {
      issues = EmptyList.INSTANCE;
    }
    this.kind = kind;
    this.label = label;
    // No argument sets eqBlocked; only the mask does.
    this.eqBlocked = (mask & 4) == 0;
    this.issues = issues;
    this.onDac = (mask & 0x10) != 0 ? false : onDac;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof HoldView)) return false;
    HoldView view = (HoldView) o;
    return kind == view.kind && label.equals(view.label) && eqBlocked == view.eqBlocked
        && issues.equals(view.issues) && onDac == view.onDac;
  }

  @Override
  public final int hashCode() {
    int result = kind.hashCode() * 31;
    // Combines the same fields that equals compares; keep the two in step.
    result = ((((label.hashCode() + result) * 31 + Boolean.hashCode(eqBlocked)) * 31) + issues.hashCode()) * 31;
    return Boolean.hashCode(onDac) + result;
  }

  @Override
  public final String toString() {
    return "HoldView(kind=" + kind + ", label=" + label + ", eqBlocked=" + eqBlocked + ", issues=" + issues
        + ", onDac=" + onDac + ")";
  }
}
