/*
 * Registers a back callback adapter with a window's back-invoked dispatcher at default priority,
 * not overlay priority.
 */
package app.scan;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbacks {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallbackAdapter callbackAdapter) {
        dispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, callbackAdapter);
    }
}
