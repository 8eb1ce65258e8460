/*
 * Carries the result of a FiiO restore as a plain value: the output lines and a success flag, with
 * equality, hash and text form all built from both fields.
 */
package io.github.talvinor.contour.core.native_;

import java.util.ArrayList;

public final class FiioRestoreResult {
   public final ArrayList lines;
   public final boolean ok;

   public FiioRestoreResult(ArrayList lines, boolean ok) {
      // The list is kept by reference, so later changes the caller makes to it also change this
      // result's equality and hash.
      this.lines = lines;
      this.ok = ok;
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         return o instanceof FiioRestoreResult
            && this.lines.equals(((FiioRestoreResult)o).lines)
            && this.ok == ((FiioRestoreResult)o).ok;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      return java.lang.Boolean.hashCode(this.ok) + this.lines.hashCode() * 31;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("FiioRestoreResult(lines=");
      builder.append(this.lines);
      builder.append(", ok=");
      builder.append(this.ok);
      builder.append(')');
      return builder.toString();
   }
}
