/*
 * Saves a settings switch to shared preferences and redraws the dashboard. Kind 0 stores
 * watch_enabled. Any other kind stores weekly_enabled and reschedules the weekly scan. Turning
 * either switch on asks for notification permission.
 */
package app.scan;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.fendeno.shield.MainActivity;

public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final ReportStore settings;
    public final MainActivity activity;

    public SwitchListener(MainActivity activity, ReportStore settings, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public final void onCheckedChanged(CompoundButton b, boolean v) {
        switch (kind) {
            case 0:
                ((SharedPreferences) settings.storage).edit().putBoolean("watch_enabled", v).apply();
                if (v) {
                    activity.requestNotificationPermission();
                }
                activity.showDashboard();
                break;
            default:
                ((SharedPreferences) settings.storage).edit().putBoolean("weekly_enabled", v).apply();
                ActivationUtils.scheduleWeeklyScan(activity);
                if (v) {
                    activity.requestNotificationPermission();
                }
                activity.showDashboard();
        }
    }
}
