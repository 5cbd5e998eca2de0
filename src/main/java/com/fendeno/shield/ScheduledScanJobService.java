/*
 * Runs a scheduled scan as a JobScheduler job on its own single-thread executor, and cancels the
 * scan when the system stops the job.
 */
package com.fendeno.shield;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.scan.DeviceScanner;
import app.scan.ScheduledScanFinisher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScheduledScanJobService extends JobService {
    public ExecutorService executor;
    public DeviceScanner scanner;

    @Override public boolean onStartJob(JobParameters parameters){
        executor=Executors.newSingleThreadExecutor();
        executor.execute(new ScheduledScanFinisher(this,parameters,0));
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters){
        // Flags any scanner for cancellation, interrupts the executor thread, and returns true to
        // ask for the job to be rescheduled.
        DeviceScanner active=scanner;
        if(active!=null)active.cancelled.set(true);
        if(executor!=null)executor.shutdownNow();
        return true;
    }
}
