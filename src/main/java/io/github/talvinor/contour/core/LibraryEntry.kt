package io.github.talvinor.contour.core

/** One entry in a library: a profile plus its optional saved state. */
data class LibraryEntry(
    val profile: Profile,
    val saved: LibrarySaved?,
)
