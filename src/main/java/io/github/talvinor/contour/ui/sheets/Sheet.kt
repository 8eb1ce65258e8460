package io.github.talvinor.contour.ui.sheets

/** The sheet open over the pager: the new-profile sheet or the edit sheet of one profile. */
sealed interface Sheet {
    data object New : Sheet

    data class Edit(val id: String) : Sheet
}
