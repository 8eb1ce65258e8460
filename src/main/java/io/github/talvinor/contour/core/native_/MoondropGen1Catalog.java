/*
 * Holds the Dusk device data and a single Dusk-SP model with product id 5273, both created once
 * when the class loads.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.devices.GeneratedDevices;
import io.github.talvinor.contour.core.devices.MoondropGen1Data;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.uuid.UuidKt;

public abstract class MoondropGen1Catalog {
   /**
    * Shared with MoondropGen1Catalog.Model, which reads its preset labels.
    */
   public static final MoondropGen1Data dusk = GeneratedDevices.MOONDROP_DUSK;
   public static final MoondropGen1Catalog.Model duskSp;

   static {
      MoondropGen1Catalog.Model model = new MoondropGen1Catalog.Model(SetsKt.setOf(5273));
      duskSp = model;
      CollectionsKt.listOf(model);
   }

    /**
     * Model value for the Dusk-SP, compared and hashed only by its product ids, with static helpers
     * that read from the shared Dusk catalog data. The report size and verified flag exist only as
     * constants in hashCode and toString.
     */
    public static final class Model {
       public final Set<Integer> productIds;

       public Model(Set<Integer> productIds) {
          this.productIds = productIds;
       }

       /** The Dusk's nine bands, as its data record gives them. */
       public static final int bandCount = 9;

       /** The same count, for callers that hold a model. */
       public final int getBandCount() {
          return bandCount;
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
             return o instanceof Model
                && this.productIds.equals(((Model)o).productIds);
          } else {
             return true;
          }
       }

       @Override
       public int hashCode() {
          // Only productIds varies; the report size and the true flag add the same amount for every
          // model.
          return java.lang.Boolean.hashCode(true) + ((this.productIds.hashCode() - 1172673505) * 31 + Integer.hashCode(62)) * 31;
       }

       @Override
       public String toString() {
          StringBuilder builder = new StringBuilder("Model(productName=DUSK-SP, productIds=");
          builder.append(this.productIds);
          builder.append(", reportBytes=62, hardwareVerified=true)");
          return builder.toString();
       }
    }
}
