/*
 * Moves a profile one slot in the active list through moveActive: kind 0 targets i - 1 and any
 * other kind i + 1, with no bounds check here, so i of 0 with kind 0 passes -1.
 */
package io.github.talvinor.contour.ui.library

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel

internal class MoveProfileAction(
    private val model: AppModel,
    private val profile: Profile,
    private val i: Int,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val id = profile.id
                val toIndex = i - 1
                model.moveActive(id, toIndex)
            }
            else -> {
                val id = profile.id
                val toIndex = i + 1
                model.moveActive(id, toIndex)
            }
        }
    }
}
