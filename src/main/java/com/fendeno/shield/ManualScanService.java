/*
 * Runs a user-started device scan as a foreground service, with a progress notification, a Stop
 * action, a partial wake lock and a two-hour timeout. startManualScan records a running
 * ScanSession in the static activeRun and starts the service. onStartCommand validates the
 * request, enters the foreground and submits a ScanTask to a single-thread executor. Stop
 * requests, timeouts, start failures and destruction all funnel into stopScan. stopScan records
 * the final message once and tears down the executor, the wake lock and the notification.
 */
package com.fendeno.shield;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.fendeno.shield.direct.R;

import app.scan.DeferredAction;
import app.scan.DeviceScanner;
import app.scan.ProgressReporter;
import app.scan.ScanModes;
import app.scan.ScanSession;
import app.scan.ScanStore;
import app.scan.ScanSummary;
import app.scan.ScanTask;
import app.scan.SystemCompat;
import app.scan.ThreatDatabase;
import app.scan.UiTranslator;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ManualScanService extends Service{
    /**
     * Set when onStartCommand accepts a start request, and cleared in onDestroy only if it still
     * points to this instance.
     */
    public static volatile ManualScanService runningService;
    public static volatile ScanSession activeRun;

    public volatile DeviceScanner scanner;
    public final Handler mainHandler=new Handler(Looper.getMainLooper());
    public final ExecutorService scanExecutor=Executors.newSingleThreadExecutor();
    /**
     * Set by a stop request before or during the scan; runScan copies it into a scanner created
     * afterwards.
     */
    public final AtomicBoolean cancelRequested=new AtomicBoolean();
    public final AtomicBoolean stopRequested=new AtomicBoolean();
    public PowerManager.WakeLock wakeLock;
    public long lastSnapshotAt;
    /**
     * True once a start request has been accepted; later start requests are ignored, and a stop
     * request alone stops a service that never started.
     */
    public boolean started;
    public final DeferredAction timeoutTask=new DeferredAction(this,0);

    public static boolean isScanRunning(){
        return activeRun!=null&&"running".equals(activeRun.state);
    }

    /**
     * Synchronized on the class, like stopScan and onDestroy, so two quick taps cannot both pass
     * the running check; only modes 1 to 3 are manual.
     */
    public static synchronized void startManualScan(MainActivity activity,int mode){
        if(isScanRunning()||runningService!=null)return;
        if(mode!=1&&mode!=2&&mode!=3) throw new IllegalArgumentException("Not a manual scan mode");
        String runId=UUID.randomUUID().toString();
        activeRun=new ScanSession(runId,mode,"running","Preparing ".concat(ScanModes.label(mode)),
                "",0,0,null,null);
        // Saving the preparing snapshot before the service starts lets the UI show the run at
        // once.
        new ScanStore(activity,3).saveSnapshot(activeRun);
        Intent request=new Intent(activity,ManualScanService.class)
                .setAction("com.lumen.shield.START_SCAN")
                .putExtra("run_id",runId)
                .putExtra("mode",ScanModes.modeName(mode));
        try{
            activity.startForegroundService(request);
        }catch(RuntimeException failure){
            // If Android refuses the start, the failure message is saved for the UI and the
            // exception is rethrown to the caller.
            activeRun=activeRun.withMessage(
                    "Android could not start the background scan. Open Shield and try again.");
            new ScanStore(activity,3).saveSnapshot(activeRun);
            throw failure;
        }
    }

    public static Intent buildStopIntent(Context context,String runId){
        // A per-run data URI keeps stop intents for different runs distinct, because intent
        // equality compares data but ignores extras.
        return new Intent(context,ManualScanService.class)
                .setAction("com.lumen.shield.STOP_SCAN")
                .setData(Uri.parse("shield-scan:"+runId))
                .putExtra("run_id",runId);
    }

    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // A stop only cancels when its run ID matches the running session, so a stale notification
        // cannot stop a newer scan.
        if(intent!=null&&"com.lumen.shield.STOP_SCAN".equals(intent.getAction())){
            if(activeRun!=null&&activeRun.runId.equals(
                    intent.getStringExtra("run_id"))&&isScanRunning()){
                cancelRequested.set(true);
                DeviceScanner active=scanner;
                if(active!=null)active.cancelled.set(true);
            }
            // If this instance was created only to deliver the stop, it has nothing to run and
            // stops itself.
            if(!started)stopSelf();
            return START_NOT_STICKY;
        }
        if(started)return START_NOT_STICKY;
        if(intent==null||!"com.lumen.shield.START_SCAN".equals(intent.getAction())){
            stopSelf();
            return START_NOT_STICKY;
        }
        final int mode;
        try{
            mode=ScanModes.parseMode(intent.getStringExtra("mode"));
        }catch(RuntimeException failure){
            stopSelf();return START_NOT_STICKY;
        }
        if(mode!=1&&mode!=2&&mode!=3){stopSelf();return START_NOT_STICKY;}
        String runId=intent.getStringExtra("run_id");
        // Accepts only 36 characters of hex digits and hyphens, the length of the UUID string that
        // startManualScan creates.
        if(runId==null||!runId.matches("[a-fA-F0-9-]{36}")){
            stopSelf();return START_NOT_STICKY;
        }
        // Rebuilt from the intent so a session exists even if the static field was reset, for
        // example in a new process.
        activeRun=new ScanSession(runId,mode,"running","Preparing ".concat(ScanModes.label(mode)),
                "",0,0,null,null);
        started=true;
        runningService=this;
        try{
            NotificationManager manager=(NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if(manager!=null){
                NotificationChannel channel=new NotificationChannel(
                        "shield_scan_progress",
                        UiTranslator.translate(this,"Scan progress"),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(UiTranslator.translate(this,
                        "Progress and Stop control for a scan you started"));
                manager.createNotificationChannel(channel);
            }
            Notification notification=buildNotification(activeRun);
            // The service enters the foreground before any check that can fail, because a service
            // started with startForegroundService must call startForeground promptly even when it
            // stops right after.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                SystemCompat.startForegroundNotification(this,notification);
            }else startForeground(34001,notification);
            // A mode 3 scan requires ScanStore.hasSnapshot; otherwise the thrown message ends up
            // in the saved snapshot through stopScan.
            if(mode==3&&!ScanStore.hasSnapshot(this))
                throw new IllegalStateException("Activate Full before starting a Deep Scan");
            PowerManager power=(PowerManager)getSystemService(POWER_SERVICE);
            if(power==null)throw new IllegalStateException(
                    "Android power management is unavailable");
            wakeLock=power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"LumenShield:ManualScan");
            // Not reference counted, so a single release frees it however often it was acquired.
            wakeLock.setReferenceCounted(false);
            // Held for the scan time limit plus a few seconds.
            wakeLock.acquire(7205000L);
            new ScanStore(this,3).saveSnapshot(activeRun);
            // After 7,200,000 ms, which is two hours, the timeout task runs unless stopScan has
            // removed it first.
            mainHandler.postDelayed(timeoutTask,7200000L);
            scanExecutor.submit(new ScanTask(this,mode));
        }catch(RuntimeException startFailure){
            stopScan(startFailure.getMessage()==null?"The background scan could not start"
                    :startFailure.getMessage());
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    public void stopScan(String message){
        synchronized(ManualScanService.class){
            // Only the first call records the message, although stop requests, timeouts and
            // onDestroy may each call this method.
            if(stopRequested.compareAndSet(false,true)&&activeRun!=null){
                cancelRequested.set(true);
                DeviceScanner active=scanner;
                if(active!=null)active.cancelled.set(true);
                activeRun=activeRun.withMessage(message);
                new ScanStore(this,3).saveSnapshot(activeRun);
            }
        }
        mainHandler.removeCallbacks(timeoutTask);
        // shutdownNow interrupts a running ScanTask and drops one still queued.
        scanExecutor.shutdownNow();
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    public ScanSummary runScan(int mode,ProgressReporter progress) throws IOException{
        ThreatDatabase database=ThreatDatabase.load(getApplicationContext());
        if(!database.hasValidFilters())throw new IllegalStateException(
                "Threat database self-test failed");
        scanner=new DeviceScanner(this,database);
        // The scanner is stored before this check, so a stop that arrives either before or after
        // the assignment still reaches it.
        if(cancelRequested.get())scanner.cancelled.set(true);
        return scanner.scan(mode,progress);
    }

    public Notification buildNotification(ScanSession run){
        // Both PendingIntents use request code 34001; FLAG_UPDATE_CURRENT refreshes the run ID
        // extras when a matching PendingIntent already exists.
        PendingIntent stopPending=PendingIntent.getService(this,
                34001,buildStopIntent(this,run.runId),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent openPending=PendingIntent.getActivity(this,
                34001,
                new Intent(this,MainActivity.class)
                        .setAction("com.fendeno.shield.OPEN_SCAN")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this,"shield_scan_progress")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(UiTranslator.translate(this,ScanModes.label(run.mode))+
                        UiTranslator.translate(this," in progress"))
                .setContentText(run.appsChecked+
                        UiTranslator.translate(this," apps • ")+run.filesChecked+
                        UiTranslator.translate(this," files checked"))
                .setContentIntent(openPending)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(0,0,true)
                .addAction(new Notification.Action.Builder(
                        null,UiTranslator.translate(this,"Stop scan"),
                        stopPending).build())
                .build();
    }

    public synchronized void releaseWakeLock(){
        // The isHeld check lets this method run repeatedly, and also after the timed acquire has
        // already expired.
        if(wakeLock!=null&&wakeLock.isHeld())wakeLock.release();
    }

    /**
     * System callback for when the foreground service reaches the time limit for its type.
     */
    @Override public void onTimeout(int startId,int type){
        stopScan("Android reached its background-processing time limit and stopped this scan."+
                " Open Shield to start another scan.");
    }

    @Override public IBinder onBind(Intent intent){
        return null;
    }

    @Override public void onDestroy(){
        stopScan("Android stopped this scan before it finished."+
                " Start another scan to reuse verified cached hashes.");
        synchronized(ManualScanService.class){
            // Only the current instance clears the static fields, and a session still marked
            // running stays in activeRun.
            if(runningService==this){
                runningService=null;
                if(activeRun!=null&&!"running".equals(activeRun.state)){
                    activeRun=null;
                }
            }
        }
        super.onDestroy();
    }

}
