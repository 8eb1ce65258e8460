/*
 * Classifies device settings by the shape of their value.
 */
package io.github.talvinor.contour.core.native_;

public enum SettingKind {
   TOGGLE,
   CHOICE,
   LEVEL,
   BALANCE;
}
