package io.github.talvinor.contour.ui

/**
 * Calls [callback] with [value] when [kind] is 0, otherwise with its negation.
 */
internal class ContourAppToggle(
    private val callback: (Boolean) -> Unit,
    private val value: Boolean,
    private val kind: Int,
) : () -> Unit {
  override fun invoke() {
    // Only kind 0 passes value unchanged. The value is captured at construction, so every call
    // sends the same result.
    when (kind) {
      0 -> callback(value)
      1 -> callback(!value)
      else -> callback(!value)
    }
  }
}
