package io.github.talvinor.contour.core;

/**
 * Which build of Contour this is.
 */
public enum BuildChannel {
    /**
     * The channel ContourApplication stamps on every launch.
     */
    RELEASE,
    PERF;

    BuildChannel() {
    }
}
