/*
 * Model value for the Dusk-SP, compared and hashed only by its product ids, with static helpers
 * that read from the shared Dusk catalog data. The report size and verified flag exist only as
 * constants in hashCode and toString.
 */
package io.github.talvinor.contour.core.native_;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;

import java.util.Set;

public final class MoondropGen1Catalog$Model {
   public final Set productIds;

   public MoondropGen1Catalog$Model(Set productIds) {
      this.productIds = productIds;
   }

   public static void getBandCount() {
      // Only touches the catalog data so that it is loaded.
      MoondropGen1Catalog.dusk.getClass();
   }

   /**
    * Looks the index up in the Dusk preset labels. When the lookup returns null the name falls
    * back to "preset " plus the index, so index 3 gives "preset 3".
    */
   public static final String presetName(int index) {
      String name = (String)MoondropGen1Catalog.dusk.presetLabels.get(index);
      if (name == null) {
         StringBuilder builder = new StringBuilder("preset ");
         builder.append(index);
         name = builder.toString();
      }

      return name;
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         return o instanceof MoondropGen1Catalog$Model
            && this.productIds.equals(((MoondropGen1Catalog$Model)o).productIds);
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      // Only productIds varies; the report size and the true flag add the same amount for every
      // model.
      return java.lang.Boolean.hashCode(true) + ObjectListKt$$ExternalSyntheticOutline0.m(62, (this.productIds.hashCode() - 1172673505) * 31, 31);
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("Model(productName=DUSK-SP, productIds=");
      builder.append(this.productIds);
      builder.append(", reportBytes=62, hardwareVerified=true)");
      return builder.toString();
   }
}
