package io.github.talvinor.contour.model

/**
 * A single shared instance whose equality and toString come from being a data object.
 */
internal data object NoCheckpoint : SentChange
