package io.github.talvinor.contour.model

import io.github.talvinor.contour.ui.UiText

/**
 * EQ text shared with or opened in the app: the text, the name it came with, or why it can't be
 * read.
 */
class Incoming(
    val payload: String?,
    val name: String?,
    val error: UiText?,
)
