package io.github.talvinor.contour.model

/**
 * Sealed, so a `when` over it must cover every implementation, including NoCheckpoint.
 */
internal sealed interface SentChange
