package io.github.talvinor.contour.usb;

import android.hardware.usb.UsbDevice;

import io.github.talvinor.contour.core.DeviceTarget;

/**
 * A DAC: its USB device, the profile resolved for it and its key.
 *
 * @property usb the Android device, for permission and connection.
 * @property target the device profile the runtime resolved for it.
 * @property key the device's identity key.
 */
public final class DacHandle {
    public final UsbDevice usb;
    public final DeviceTarget target;
    public final String key;
    /**
     * All three fields are fixed at construction; WalkPlayPort copies key as its deviceKey.
     */
    public DacHandle(UsbDevice usb, DeviceTarget target, String key) {
        this.usb = usb;
        this.target = target;
        this.key = key;
    }
}
