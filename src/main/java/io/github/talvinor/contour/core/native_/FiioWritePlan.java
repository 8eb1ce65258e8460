/*
 * Bundles everything needed for one FiiO write to a target slot: the expected snapshot, the
 * selection and selection-check frames, backup queries, the writes, the save frame, verification
 * queries, the verification mode and a post-save delay. It only holds these values and sends
 * nothing itself. equals, hashCode and toString cover every stored field. Three further delays
 * have no fields and exist only as constants inside hashCode and toString.
 */
package io.github.talvinor.contour.core.native_;

import java.util.ArrayList;
import java.util.List;

public final class FiioWritePlan {
   public final List backupQueries;
   public final short delayAfterSaveMs;
   public final FiioSnapshot expected;
   public final String productName;
   public final FiioSaveVerification saveVerification;
   public final FiioFrame selection;
   public final FiioFrame selectionVerification;
   public final FiioFrame save;
   public final int targetSlot;
   public final ArrayList verificationQueries;
   public final ArrayList writes;

   public FiioWritePlan(String productName, int targetSlot, FiioSnapshot expected, FiioFrame selection, FiioFrame selectionVerification, List backupQueries, ArrayList writes, FiioFrame save, ArrayList verificationQueries, FiioSaveVerification saveVerification, int delayAfterSaveMs) {
      this.productName = productName;
      this.targetSlot = targetSlot;
      this.expected = expected;
      this.selection = selection;
      this.selectionVerification = selectionVerification;
      this.backupQueries = backupQueries;
      this.writes = writes;
      this.save = save;
      this.verificationQueries = verificationQueries;
      this.saveVerification = saveVerification;
      // Kept in 16 bits: the int is cast, so only -32768..32767 round-trips; 40000 would be stored
      // as -25536, and equals and hashCode see that narrowed value.
      this.delayAfterSaveMs = (short)delayAfterSaveMs;
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         // Compares all eleven fields; saveVerification by identity, which is enough for enum
         // constants. Each reference field is dereferenced here and in hashCode, so none may be
         // null.
         return o instanceof FiioWritePlan
            && this.productName.equals(((FiioWritePlan)o).productName)
            && this.targetSlot == ((FiioWritePlan)o).targetSlot
            && this.expected.equals(((FiioWritePlan)o).expected)
            && this.selection.equals(((FiioWritePlan)o).selection)
            && this.selectionVerification.equals(((FiioWritePlan)o).selectionVerification)
            && this.backupQueries.equals(((FiioWritePlan)o).backupQueries)
            && this.writes.equals(((FiioWritePlan)o).writes)
            && this.save.equals(((FiioWritePlan)o).save)
            && this.verificationQueries.equals(((FiioWritePlan)o).verificationQueries)
            && this.saveVerification == ((FiioWritePlan)o).saveVerification
            && this.delayAfterSaveMs == ((FiioWritePlan)o).delayAfterSaveMs;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      // Seeds the hash from productName and targetSlot; each later step adds one field's hash and
      // multiplies the running value by 31, in constructor order.
      int result = (Integer.hashCode(this.targetSlot) + this.productName.hashCode() * 31) * 31;
      result = (this.expected.hashCode() + result) * 31;
      result = (this.selection.hashCode() + result) * 31;
      result = (this.backupQueries.hashCode() + (this.selectionVerification.hashCode() + result) * 31) * 31;
      result = (this.writes.hashCode() + result) * 31;
      result = (this.save.hashCode() + result) * 31;
      result = (this.verificationQueries.hashCode() + result) * 31;
      // The fixed delays (count, before save, after select) are hashed as constants.
      result = (Integer.hashCode(300) + (Integer.hashCode(100) + (Integer.hashCode(100) + (this.saveVerification.hashCode() + result) * 31) * 31) * 31) * 31;
      // The delay is added last with no further multiply. Every varying input here is also
      // compared in equals, and the constants are the same for every plan, so equal plans always
      // hash alike.
      return java.lang.Integer.hashCode(this.delayAfterSaveMs) + result;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("FiioWritePlan(productName=");
      builder.append(this.productName);
      builder.append(", targetSlot=");
      builder.append(this.targetSlot);
      builder.append(", expected=");
      builder.append(this.expected);
      builder.append(", selection=");
      builder.append(this.selection);
      builder.append(", selectionVerification=");
      builder.append(this.selectionVerification);
      builder.append(", backupQueries=");
      builder.append(this.backupQueries);
      builder.append(", writes=");
      builder.append(this.writes);
      builder.append(", save=");
      builder.append(this.save);
      builder.append(", verificationQueries=");
      builder.append(this.verificationQueries);
      builder.append(", saveVerification=");
      builder.append(this.saveVerification);
      // These three delays are literal text with no backing field; changing one means editing this
      // string and the constants in hashCode together.
      builder.append(", delayAfterCountMs=100, delayBeforeSaveMs=100, delayAfterSelectMs=300, delayAfterSaveMs=");
      builder.append(this.delayAfterSaveMs);
      builder.append(')');
      return builder.toString();
   }
}
