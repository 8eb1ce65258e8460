package io.github.talvinor.contour.core.native_

/** The outcome of commanding a factory reset. */
class FiioResetSent(
  /** An optional note on the outcome. */
  val note: String?,
  /** True if the device echoed the command back. */
  val echoed: Boolean,
) {
  /**
   * Equal only when both the echo flag and the note match; a null note equals only another null
   * note.
   */
  override fun equals(other: Any?): Boolean = this === other || other is FiioResetSent && echoed == other.echoed && note == other.note

  override fun hashCode(): Int = 31 * echoed.hashCode() + (note?.hashCode() ?: 0)

  override fun toString(): String = "FiioResetSent(echoed=$echoed, note=$note)"
}
