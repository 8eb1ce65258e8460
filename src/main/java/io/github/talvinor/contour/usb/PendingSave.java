package io.github.talvinor.contour.usb;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import androidx.compose.runtime.saveable.Saver;
import kotlin.jvm.functions.Function2;

/**
 * A write whose SAVE took the DAC off the bus: what to run when the DAC is back, and how to check
 * the read that follows.
 */
public final class PendingSave {
    public final Function0<Object> afterReturn;
    public final Function1<DacSnapshot, Object> verify;
    /**
     * Leaves afterReturn null, so an instance built this way only checks the read.
     */
    public PendingSave(Function1<DacSnapshot, Object> verify) {
        this.afterReturn = null;
        this.verify = verify;
    }
    public Object check(DacSnapshot value) {
        return verify.invoke(value);
    }
    public Object runAfterReturn() {
        // The step is handed entirely to afterReturn; its result is what comes back.
        return afterReturn.invoke();
    }
    public PendingSave(Function0<Object> afterReturn, Function1<DacSnapshot, Object> verify) {
        this.afterReturn = afterReturn;
        this.verify = verify;
    }
}
