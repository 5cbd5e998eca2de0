/*
 * Runs one of several follow-up actions, chosen by kind, against a MainActivity or
 * ManualScanService held in target, with payload as that action's input. Kinds 0 to 2 update the
 * activity: they activate a code, install a freshly loaded threat database and restore scan
 * status, or report a failed database update. Kind 3 empties the cache directory and the
 * hash-cache database, then posts the freed byte count to the activity's main handler. Kind 4
 * shows a toast through a ReportStore's owning activity. Kind 5 tears down the scan service and
 * posts a completion notification, and every other kind stops the scan with the error's message.
 */
package app.scan;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Toast;

import com.fendeno.shield.MainActivity;
import com.fendeno.shield.ManualScanService;
import com.fendeno.shield.direct.R;

import java.io.File;

/**
 * Callers must pair each kind with the target and payload types its case casts to. A mismatched
 * pair throws ClassCastException when run() executes.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public TaskRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int i = 0; // index for directory iteration
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                String code = (String) payload;
                activity.activateCode(code);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                ThreatDatabase loaded = (ThreatDatabase) payload;
                // If the activity is already destroyed, the loaded database is dropped and no
                // dashboard or status work happens.
                if (!activity.isDestroyed()) {
                    activity.database = loaded;
                    ScanStore storage = new ScanStore(activity, 3);
                    ScanSession snapshot = storage.loadSnapshot();
                    // A snapshot still marked "running" while no scan is running means the scan
                    // ended without finishing. Its message is rewritten and saved so the dashboard
                    // does not present it as ongoing.
                    if (snapshot != null && "running".equals(snapshot.state) && !ManualScanService.isScanRunning()) {
                        snapshot = snapshot.withMessage("Android stopped the previous scan before it finished. Start a new scan; verified hashes in the cache can speed it up.");
                        storage.saveSnapshot(snapshot);
                    }
                    activity.showDashboard();
                    // openScanFromIntent is read once and then cleared, so only the first status
                    // refresh after it was set forces the running state.
                    boolean isRunning = activity.openScanFromIntent || ManualScanService.isScanRunning();
                    activity.refreshScanStatus(isRunning);
                    activity.openScanFromIntent = false;
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                Exception error = (Exception) payload;
                activity.showDashboard();
                String message = error.getMessage();
                // A null or whitespace-only message falls back to generic text. Otherwise the
                // message gets a translated suffix, so "Bad signature" becomes "Bad signature. The
                // existing database remains active."
                String detail = (message == null || message.trim().isEmpty())
                        ? UiTranslator.translate(activity, "The selected file could not be verified. The existing database remains active.")
                        : message + UiTranslator.translate(activity, ". The existing database remains active.");
                new AlertDialog.Builder(activity)
                        .setTitle(UiTranslator.translate(activity, "Update not installed"))
                        .setMessage(detail)
                        .setPositiveButton(UiTranslator.translate(activity, "OK"), null)
                        .show();
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                Button clean = (Button) payload;
                Context applicationContext = activity.getApplicationContext();
                // The same two sizes are measured before and after deletion. If before is 5000 and
                // after is 1200, the result is 3800. If the total grew, say from 100 to 300, the
                // max clamps the result to 0 rather than going negative.
                long before = ThreatDbUpdater.directorySize(applicationContext.getCacheDir()) + HashCacheDb.totalDatabaseSize(applicationContext);
                File cacheDir = applicationContext.getCacheDir();
                if (cacheDir != null) {
                    File[] files = cacheDir.listFiles();
                    // A null listing from listFiles skips the loop, and the hash-cache database is
                    // still deleted afterwards.
                    if (files != null && i < files.length) {
                        do {
                            ThreatDbUpdater.deleteTreeSafely(files[i]);
                            i++;
                        } while (i < files.length);
                    }
                }
                try {
                    // A RuntimeException here is swallowed so that the second size measurement and
                    // the result post still happen.
                    applicationContext.getApplicationContext().deleteDatabase("shield_hash_cache.db");
                } catch (RuntimeException ignored) {
                }
                long after = ThreatDbUpdater.directorySize(applicationContext.getCacheDir()) + HashCacheDb.totalDatabaseSize(applicationContext);
                long removed = Math.max(0L, before - after);
                // The button and the freed byte count are handed to CleanupResultTask through the
                // activity's main handler.
                activity.mainHandler.post(new CleanupResultTask(activity, clean, removed));
                return;
            }
            case 4: {
                ReportStore report = (ReportStore) target;
                String message = (String) payload;
                // The toast uses the ReportStore's storage field, cast to MainActivity, as both
                // the context and the translation context.
                MainActivity activity = (MainActivity) report.storage;
                Toast.makeText(activity, UiTranslator.translate(activity, message), Toast.LENGTH_LONG).show();
                return;
            }
            case 5: {
                ManualScanService service = (ManualScanService) target;
                ScanSession result = (ScanSession) payload;
                // The pending timeout is removed first, so it cannot fire against a scan that has
                // already finished.
                service.mainHandler.removeCallbacks(service.timeoutTask);
                service.releaseWakeLock();
                service.stopForeground(1);
                // The notification is posted only when canPostNotifications allows it. The service
                // stops either way.
                if (ThreatDbUpdater.canPostNotifications(service)) {
                    ScanSummary summary = result.summary;
                    // The checks run in priority order: confirmed, unconfirmed, skipped, then
                    // plain counts. With 0 confirmed, 2 unconfirmed and 5 skipped, the text is "2
                    // unconfirmed matches — tap to review", and the coverage text is not shown.
                    String confirmed = summary.countDistinctFlagged(true) > 0
                            ? summary.countDistinctFlagged(true) + UiTranslator.translate(service, " confirmed fingerprints — tap to review")
                            : summary.countDistinctFlagged(false) > 0
                            ? summary.countDistinctFlagged(false) + UiTranslator.translate(service, " unconfirmed matches — tap to review")
                            : summary.filesSkipped > 0
                            ? UiTranslator.translate(service, "Coverage incomplete — tap for results")
                            : result.appsChecked + UiTranslator.translate(service, " apps • ") + result.filesChecked + UiTranslator.translate(service, " files checked — tap for findings");
                    String title = UiTranslator.translate(service, summary.cancelled ? "Scan stopped — partial results saved" : "Scan complete");
                    // The id 34001 makes each completion replace the previous notice.
                    Notification notification = new Notification.Builder(service, "shield_scan_progress")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(title)
                            .setContentText(confirmed)
                            .setContentIntent(PendingIntent.getActivity(service, 34001,
                                    new Intent(service, MainActivity.class).setAction("com.fendeno.shield.OPEN_SCAN")
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                            .setAutoCancel(true)
                            .setVisibility(0)
                            .build();
                    NotificationManager manager = (NotificationManager) service.getSystemService("notification");
                    if (manager != null) {
                        manager.notify(34001, notification);
                    }
                }
                service.stopSelf();
                return;
            }
            default: {
                ManualScanService service = (ManualScanService) target;
                Exception error = (Exception) payload;
                // A null exception message is replaced by a fixed reason, so stopScan always
                // receives text.
                String reason = error.getMessage() == null ? "The scan did not finish" : error.getMessage();
                service.stopScan(reason);
            }
        }
    }
}
