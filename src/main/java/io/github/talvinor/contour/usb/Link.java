package io.github.talvinor.contour.usb;

/** Where the connection is. */
public enum Link {
    /** No DAC found. */
    NO_DAC,
    /** A DAC is present but permission to use it has not been granted. */
    NEEDS_PERMISSION,
    /** Connected to a DAC. */
    CONNECTED,
}
