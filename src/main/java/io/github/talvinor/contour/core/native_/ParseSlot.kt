/*
 * Holds one slot's header values and a band list that callers fill in later.
 */
package io.github.talvinor.contour.core.native_

internal class ParseSlot(
  val slot: Int,
  val count: Int,
  val preamp: Int,
  val name: String?,
) {
  /**
   * Starts empty; its size is not checked against count.
   */
  val bands = ArrayList<FiioRegisters>()
}
