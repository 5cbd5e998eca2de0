/*
 * Adapts a UiRunnable to the platform back-invoked callback, so it runs each time back is invoked.
 */
package app.scan;

import android.window.OnBackInvokedCallback;

public final class BackCallbackAdapter implements OnBackInvokedCallback {
    public final UiRunnable action;

    public BackCallbackAdapter(UiRunnable action) {
        this.action = action;
    }

    @Override
    public final void onBackInvoked() {
        action.run();
    }
}
