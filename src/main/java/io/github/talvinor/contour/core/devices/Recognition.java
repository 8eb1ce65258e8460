/*
 * Two-constant enum; declaration order fixes the ordinals, FIND 0 and FIND_DEVICE 1.
 */
package io.github.talvinor.contour.core.devices;

public enum Recognition { FIND, FIND_DEVICE };
