/*
 * Runs one of three deferred actions chosen by kind, each casting target to the type it needs.
 * Kind 0 stops a ManualScanService scan with a time-limit message. Kind 1 refreshes that service's
 * ongoing notification. Any other kind resets the system-bar appearance on a ViewGroup and
 * requests fresh insets.
 */
package app.scan;

import android.app.NotificationManager;
import android.view.ViewGroup;
import android.view.WindowInsetsController;

import com.fendeno.shield.ManualScanService;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ManualScanService svc = (ManualScanService) target;
                svc.stopScan("The scan reached its two-hour battery limit. Start another scan to reuse verified cached hashes.");
                return;
            case 1:
                ManualScanService service = (ManualScanService) target;
                // Once stopRequested is set, the refresh is skipped, so a late progress post
                // cannot redraw the notification with stale state.
                if (!service.stopRequested.get()) {
                    NotificationManager manager = (NotificationManager) service.getSystemService("notification");
                    if (manager != null) {
                        // Id 34001 is the id SystemCompat passes to startForeground, so this
                        // replaces the foreground notification rather than adding another.
                        manager.notify(34001, service.buildNotification(ManualScanService.activeRun));
                        return;
                    }
                    return;
                }
                return;
            default:
                ViewGroup root = (ViewGroup) target;
                WindowInsetsController insetsController = root.getWindowInsetsController();
                if (insetsController != null) {
                    WindowSetup.setSystemBarsLight(insetsController, 0);
                }
                // Asks the hierarchy to dispatch insets again, so padding derived from them is
                // recomputed.
                root.requestApplyInsets();
        }
    }
}
