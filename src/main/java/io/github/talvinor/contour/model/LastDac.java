package io.github.talvinor.contour.model;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.talvinor.contour.core.DeviceTarget;

/**
 * Which DAC was last connected, read back from its stored record id.
 */
public final class LastDac {

    public final SharedPreferences prefs;
    public DeviceTarget target;

    /**
     * Reads the stored id once, at construction.
     */
    public LastDac(Context context) {
        prefs = context.getSharedPreferences("last_dac", Context.MODE_PRIVATE);
        String recordId = prefs.getString("recordId", null);
        // Null when no id is stored; otherwise whatever DeviceTarget.byRecord gives for that id.
        target = recordId != null ? (DeviceTarget) DeviceTarget.byRecord.get(recordId) : null;
    }

}
