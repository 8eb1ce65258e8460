/*
 * Value type for a Moondrop model whose only varying parts are its product ids, writable indexes
 * and shelf Q scale. Every other property, from band count and report id to the gain, Q and
 * frequency limits, is a constant that appears only in hashCode and toString. equals compares just
 * the three fields, so two models can differ only through them.
 */
package io.github.talvinor.contour.core.native_;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;

import io.github.talvinor.contour.core.ShelfForm;

import java.util.Set;

public final class MoondropCatalog$Model {
   public final Set productIds;
   public final double shelfQScale;
   public final Set writableIndexes;

   /**
    * Both sets are stored as given, so later changes to them alter this model's equality and hash.
    */
   public MoondropCatalog$Model(Set productIds, Set writableIndexes, double shelfQScale) {
      this.productIds = productIds;
      this.writableIndexes = writableIndexes;
      this.shelfQScale = shelfQScale;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o instanceof MoondropCatalog$Model) {
         return this.productIds.equals(((MoondropCatalog$Model)o).productIds)
            && this.writableIndexes.equals(((MoondropCatalog$Model)o).writableIndexes)
            && Double.compare(this.shelfQScale, ((MoondropCatalog$Model)o).shelfQScale) == 0;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // The fixed model properties are folded into the hash as constants.
      int result = ObjectListKt$$ExternalSyntheticOutline0.m(
         7,
         ObjectListKt$$ExternalSyntheticOutline0.m(75, ObjectListKt$$ExternalSyntheticOutline0.m(8, (this.productIds.hashCode() + 800549455) * 31, 31), 31),
         31
      );
      // Folds writableIndexes in next, then -18.0, 12.0, 0.1 and 10.0, the same values toString
      // prints as the gain and Q limits, in that order.
      result = ObjectListKt$$ExternalSyntheticOutline0.m(
         10.0,
         ObjectListKt$$ExternalSyntheticOutline0.m(
            0.1,
            ObjectListKt$$ExternalSyntheticOutline0.m(12.0, ObjectListKt$$ExternalSyntheticOutline0.m(-18.0, (this.writableIndexes.hashCode() + result) * 31, 31), 31),
            31
         ),
         31
      );
      // shelfQScale is the only varying number in the hash; everything folded before and after it
      // is fixed.
      result = ObjectListKt$$ExternalSyntheticOutline0.m(this.shelfQScale, result, 31);
      // Adds the shelf form, then the frequency, pre-gain and global-gain limits and the report
      // size, in the order toString prints them.
      result = ObjectListKt$$ExternalSyntheticOutline0.m(
         64,
         ObjectListKt$$ExternalSyntheticOutline0.m(
            0.0,
            ObjectListKt$$ExternalSyntheticOutline0.m(
               -18.0,
               ObjectListKt$$ExternalSyntheticOutline0.m(
                  0.0,
                  ObjectListKt$$ExternalSyntheticOutline0.m(
                     -128.0,
                     ObjectListKt$$ExternalSyntheticOutline0.m(
                        20000.0,
                        ObjectListKt$$ExternalSyntheticOutline0.m(20.0, (ShelfForm.Q.hashCode() + result) * 31, 31),
                        31
                     ),
                     31
                  ),
                  31
               ),
               31
            ),
            31
         ),
         31
      );
      // The verified flag is always true, so this term is identical for every model.
      return java.lang.Boolean.hashCode(true) + result;
   }

   @Override
   public String toString() {
      // The product name and all limits are literal text; a change to any of them must be made
      // here and in hashCode together, since no field holds them.
      StringBuilder builder = new StringBuilder("Model(productName=DAWN PRO2, productIds=");
      builder.append(this.productIds);
      builder.append(", bandCount=8, reportId=75, writableIndex=7, writableIndexes=");
      builder.append(this.writableIndexes);
      builder.append(", minGainDb=-18.0, maxGainDb=12.0, minQ=0.1, maxQ=10.0, shelfQScale=");
      builder.append(this.shelfQScale);
      builder.append(", shelfForm=");
      builder.append(ShelfForm.Q);
      builder.append(", minFrequencyHz=20.0, maxFrequencyHz=20000.0, preGainMinDb=-128.0, preGainMaxDb=0.0, globalGainMinDb=-18.0, globalGainMaxDb=0.0, reportBytes=64, hardwareVerified=true)");
      return builder.toString();
   }
}
