package io.github.talvinor.contour.core.native_;

/**
 * Where a factory reset with backup and restore stands.
 */
public final class FiioResetFlow {
	/** The step reached. */
	public Step input = Step.START;

	/** Marks the backup as written back, the step after COMPARED. */
	public void restored() {
		input = Step.RESTORED;
	}

	/**
	 * Declaration order fixes the ordinals; inserting a step shifts all later ones.
	 */
	public enum Step {
		START,
		BACKED_UP,
		CONFIRMED,
		SENT,
		COMPARED,
		RESTORED;
	}
}
