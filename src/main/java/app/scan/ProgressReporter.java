/*
 * Receives scan progress from the worker thread. It replaces the shared activeRun session with the
 * new phase and counts, saves a snapshot at most every 750 ms, and after each save posts a
 * notification refresh to the main thread.
 */
package app.scan;

import android.os.SystemClock;

import com.fendeno.shield.ManualScanService;

public final class ProgressReporter implements ProgressListener {
    public final ManualScanService service;

    public ProgressReporter(ManualScanService service) {
        this.service = service;
    }

    @Override
    public final void onProgress(String phase, String detail, int filesVisited, int filesQueued) {
        long now = SystemClock.elapsedRealtime();
        // Locking on the ManualScanService class serializes this with ScanTask's completion, so
        // once stopRequested is set a progress update cannot overwrite the final session.
        synchronized (ManualScanService.class) {
            if (service.stopRequested.get()) {
                return;
            }
            ScanSession previous = ManualScanService.activeRun;
            ManualScanService.activeRun = new ScanSession(previous.runId, previous.mode, "running", phase, detail, filesVisited, filesQueued, null, null);
            // Persist progress at most every 750 ms
            if (now - service.lastSnapshotAt < 750L) {
                return;
            }
            service.lastSnapshotAt = now;
            new ScanStore(service, 3).saveSnapshot(ManualScanService.activeRun);
        }
        // This is posted outside the lock and only after a snapshot is saved, so the notification
        // refreshes at the same throttled rate.
        service.mainHandler.post(new DeferredAction(service, 1));
    }
}
