/*
 * Marker for the ways to read a setting; FiioGet and WalkPlayGet implement it.
 */
package io.github.talvinor.contour.core.native_;

public interface SettingRead {
}
