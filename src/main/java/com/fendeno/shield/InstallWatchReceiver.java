/*
 * Queues newly added or replaced packages for a follow-up scan and schedules InstallScanJobService
 * to process them. It acts only once a scan snapshot exists and the watch_enabled preference is
 * on. It ignores other actions and its own package, and it stores the package name in the watch
 * queue before scheduling the job.
 */
package com.fendeno.shield;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.scan.ScanStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class InstallWatchReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent){
        if(!ScanStore.hasSnapshot(context))return;
        SharedPreferences preferences=context.getApplicationContext()
                .getSharedPreferences("shield_preferences",Context.MODE_PRIVATE);
        if(!preferences.getBoolean("watch_enabled",false))return;
        if(intent==null)return;
        String action=intent.getAction();
        if(!Intent.ACTION_PACKAGE_ADDED.equals(action)&&
                !Intent.ACTION_PACKAGE_REPLACED.equals(action))return;
        Uri data=intent.getData();
        // Package broadcasts carry a data URI of the form package:name, so the scheme-specific
        // part is the package name.
        String packageName=data==null?null:data.getSchemeSpecificPart();
        if(packageName==null||packageName.equals(context.getPackageName()))return;
        Context application=context.getApplicationContext();
        SharedPreferences.Editor editor=application.getSharedPreferences(
                "shield_watch_queue",Context.MODE_PRIVATE).edit();
        Set<String> queue=new HashSet<>(
                application.getSharedPreferences(
                        "shield_watch_queue",Context.MODE_PRIVATE)
                        .getStringSet("packages",Collections.emptySet())
        );
        queue.add(packageName);
        // The queue is saved before scheduling so the job can find this entry when it runs.
        editor.putStringSet("packages",queue).commit();
        JobScheduler scheduler=(JobScheduler)application.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        // Scheduling with the same fixed job ID replaces any pending job, so several installs
        // close together share one job, which runs between 0.5 and 5 seconds later.
        if(scheduler!=null) scheduler.schedule(new JobInfo.Builder(
                27101,
                new ComponentName(application,InstallScanJobService.class))
                .setMinimumLatency(500)
                .setOverrideDeadline(5_000)
                .build());
    }
}
