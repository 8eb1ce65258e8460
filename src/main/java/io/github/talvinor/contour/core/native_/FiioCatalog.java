/*
 * Exposes the generated FiiO and Snowsky device configurations under short constant names, which
 * the factory-reset rules use to look up product names.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.devices.GeneratedDevices;

import kotlin.collections.CollectionsKt;
import kotlin.uuid.UuidKt;

public abstract class FiioCatalog {
	static {
		CollectionsKt.listOf(new FiioConfig[] {
			GeneratedDevices.FIIO_KA15,
			GeneratedDevices.FIIO_K13_R2R,
			GeneratedDevices.SNOWSKY_MELODY,
			GeneratedDevices.SNOWSKY_TINY_A,
			GeneratedDevices.FIIO_JA11,
			GeneratedDevices.SNOWSKY_RETRO_NANO,
			GeneratedDevices.FIIO_JIEZI
		});
	}

	/**
	 * Each constant is the same object as its GeneratedDevices entry, so identity checks against
	 * either name give the same answer.
	 */
	public static final FiioConfig MELODY = GeneratedDevices.SNOWSKY_MELODY;
	public static final FiioConfig TINY_A = GeneratedDevices.SNOWSKY_TINY_A;
	public static final FiioConfig KA15   = GeneratedDevices.FIIO_KA15;
	public static final FiioConfig K13    = GeneratedDevices.FIIO_K13_R2R;
	public static final FiioConfig JA11   = GeneratedDevices.FIIO_JA11;
	public static final FiioConfig RETRO_NANO = GeneratedDevices.SNOWSKY_RETRO_NANO;
	public static final FiioConfig JIEZI = GeneratedDevices.FIIO_JIEZI;
}
