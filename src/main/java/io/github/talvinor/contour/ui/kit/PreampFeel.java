package io.github.talvinor.contour.ui.kit;

import android.os.SystemClock;
import io.github.talvinor.contour.core.Profile;
import io.github.talvinor.contour.model.PreampNudge;

/** Haptic feel state for the preamp dial. */

public final class PreampFeel {

    public final Haptics haptics;
    public double db;
    public int wallDone;

    public PreampFeel(Haptics haptics) {
        // Fails early with a NullPointerException when haptics is null.
        haptics.getClass();
        this.haptics = haptics;
    }

    /** A new drag: no end reached yet. */
    public void start() {
        wallDone = 0;
        db = Double.NaN;
    }

    /**
     * One move of the drag of [profile]'s preamp, as the model's [nudge] left it: a click on reaching
     * an end, a tooth on crossing a whole dB, a grain for a smaller step; nothing while the touch
     * settles or when the preamp did not move.
     */
    public void drag(Profile profile, PreampNudge nudge, LiftGuard guard) {
        double before = Double.isNaN(db) && profile.getPreampDb() != null ? profile.getPreampDb() : db;
        db = nudge.getDb();
        if (guard.settling(SystemClock.uptimeMillis())) {
            return;
        }
        if (nudge.getWall() == 0) {
            wallDone = 0;
        } else if (nudge.getWall() != wallDone) {
            wallDone = nudge.getWall();
            haptics.dragClick(0.8f);
            return;
        }
        if (!nudge.getWritten()) {
            return;
        }
        if (Math.floor(before) != Math.floor(db)) {
            haptics.dragTooth(0.6f);
        } else {
            haptics.dragGrain(0.2f, 1);
        }
    }

}
