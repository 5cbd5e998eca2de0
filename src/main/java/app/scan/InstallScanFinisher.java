/*
 * Runs one install-watch pass and ends its job. Action 0 loads the threat database and scans each
 * package in the watch queue. For each package it saves a record and a report, updates the
 * last-watch preferences, sends a notification and removes the package from the queue. It then
 * posts a new finisher to the main looper with action 1, or action 2 when an Exception aborted the
 * pass, and shuts the service's executor down. That finisher calls jobFinished.
 */
package app.scan;

import android.app.job.JobParameters;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.fendeno.shield.InstallScanJobService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public final class InstallScanFinisher implements Runnable {
   public final int action;
   public final JobParameters params;
   public final InstallScanJobService service;

   public InstallScanFinisher(InstallScanJobService service, JobParameters params, int action) {
      this.action = action;
      this.service = service;
      this.params = params;
   }

   // Action 0 scans the queued packages; 1 finishes the job, 2 finishes it asking for a reschedule.
   public final void run() {
      switch (action) {
         case 0:
            try {
               if (ScanStore.hasSnapshot(service)
                  && service.getApplicationContext().getSharedPreferences("shield_preferences", 0).getBoolean("watch_enabled", false)) {
                  ThreatDatabase database = ThreatDatabase.load(service.getApplicationContext());
                  if (!database.hasValidFilters()) {
                     // Thrown before any package is touched, so the whole queue stays for the
                     // rescheduled run.
                     throw new IllegalStateException("Threat database self-test failed");
                  }

                  ScanStore scanner = new ScanStore(service, database);
                  Set<String> queued = service.getSharedPreferences("shield_watch_queue", 0).getStringSet("packages", Collections.emptySet());

                  // Iterates a copy of the stored set, which SharedPreferences says the caller
                  // must not modify.
                  for (String packageName : new HashSet<>(queued)) {
                     try {
                        AppFinding finding = scanner.scanPackage(packageName);
                        ScanStore store = new ScanStore(service, 0);
                        ScanRecord record = ScanRecord.fromResult(finding);
                        store.addRecord(record);
                        ReportStore reportStore = new ReportStore(service, 0);
                        long finishedAt = record.finishedAt;
                        int skippedApks = finding.skippedApks;
                        int usedCache = finding.usedCache ? 1 : 0;
                        ScanFinding match = finding.match;
                        List findings;
                        if (match == null) {
                           findings = Collections.emptyList();
                        } else {
                           findings = Collections.singletonList(match);
                        }

                        // Start and end both use the finish time. skippedApks and usedCache fill
                        // the filesSkipped and cachedItems slots.
                        reportStore.saveReport(5, new ScanSummary(finishedAt, finishedAt, 1, 0, skippedApks, usedCache, false, false, findings, 0, 0));
                        String status;
                        // Severity 4 gets the fixed no-match text; any other severity shows the
                        // finding's title.
                        if (finding.severity != 4) {
                           status = finding.title;
                        } else {
                           status = "Checked — no fingerprint matches";
                        }

                        SharedPreferences preferences = service.getApplicationContext().getSharedPreferences("shield_preferences", 0);
                        String appName = finding.appName;
                        long now = System.currentTimeMillis();
                        preferences.edit().putString("last_watch_label", appName).putString("last_watch_status", status).putLong("last_watch_time", now).apply();
                        ThreatDbUpdater.notifyFinding(service, finding);
                        // A package leaves the queue only after its record, report and
                        // notification succeed, so a package whose scan throws stays queued.
                        service.removePackage(packageName);
                     } catch (PackageManager.NameNotFoundException e) {
                        // The package could not be found, so it is dropped from the queue with no
                        // record or report.
                        service.removePackage(packageName);
                     }
                  }
               } else {
                  // Without a snapshot or with watching turned off, the queue is emptied
                  // synchronously with commit and the job finishes without a reschedule.
                  service.getSharedPreferences("shield_watch_queue", 0).edit().clear().commit();
               }
            } catch (Exception e) {
               Looper mainLooper = Looper.getMainLooper();
               new Handler(mainLooper).post(new InstallScanFinisher(service, params, 2));
               ExecutorService executor = service.executor;
               if (executor != null) {
                  executor.shutdown();
               }
               return;
            } catch (Throwable t) {
               Looper mainLooper = Looper.getMainLooper();
               new Handler(mainLooper).post(new InstallScanFinisher(service, params, 1));
               ExecutorService executor = service.executor;
               if (executor != null) {
                  executor.shutdown();
               }
               throw t;
            }

            // Posting to the main looper makes jobFinished run there rather than on the thread
            // doing the scan.
            Looper mainLooper = Looper.getMainLooper();
            new Handler(mainLooper).post(new InstallScanFinisher(service, params, 1));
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
