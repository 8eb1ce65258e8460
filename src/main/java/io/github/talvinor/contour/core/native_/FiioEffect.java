/*
 * Labels what a FiioFrame does to the device, from read-only to factory reset.
 */
package io.github.talvinor.contour.core.native_;

public enum FiioEffect {
	READ_ONLY,
	SELECT_ACTIVE_USER_BANK,
	SELECT_BYPASS_SLOT,
	WRITE_ACTIVE_BANK,
	SAVE_USER_BANK,
	RENAME_USER_BANK,
	WRITE_SETTING,
	FACTORY_RESET;
}
