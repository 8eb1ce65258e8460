package io.github.talvinor.contour.usb;

import android.media.AudioTrack;

/**
 * Holds an AudioTrack on the DAC for the life of this handle.
 */
public final class UsbAudioKeepAlive implements AutoCloseable {
    public final AudioTrack track;

    public UsbAudioKeepAlive(AudioTrack track) {
        this.track = track;
    }

    @Override public void close() {
        // A failing stop is ignored so that release still runs and the track is always freed.
        try {
            track.stop();
        } catch (Throwable ignored) {
        }
        track.release();
        UsbLog.line("audio keep-alive: stopped");
    }
}
