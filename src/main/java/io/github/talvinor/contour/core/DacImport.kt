package io.github.talvinor.contour.core

/** What reading a DAC's EQ gives: the EQ as a profile would hold it, or why it can't be taken. */
sealed interface DacImport {
    /** The EQ, with a warning about what was left out when something was. */
    data class Ready(val eq: ImportedEq, val warning: String? = null) : DacImport

    data class Rejected(val issues: List<String>) : DacImport
}
