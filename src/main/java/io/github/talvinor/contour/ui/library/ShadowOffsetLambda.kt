/*
 * Linear maps from rowFx.shadow to a shadow offset and an elevation.
 */
package io.github.talvinor.contour.ui.library

internal class ShadowOffsetLambda(
    private val rowFx: RowFx,
) : Function0<Float> {

    /**
     * Shadow 0 gives 2 here and 6 below; shadow 1 gives 5 and 14.
     */
    override fun invoke(): Float =
        2f +
                3f * rowFx.shadow
}

internal class ShadowElevationLambda(
    private val rowFx: RowFx,
) : Function0<Float> {

    override fun invoke(): Float =
        6f +
                8f * rowFx.shadow
}
