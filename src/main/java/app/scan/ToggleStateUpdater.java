/*
 * Applies a new unlock state to the MainActivity held in a ReportStore's storage field. Turning it
 * off also clears the watch and weekly preferences. The weekly schedule is recomputed either way.
 * The dashboard is redrawn only on a real change while screenState is 2 and a database is loaded.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendeno.shield.MainActivity;

public final class ToggleStateUpdater implements Runnable {
    public final boolean enabled;
    public final ReportStore holder;

    public ToggleStateUpdater(ReportStore holder, boolean enabled) {
        this.holder = holder;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) holder.storage;
        // The change is checked before the assignment; comparing afterwards would always find the
        // values equal and never redraw.
        boolean changed = activity.fullUnlocked != enabled;
        activity.fullUnlocked = enabled;
        if (!enabled) {
            Context app = activity.getApplicationContext();
            SharedPreferences settings = app.getSharedPreferences("shield_preferences", 0);
            settings.edit().putBoolean("watch_enabled", false).apply();
            settings.edit().putBoolean("weekly_enabled", false).apply();
        }
        ActivationUtils.scheduleWeeklyScan(activity);
        if (changed && activity.screenState == 2 && activity.database != null) {
            activity.showDashboard();
        }
    }
}
