package io.github.talvinor.contour.core

import kotlinx.serialization.Serializable

/**
 * A saved EQ profile. The subtitle holds the headphones text; "" as icon stands for the standard
 * app icon. A null preampDb means the preamp is automatic.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val subtitle: String = "",
    val icon: String = "",
    val bands: List<Band>,
    val preampDb: Double? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val archived: Boolean = false,
) {
    /** The preamp as set, or the automatic one for the enabled bands under [form]. */
    fun effectivePreampDb(form: ShelfForm): Double = preampDb ?: Preamp.auto(bands, form).toDouble()
}
