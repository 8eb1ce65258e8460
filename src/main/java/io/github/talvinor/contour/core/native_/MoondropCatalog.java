/*
 * Exposes the Dawn Pro 2 device data as static lookups: its native type map, its offered-types
 * set, and one model built from product id 285, its writable indexes and its shelf Q scale. All
 * are set once when the class loads.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.devices.GeneratedDevices;
import io.github.talvinor.contour.core.devices.MoondropData;

import java.util.Map;
import java.util.Set;

import kotlin.uuid.UuidKt;

public abstract class MoondropCatalog {
   public static final Map TYPES;
   public static final MoondropCatalog$Model dawnPro2;
   public static final Set RECORD_OFFERED_TYPES;

   static {
      MoondropData data = GeneratedDevices.MOONDROP_DAWN_PRO_2;
      TYPES = data.nativeTypes;
      RECORD_OFFERED_TYPES = data.offeredTypes;
      MoondropCatalog$Model model = new MoondropCatalog$Model(UuidKt.setOf(285), data.writableIndexes, data.shelfQScale);
      dawnPro2 = model;
      UuidKt.listOf(model);
   }
}
