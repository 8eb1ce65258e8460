package io.github.talvinor.contour.core.native_;

/**
 * Declaration order fixes ordinal() and compareTo. Keep the order when adding steps.
 */
public enum WalkPlayResetFlow$Step {
    START,
    BACKED_UP,
    CONFIRMED,
    SENT,
    COMPARED,
    RESTORED
}
