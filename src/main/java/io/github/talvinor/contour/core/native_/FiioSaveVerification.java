/*
 * Chooses how a FiiO save is confirmed: read back directly, or reconnect and then read.
 */
package io.github.talvinor.contour.core.native_;

public enum FiioSaveVerification {
   POST_SAVE_READ_REQUIRED,
   RECONNECT_AND_READ_REQUIRED;
}
