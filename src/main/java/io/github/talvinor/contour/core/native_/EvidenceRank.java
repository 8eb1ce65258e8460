package io.github.talvinor.contour.core.native_;

/** How strong the evidence behind a setting is. */
public enum EvidenceRank {
	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering changes how ranks compare.
	 */
	HW,
	VB,
	VB_MINUS,
	OS,
	MP,
	CM;
}
