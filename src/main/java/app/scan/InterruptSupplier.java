/*
 * Reports whether the calling thread has been interrupted when mode is 0; every other mode makes
 * the check return false.
 */
package app.scan;

import java.util.function.BooleanSupplier;

public final class InterruptSupplier implements BooleanSupplier {
    public final int mode;

    public InterruptSupplier(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (mode) {
            case 0:
                return Thread.currentThread().isInterrupted();
            default:
                return false;
        }
    }
}
