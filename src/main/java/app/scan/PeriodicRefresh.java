/*
 * Refreshes scan status every 500 ms on the activity's main handler while the activity is resumed
 * and not destroyed.
 */
package app.scan;

import com.fendeno.shield.MainActivity;

public final class PeriodicRefresh implements Runnable {
    public final MainActivity activity;

    public PeriodicRefresh(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Not reposting once paused or destroyed ends the loop, and something must post this
        // runnable again to restart it.
        if (activity.resumed && !activity.isDestroyed()) {
            activity.refreshScanStatus(false);
            activity.mainHandler.postDelayed(this, 500L);
        }
    }
}
