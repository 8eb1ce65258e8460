package io.github.talvinor.contour.core;

/**
 * The whole-library outcome: the valid entries plus how many were dropped, or not a library at all.
 */
public interface LibraryRead {
}
