/*
 * Builds each text style in one factory, s, which pairs a weight with a size in sp and letter
 * spacing in em, always in the same family and text direction.
 */
package io.github.talvinor.contour.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * The typographic roles, all set in the [Display] family.
 */
object Type {
    /**
     * Negative tracking pulls the letters of the two large titles closer together; -0.01em at 38sp
     * is about -0.38sp per character.
     */
    val screenTitle = s(size = 38, weight = FontWeight.Bold, tracking = (-0.01).em)
    val profileTitle = s(size = 30, weight = FontWeight.Bold, tracking = (-0.01).em)

    val value = s(size = 18, weight = FontWeight.SemiBold, tracking = 0.02.em)
    /**
     * At 7sp this is the smallest style here.
     */
    val paramLabel = s(size = 7, weight = FontWeight.SemiBold, tracking = 0.08.em)
    val chip = s(size = 20, weight = FontWeight.SemiBold)
    val rowName = s(size = 18, weight = FontWeight.Bold, tracking = (-0.015).em)
    val button = s(size = 17, weight = FontWeight.Bold, tracking = 0.04.em)
    val segment = s(size = 13, weight = FontWeight.SemiBold, tracking = 0.06.em)
    val label = s(size = 12, weight = FontWeight.SemiBold, tracking = 0.08.em)
    /**
     * Has the widest tracking here: 0.14em at 11sp adds about 1.54sp between characters.
     */
    val sub = s(size = 11, weight = FontWeight.Medium, tracking = 0.14.em)
    val small = s(size = 10, weight = FontWeight.SemiBold, tracking = 0.08.em)

    // Reference-graph view labels.
    val graph = s(size = 11, weight = FontWeight.Medium)
    // Bold node labels.
    val node = s(size = 12, weight = FontWeight.Bold)

    /**
     * Tracking defaults to 0.em, so chip, graph and node get no extra spacing; sizes in sp follow
     * the user's font-scale setting.
     */
    fun s(
        size: Int,
        weight: FontWeight,
        tracking: TextUnit = 0.em,
    ) = TextStyle(
        fontFamily = Display,       // single family
        fontWeight = weight,
        fontSize = size.sp,
        letterSpacing = tracking,
        textDirection = TEXT_DIRECTION,
    )
}
