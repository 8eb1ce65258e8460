package io.github.talvinor.contour;

import android.app.Application;

import io.github.talvinor.contour.core.BuildChannel;
import io.github.talvinor.contour.core.Proven;

public final class ContourApplication extends Application {

    /**
     * Stamp the build channel before any screen renders.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        // Overwrites whatever the field held, so every launch of this build reports RELEASE.
        Proven.channel = BuildChannel.RELEASE;
    }
}
