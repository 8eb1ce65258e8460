/*
 * Exposes the Dawn Pro 2 device data as static lookups: its native type map, its offered-types
 * set, and one model built from product id 285, its writable indexes and its shelf Q scale. All
 * are set once when the class loads.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.FilterType;
import io.github.talvinor.contour.core.ShelfForm;
import io.github.talvinor.contour.core.devices.GeneratedDevices;
import io.github.talvinor.contour.core.devices.MoondropData;

import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.uuid.UuidKt;

public abstract class MoondropCatalog {
   public static final Map<Integer, FilterType> TYPES;
   public static final MoondropCatalog.Model dawnPro2;
   public static final Set<FilterType> RECORD_OFFERED_TYPES;

   static {
      MoondropData data = GeneratedDevices.MOONDROP_DAWN_PRO_2;
      TYPES = data.nativeTypes;
      RECORD_OFFERED_TYPES = data.offeredTypes;
      MoondropCatalog.Model model = new MoondropCatalog.Model(SetsKt.setOf(285), data.writableIndexes, data.shelfQScale);
      dawnPro2 = model;
      CollectionsKt.listOf(model);
   }

    /**
     * Value type for a Moondrop model whose only varying parts are its product ids, writable indexes
     * and shelf Q scale. Every other property, from band count and report id to the gain, Q and
     * frequency limits, is a constant that appears only in hashCode and toString. equals compares just
     * the three fields, so two models can differ only through them.
     */
    public static final class Model {
       public final Set<Integer> productIds;
       public final double shelfQScale;
       public final Set<Integer> writableIndexes;

       /**
        * Both sets are stored as given, so later changes to them alter this model's equality and hash.
        */
       public Model(Set<Integer> productIds, Set<Integer> writableIndexes, double shelfQScale) {
          this.productIds = productIds;
          this.writableIndexes = writableIndexes;
          this.shelfQScale = shelfQScale;
       }

       @Override
       public boolean equals(Object o) {
          if (this == o) {
             return true;
          } else if (o instanceof Model) {
             return this.productIds.equals(((Model)o).productIds)
                && this.writableIndexes.equals(((Model)o).writableIndexes)
                && Double.compare(this.shelfQScale, ((Model)o).shelfQScale) == 0;
          } else {
             return false;
          }
       }

       @Override
       public int hashCode() {
          // The fixed model properties are folded into the hash as constants.
          int result = ((((this.productIds.hashCode() + 800549455) * 31 + Integer.hashCode(8)) * 31 + Integer.hashCode(75)) * 31 + Integer.hashCode(7)) * 31;
          // Folds writableIndexes in next, then -18.0, 12.0, 0.1 and 10.0, the same values toString
          // prints as the gain and Q limits, in that order.
          result = (((((this.writableIndexes.hashCode() + result) * 31 + Double.hashCode(-18.0)) * 31 + Double.hashCode(12.0)) * 31 + Double.hashCode(0.1)) * 31 + Double.hashCode(10.0)) * 31;
          // shelfQScale is the only varying number in the hash; everything folded before and after it
          // is fixed.
          result = (result + Double.hashCode(this.shelfQScale)) * 31;
          // Adds the shelf form, then the frequency, pre-gain and global-gain limits and the report
          // size, in the order toString prints them.
          result = ((((((((ShelfForm.Q.hashCode() + result) * 31 + Double.hashCode(20.0)) * 31 + Double.hashCode(20000.0)) * 31 + Double.hashCode(-128.0)) * 31 + Double.hashCode(0.0)) * 31 + Double.hashCode(-18.0)) * 31 + Double.hashCode(0.0)) * 31 + Integer.hashCode(64)) * 31;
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
}
