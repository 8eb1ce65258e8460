package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.core.Proven;
import io.github.talvinor.contour.core.WalkPlay;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.EmptySet;
import kotlin.uuid.UuidKt;

/**
 * Factory reset support for the WalkPlay family.
 */
public abstract class WalkPlayReset {
    /**
     * The DACs offered the reset, by profile id.
     */
    public static final Set<String> OFFERED = ArraysKt.toSet(new String[]{"micro", "echo-a", "trn"});

    public static final boolean offered(WalkPlayProfile profile) {
        profile.getClass();
        // Matched by profile id string, so "max", "space-2" and "epz-tp65" are never offered.
        return OFFERED.contains(profile.getId());
    }

    /**
     * The DACs where the reset may actually be sent: {@link #offered} and {@link Proven#on}.
     */
    public static final boolean enabled(WalkPlayProfile profile) {
        // A profile must be offered before the proof check is consulted at all.
        if (!offered(profile)) return false;
        VERIFIED.getClass();
        return Proven.on(false);
    }

    /**
     * Raw register values. Q and gain are shown as fractions over 256, so q256 181 prints "Q
     * 181/256".
     */
    public static String bandText(WalkPlay.Registers r) {
        int typeCode = r.typeCode;
        StringBuilder sb = new StringBuilder();
        sb.append("type ");
        sb.append(typeCode);
        sb.append(" ");
        sb.append(r.freq);
        sb.append(" Hz Q ");
        sb.append(r.q256);
        sb.append("/256 gain ");
        sb.append(r.gain256);
        sb.append("/256");
        return sb.toString();
    }

    /**
     * The DACs verified for the reset; none so far.
     */
    public static final Set<String> VERIFIED = SetsKt.emptySet();

    /**
     * Eight frequencies in Hz, ascending from 50 to 15000.
     */
    public static final List PURE_HZ = CollectionsKt.listOf(new Integer[]{50, 200, 500, 1000, 2500, 5000, 10000, 15000});
}
