/*
 * Holds the Dusk device data and a single Dusk-SP model with product id 5273, both created once
 * when the class loads.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.devices.GeneratedDevices;
import io.github.talvinor.contour.core.devices.MoondropGen1Data;

import java.util.Set;

import kotlin.uuid.UuidKt;

public abstract class MoondropGen1Catalog {
   /**
    * Shared with MoondropGen1Catalog$Model, which reads its preset labels.
    */
   public static final MoondropGen1Data dusk = GeneratedDevices.MOONDROP_DUSK;
   public static final MoondropGen1Catalog$Model duskSp;

   static {
      Set productIds = UuidKt.setOf(5273);
      MoondropGen1Catalog$Model model = new MoondropGen1Catalog$Model(productIds);
      duskSp = model;
      UuidKt.listOf(model);
   }
}
