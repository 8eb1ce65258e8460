package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.Profile

/** Writes [profile] to [slot] with the trim [value]. */
internal suspend fun DeviceController.runTrimWriteOutBody(
    handle: DacHandle,
    profile: Profile,
    slot: Int?,
    value: Int,
) =
    client.writeProfile(handle, profile, nativeSlot = slot, progress = null, trimOverride = value)
