package io.github.talvinor.contour.core.native_;

/**
 * Declaration order fixes the ordinals; inserting a step shifts all later ones.
 */
public enum FiioResetFlow$Step {
	START,
	BACKED_UP,
	CONFIRMED,
	SENT,
	COMPARED,
	RESTORED;
}
