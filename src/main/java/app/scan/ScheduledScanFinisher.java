/*
 * Runs the weekly device scan for a scheduled job and ends that job. Action 0 scans with a
 * listener that discards progress, stores the result as a record and sends a notification. It then
 * posts action 1, or action 2 after an Exception, to the main looper and shuts down the service's
 * executor. Actions 1 and 2 call jobFinished.
 */
package app.scan;

import android.app.job.JobParameters;
import android.os.Handler;
import android.os.Looper;

import com.fendeno.shield.ScheduledScanJobService;

import java.util.concurrent.ExecutorService;

public final class ScheduledScanFinisher implements Runnable {
   public final int action;
   public final ScheduledScanJobService service;
   public final JobParameters params;

   public ScheduledScanFinisher(ScheduledScanJobService service, JobParameters params, int action) {
      this.action = action;
      this.service = service;
      this.params = params;
   }

   // Action 0 runs the weekly scan; 1 finishes the job, 2 finishes it asking for a reschedule.
   public final void run() {
      switch (action) {
         case 0:
            try {
               // With no snapshot or the weekly setting off, nothing is scanned and the job ends
               // without a reschedule.
               if (ScanStore.hasSnapshot(service)
                  && service.getApplicationContext().getSharedPreferences("shield_preferences", 0).getBoolean("weekly_enabled", false)) {
                  ThreatDatabase database = ThreatDatabase.load(service.getApplicationContext());
                  if (!database.hasValidFilters()) {
                     throw new IllegalStateException("Threat database self-test failed");
                  }

                  // The scanner is stored on the service before scanning, and every exit path
                  // below sets it back to null.
                  ScanRecord record = ScanRecord.fromReport(4, (service.scanner = new DeviceScanner(service, database)).scan(4, new SilentScanListener()));
                  ScanStore store = new ScanStore(service, 0);
                  store.addRecord(record);
                  ThreatDbUpdater.notifyScanResult(service, record);
               }
            } catch (Exception e) {
               // An Exception, including a failed self-test, finishes with a reschedule request.
               service.scanner = null;
               new Handler(Looper.getMainLooper()).post(new ScheduledScanFinisher(service, params, 2));
               ExecutorService executor = service.executor;
               if (executor != null) {
                  executor.shutdown();
               }
               return;
            } catch (Throwable t) {
               // Errors finish without a reschedule and are rethrown.
               service.scanner = null;
               new Handler(Looper.getMainLooper()).post(new ScheduledScanFinisher(service, params, 1));
               ExecutorService executor = service.executor;
               if (executor != null) {
                  executor.shutdown();
               }
               throw t;
            }

            service.scanner = null;
            new Handler(Looper.getMainLooper()).post(new ScheduledScanFinisher(service, params, 1));
            ExecutorService executor = service.executor;
            if (executor != null) {
               executor.shutdown();
            }
            break;
         case 1:
            service.jobFinished(params, false);
            break;
         default:
            service.jobFinished(params, true);
      }
   }
}
