package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel

/** Sets the model's filter type to [type] unless it is already the active one. */
internal class FilterTypeAction(
    private val active: Boolean,
    private val model: AppModel,
    private val type: FilterType,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // Assigns only when the type is not already active, so choosing the current type
            // leaves the model untouched.
            0.toByte() -> if (!active) model.setFilter(type)
            else -> if (!active) model.setFilter(type)
        }
    }
}
