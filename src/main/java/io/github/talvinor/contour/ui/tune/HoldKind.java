package io.github.talvinor.contour.ui.tune;

/// The kinds of state the hold control can show.
public enum HoldKind {
  /**
   * The declaration order here sets each constant's ordinal.
   */
  TAP_TO_CONNECT,
  SAVING,
  NO_DAC,
  READ_ONLY,
  CHOOSE_SLOT,
  PRESET,
  TAP_TO_READ,
  BLOCKED,
  FAILED,
  ON_DAC,
  SEND
}
