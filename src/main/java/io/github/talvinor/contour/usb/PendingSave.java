package io.github.talvinor.contour.usb;

import androidx.compose.runtime.saveable.SaveableHolder;
import androidx.compose.runtime.saveable.Saver;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * A Saver that hands saving and restoring to the given functions.
 */
public final class PendingSave implements Saver {
    public final Function2<SaveableHolder, Object, Object> afterReturn;
    public final Function1<Object, Object> verify;
    /**
     * Leaves afterReturn null, so an instance built this way may only restore, never save.
     */
    public PendingSave(Function1<Object, Object> verify) {
        this.afterReturn = null;
        this.verify = verify;
    }
    @Override public Object restore(Object value) {
        return verify.invoke(value);
    }
    @Override public Object save(SaveableHolder scope, Object value) {
        // Saving is handed entirely to afterReturn; its result is what gets stored.
        return afterReturn.invoke(scope, value);
    }
    public PendingSave(Function2<SaveableHolder, Object, Object> afterReturn, Function1<Object, Object> verify) {
        this.afterReturn = afterReturn;
        this.verify = verify;
    }
}
