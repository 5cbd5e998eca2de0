/*
 * Runs queued install scans as a JobScheduler job on a single background thread, and lets that
 * work remove package names from the watch queue. The queue is the packages set in the
 * shield_watch_queue preferences, the same store that InstallWatchReceiver fills.
 */
package com.fendeno.shield;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import app.scan.InstallScanFinisher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InstallScanJobService extends JobService {
    private static final String QUEUE_NAME = "shield_watch_queue";
    private static final String PACKAGE_SET = "packages";

    public ExecutorService executor;

    public void removePackage(String packageName){
        SharedPreferences preferences=getSharedPreferences(QUEUE_NAME,Context.MODE_PRIVATE);
        // Copies the stored set, because Android forbids modifying the instance that getStringSet
        // returns; commit then writes synchronously.
        Set<String> current=new HashSet<>(
                preferences.getStringSet(PACKAGE_SET,Collections.emptySet())
        );
        current.remove(packageName);
        preferences.edit().putStringSet(PACKAGE_SET,current).commit();
    }

    @Override public boolean onStartJob(JobParameters params){
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new InstallScanFinisher(this,params,0));
        // Returning true tells the system the work continues on the executor thread after this
        // method returns.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params){
        if(executor!=null)executor.shutdownNow();
        return true;
    }
}
