/*
 * Decides reset availability by product name in three tiers. offered needs the name in OFFERED;
 * inApp also excludes NOT_IN_APP; enabledInApp further needs the name in VERIFIED, with that
 * result passed through Proven.on. A null config fails every check.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.Proven;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.uuid.UuidKt;

/** Which FiiO products offer a factory reset, and whether it is enabled in the app. */
public abstract class FiioReset {
	public static final List DATA = CollectionsKt.listOf(0x00);
	public static final Set OFFERED = ArraysKt.toSet(
		new String[] { FiioCatalog.MELODY.productName, FiioCatalog.TINY_A.productName, FiioCatalog.KA15.productName }
	);

	public static final Set VERIFIED = ArraysKt.toSet(
		new String[] { FiioCatalog.KA15.productName, FiioCatalog.MELODY.productName }
	);

	public static final Set NOT_IN_APP = SetsKt.setOf(FiioCatalog.TINY_A.productName);

	public static final String ERASE_NOTE = "A factory reset may erase the USER slots with their names and the DAC's settings. Contour saves a copy of all of them first and offers to write them back afterwards.";

	public static boolean enabledInApp(FiioConfig config) {
		// With these sets, only Melody and KA15 can pass; Tiny A is offered but stops at inApp.
		return inApp(config) && offered(config) && Proven.on(config != null && VERIFIED.contains(config.productName));
	}

	public static boolean inApp(FiioConfig config) {
		return offered(config) && config != null && !NOT_IN_APP.contains(config.productName);
	}

	public static boolean offered(FiioConfig config) {
		return config != null && OFFERED.contains(config.productName);
	}

}
