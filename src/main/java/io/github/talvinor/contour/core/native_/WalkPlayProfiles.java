/*
 * Builds every WalkPlay profile once, during class initialisation. Five of them copy their name,
 * product id, type set, scheme number and USB name straight from a DeviceProtocol's data. The
 * Echo-A is assembled from generated device data with its own capabilities, while still being
 * driven by the Micro protocol. Before the Echo-A is built, Micro's band count and scheme number
 * are checked against the values the Echo-A assumes, and a mismatch stops the class from loading.
 * of maps a protocol to one of the five protocol-backed profiles; the Echo-A is reachable only
 * through the echoA field.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.DeviceCapabilities;
import io.github.talvinor.contour.core.DeviceProtocol;
import io.github.talvinor.contour.core.ShelfForm;
import io.github.talvinor.contour.core.devices.GeneratedDevices;
import io.github.talvinor.contour.core.devices.PendingRecords;
import io.github.talvinor.contour.core.devices.ReadOnlyWalkPlayData;

import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.uuid.UuidKt;

/**
 * Every registered profile, by the family that drives it.
 */
public abstract class WalkPlayProfiles {
    public static final WalkPlayProfile micro;
    public static final WalkPlayProfile max;
    public static final WalkPlayProfile trn;
    public static final WalkPlayProfile space2;
    public static final WalkPlayProfile tp65;
    public static final WalkPlayProfile echoA;

    /**
     * Dispatches on the enum ordinal, so the cases must follow DeviceProtocol's declaration order.
     * Reordering or inserting constants there returns the wrong profile, and any ordinal above 4
     * throws NoWhenBranchMatchedException.
     */
    public static final WalkPlayProfile of(DeviceProtocol protocol) {
        // A null protocol throws here, before its ordinal is read.
        protocol.getClass();
        switch (protocol.ordinal()) {
            case 0: return micro;
            case 1: return max;
            case 2: return trn;
            case 3: return space2;
            case 4: return tp65;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    static {
        DeviceProtocol deviceProtocol = DeviceProtocol.MICRO;
        // Each protocol-backed profile passes null as its last argument; only the Echo-A passes
        // explicit capabilities.
        micro = new WalkPlayProfile(
            "micro",
            deviceProtocol.data.name,
            deviceProtocol.data.productId,
            deviceProtocol,
            deviceProtocol.data.types,
            deviceProtocol.data.schemeNo,
            deviceProtocol.data.usbName,
            null
        );

        DeviceProtocol max2 = DeviceProtocol.MAX;
        max = new WalkPlayProfile(
            "max",
            max2.data.name,
            max2.data.productId,
            max2,
            max2.data.types,
            max2.data.schemeNo,
            max2.data.usbName,
            null
        );

        DeviceProtocol trn2 = DeviceProtocol.TRN;
        trn = new WalkPlayProfile(
            "trn",
            trn2.data.name,
            trn2.data.productId,
            trn2,
            trn2.data.types,
            trn2.data.schemeNo,
            trn2.data.usbName,
            null
        );

        DeviceProtocol space2Proto = DeviceProtocol.SPACE_2;
        space2 = new WalkPlayProfile(
            "space-2",
            space2Proto.data.name,
            space2Proto.data.productId,
            space2Proto,
            space2Proto.data.types,
            space2Proto.data.schemeNo,
            space2Proto.data.usbName,
            null
        );

        DeviceProtocol tp65Proto = DeviceProtocol.EPZ_TP65;
        tp65 = new WalkPlayProfile(
            "epz-tp65",
            tp65Proto.data.name,
            tp65Proto.data.productId,
            tp65Proto,
            tp65Proto.data.types,
            tp65Proto.data.schemeNo,
            tp65Proto.data.usbName,
            null
        );

        // The Echo-A comes from the generated device data and is driven by the Micro protocol.
        ReadOnlyWalkPlayData moondropEchoA = GeneratedDevices.MOONDROP_ECHO_A;
        moondropEchoA.getClass();
        Set types = moondropEchoA.types;
        // The numbers a Micro stands in for have to be the numbers this device reports, or the table
        // would be describing a Micro and not the Echo-A.
        if (8 != deviceProtocol.getCaps().getBands() || 11 != deviceProtocol.data.schemeNo) {
            throw new IllegalStateException("devices/moondrop-echo-a.json "
                + "(bands " + 8 + ", SchemeNo " + 11 + ", report " + 75 + ")"
                + " does not match the Protocol Micro code that drives it".toString());
        }

        IntRange range = PendingRecords.DAWN_EQ_INDEX_RANGE;
        // Reuses the Micro protocol and the scheme number 11 checked above, but carries its own
        // name, product id 4805, USB name and capability table. The generated type set fills both
        // the profile and its capabilities, and only the preamp whole-dB value comes from Micro's
        // capabilities.
        WalkPlayProfile profile = new WalkPlayProfile(
            "echo-a",
            "Moondrop Echo-A",
            4805,
            DeviceProtocol.MICRO,
            types,
            11,
            "ECHO-A",
            new DeviceCapabilities(
                "Moondrop Echo-A",
                13058,
                4805,
                8,
                -10.0,
                10.0,
                0.1,
                10.0,
                20.0,
                20000.0,
                types,
                DeviceProtocol.MICRO.getCaps().getPreampWholeDb(),
                ShelfForm.SLOPE,
                1.0,
                93750.0,
                null,
                false
            )
        );
        echoA = profile;

        CollectionsKt.listOf(new WalkPlayProfile[]{micro, max, trn, profile, space2, tp65});
    }
}
