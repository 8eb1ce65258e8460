package io.github.talvinor.contour.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.uuid.UuidKt;

/**
 * The automatic preamp: the headroom that keeps the enabled bands' peak response at or below 0 dB.
 */
public final class Preamp {
    /**
     * Built once on first use, under a lock.
     */
    public static final Lazy<Dsp.FreqGrid> SCAN_GRID = LazyKt.lazy(() -> Dsp.FreqGrid.log(20.0d, 20000.0d, 512));

    /** The most recent answers, newest first, keyed by enabled bands and shelf form. */
    public static volatile List answers = EmptyList.INSTANCE;

    /**
     * Returns the preamp in whole dB, always zero or negative; zero when no band is enabled or the
     * peak is at or below 0 dB.
     */
    public static int auto(List<Band> bands, ShelfForm form) {
        ArrayList enabled = new ArrayList();
        Iterator it = bands.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            if (((Band) element).enabled) {
                enabled.add(element);
            }
        }
        if (enabled.isEmpty()) {
            return 0;
        }
        Object obj;
        // A cached answer matches only on the same shelf form and the same enabled bands in the
        // same order.
        Iterator it2 = answers.iterator();
        while (true) {
            if (!it2.hasNext()) {
                obj = null;
                break;
            }
            obj = it2.next();
            Answer answer = (Answer) obj;
            if (answer.form == form && answer.bands.equals(enabled)) {
                break;
            }
        }
        Answer memo = (Answer) obj;
        if (memo != null) {
            return memo.db;
        }
        double[] dArr = new double[enabled.size()];
        for (int i = 0; i < dArr.length; i++) {
            dArr[i] = ((Band) enabled.get(i)).freqHz;
        }
        // The band centres themselves are scanned as well as the fixed grid, so no peak falls between grid points.
        Dsp.FreqGrid centres = new Dsp.FreqGrid(dArr);
        double peak = Math.max(ArraysKt.maxOrThrow(Dsp.responseDb(enabled, form, SCAN_GRID.getValue())), ArraysKt.maxOrThrow(Dsp.responseDb(enabled, form, centres)));
        // NaN also fails the comparison, so a NaN or infinite peak throws.
        if (!(Math.abs(peak) <= Double.MAX_VALUE)) {
            throw new IllegalArgumentException("AUTO preamp needs a finite response");
        }
        // Rounds the cut up to whole dB with 1e-6 slack against float noise: peak 3.2 gives -4,
        // peak 3.0000004 gives -3.
        int result = peak > 0.0d ? -((int) Math.ceil(peak - 1.0E-6d)) : 0;
        // Newest answer first, at most four kept; the list is replaced, not changed in place, so
        // readers of the volatile field see a whole list.
        answers = CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(new Answer(enabled, form, result)), answers), 4);
        return result;
    }

    public static double floorTo(double x, double step) {
        // Infinite values and magnitudes of 1e9 and above come back unchanged.
        if (Math.abs(x) > Double.MAX_VALUE || Math.abs(x) >= 1.0E9d) {
            return x;
        }
        // For 0.1, dividing by 10 at the end gives exact tenths: 0.3 yields 0.3, where 3 * 0.1
        // would be 0.30000000000000004.
        return step == 0.1d ? Math.floor((10.0d * x) + 1.0E-6d) / 10.0d : Math.floor((x / step) + 1.0E-6d) * step;
    }

    /**
     * One cached preamp result, keyed by the enabled bands and form it was computed for.
     */
    public static final class Answer {
        public final ArrayList bands;
        public final ShelfForm form;
        public final int db;

        public Answer(ArrayList bands, ShelfForm form, int db) {
            this.bands = bands;
            this.form = form;
            this.db = db;
        }
    }
}
