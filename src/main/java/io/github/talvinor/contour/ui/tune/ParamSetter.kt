package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.Band

/** Applies a fixed value of [param] to a band and returns the result of [Param.set]. */
internal class ParamSetter(
    private val param: Param,
    private val `_value`: Double,
) : (Band) -> Any? {
    /**
     * Every band passed in gets the same captured value, and whatever set returns is passed back
     * unchanged.
     */
    override fun invoke(band: Band): Any? {
        return param.set(band, `_value`)
    }
}
