/*
 * Adapts a Boolean callback into a no-argument action that passes false for every tag.
 */
package io.github.talvinor.contour.ui

/** Calls [flag] with false. */
internal class FalseFlagAction(
    private val tag: Int,
    private val flag: (Boolean) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        when (tag) {
            0 -> flag(false)
            else -> flag(false)
        }
    }
}
