package io.github.talvinor.contour.core;

/**
 * The device-bound planning outcome.
 */
public interface DevicePlan {
}
