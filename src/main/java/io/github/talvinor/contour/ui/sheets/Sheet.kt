package io.github.talvinor.contour.ui.sheets

import io.github.talvinor.contour.ui.tune.Param

/**
 * The sheet open over the pager: the new-profile sheet, the edit sheet of one profile, the
 * value sheet of one parameter of the selected band (or the preamp), or one band's sheet.
 */
sealed interface Sheet {
    data object New : Sheet

    data class Edit(val id: String) : Sheet

    data class Value(val param: Param) : Sheet

    data class Band(val index: Int) : Sheet
}
