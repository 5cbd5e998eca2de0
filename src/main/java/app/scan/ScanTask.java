/*
 * Runs a scan on a worker thread. Under the service class lock it then saves the report, marks the
 * run finished, adds a history record and saves a final snapshot. It posts the finished session to
 * the main thread, or posts the exception if the scan throws. The wake lock is released on every
 * path.
 */
package app.scan;

import com.fendeno.shield.ManualScanService;

public final class ScanTask implements Runnable {
    public final ManualScanService service;
    public final int scanId;

    public ScanTask(ManualScanService service, int scanId) {
        this.service = service;
        this.scanId = scanId;
    }

    @Override
    public final void run() {
        try {
            ScanSummary summary = service.runScan(scanId, new ProgressReporter(service));
            ScanSession completedRun;
            synchronized (ManualScanService.class) {
                // If a stop was requested during the scan, the result is dropped and no report or
                // record is saved.
                if (service.stopRequested.get()) {
                    return;
                }
                new ReportStore(service, 0).saveReport(scanId, summary);
                // compareAndSet flips stopRequested to true so later progress updates are ignored.
                // If it was already true, the run is not recorded as finished.
                if (!service.stopRequested.compareAndSet(false, true)) {
                    return;
                }
                ScanSession previous = ManualScanService.activeRun;
                String status = summary.cancelled ? "cancelled" : "complete";
                completedRun = new ScanSession(previous.runId, previous.mode, status, "Scan complete", "", summary.appsScanned, summary.filesScanned, null, summary);
                new ScanStore(service, 0).addRecord(ScanRecord.fromReport(scanId, summary));
                new ScanStore(service, 3).saveSnapshot(completedRun);
                ManualScanService.activeRun = completedRun;
            }
            // This is posted after the lock is released, so the main thread reads a session that
            // is already stored in activeRun.
            service.mainHandler.post(new TaskRunnable(service, completedRun, 5));
        } catch (Exception e) {
            service.mainHandler.post(new TaskRunnable(service, e, 6));
        } finally {
            service.releaseWakeLock();
        }
    }
}
