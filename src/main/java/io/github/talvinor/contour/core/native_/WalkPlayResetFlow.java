package io.github.talvinor.contour.core.native_;

/**
 * Where a factory reset with backup and restore stands.
 */
public final class WalkPlayResetFlow {
    /** The step reached. */
    public Step input = Step.START;

    /** Marks the backup as written back, the step after COMPARED. */
    public void restored() {
        input = Step.RESTORED;
    }

    /**
     * Declaration order fixes ordinal() and compareTo. Keep the order when adding steps.
     */
    public enum Step {
        START,
        BACKED_UP,
        CONFIRMED,
        SENT,
        COMPARED,
        RESTORED
    }
}
