/*
 * Exercises the dashboard's non-scanning features end to end under Robolectric: history and saved
 * reports, clearing scan data, trusted apps, temporary-data cleanup, the About dialog chain, the
 * update link, the Android settings buttons, the first-run notice and back navigation. Each test
 * seeds stores, preferences or fake installed packages directly, launches MainActivity, then
 * drives it by clicking visible text and pressing dialog buttons. The @After hook nulls
 * ManualScanService's static run and service fields, so a scan left over from one test cannot leak
 * into the next.
 */
package com.fendeno.shield;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import app.scan.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static android.app.AlertDialog.*;
import static com.fendeno.shield.ShieldTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Free jobs besides scanning, each tried as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class FreeJobsTest {
    /**
     * Robolectric's application context, shared by every store, preferences file and
     * package-manager call below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void storage() { sharedStorage(); }

    /**
     * JUnit runs this even when a test fails, and the static fields outlive the test instance, so
     * they must be cleared here.
     */
    @After public void reset() {
        ManualScanService.activeRun = null;
        ManualScanService.runningService = null;
    }

    /** A Smart Scan with one permission warning, saved as ScanTask saves it. */
    private ScanSummary savedSmartScan(long end) throws Exception {
        ScanFinding warning = new ScanFinding(2, 1, "Overlay Reader", "High-risk access combination",
                Collections.singletonList("Accessibility control is currently enabled"), "x.one", null);
        // The run starts 60000 ms before end; 12 and 340 are the counts that History shows as "12
        // apps • 340 files checked".
        ScanSummary summary = new ScanSummary(end - 60000, end, 12, 340, 0, 5, true, false, Collections.singletonList(warning), 0, 0);
        new ReportStore(app, 0).saveReport(2, summary);
        // Both the report file and the history record are written from the same summary, so the
        // History row and the opened report agree.
        new ScanStore(app, 0).addRecord(ScanRecord.fromReport(2, summary));
        return summary;
    }

    private void hashCache() {
        // Opening a writable database and closing it leaves shield_hash_cache.db on disk, which
        // the clearing and cleanup tests then expect to be deleted.
        HashCacheDb cache = new HashCacheDb(app, "rev");
        cache.getWritableDatabase();
        cache.close();
    }

    private static View screen(MainActivity activity) { return activity.getWindow().getDecorView(); }

    private static List<String> shown(MainActivity activity) { return texts(screen(activity)); }

    /**
     * Back is sent as a down and up pair, like a real key press, and the looper is idled so the
     * screen change is applied before screenState is read.
     */
    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test public void historyShowsEachScanAndOpensItsSavedReport() throws Exception {
        // A fixed timestamp keeps the expected date string stable; getDateTimeInstance(2, 3) is
        // MEDIUM date with SHORT time, the style History must render.
        long end = 1_700_000_000_000L;
        savedSmartScan(end);
        // An install check whose report file is gone.
        new ScanStore(app, 0).addRecord(new ScanRecord(end + 5000, 0, 5, 1, 0, 0, 0, 0, 0, 0, false, false, "Gone App", 0));
        MainActivity activity = launch();
        click(activity, "History");
        assertTrue(shown(activity).containsAll(Arrays.asList("Smart Scan", DateFormat.getDateTimeInstance(2, 3).format(new Date(end)),
                "12 apps • 340 files checked", "Confirmed: 0 • Unconfirmed: 0 • Warnings: 1", "Install check", "Gone App")));

        ((View) find(screen(activity), "12 apps • 340 files checked").getParent()).performClick();
        // The row is opened by clicking the text's parent view; state 6 is the report screen,
        // filled from the saved summary.
        assertEquals(6, activity.screenState);
        assertTrue(shown(activity).containsAll(Arrays.asList("Installed apps checked: 12", "Overlay Reader", "High-risk access combination")));

        click(activity, "Done");
        // Done leaves the report screen, so History is opened again before the second row is
        // tried.
        click(activity, "History");
        ((View) find(screen(activity), "Gone App").getParent()).performClick();
        // That record has no report file behind it, so opening it shows this dialog instead of
        // reaching state 6.
        assertEquals("The saved report for this scan is no longer on this device.", message(latestDialog()));
    }

    @Test public void clearLocalScanDataEmptiesHistoryButKeepsTrustedApps() throws Exception {
        ScanSummary summary = savedSmartScan(1_700_000_000_000L);
        // A scan snapshot, the hash cache and a trusted package are all seeded, so the assertions
        // can show which of them the clear action removes.
        new ScanStore(app, 3).saveSnapshot(new ScanSession("run", 2, "complete", "Scan complete", "", 12, 340, null, summary));
        hashCache();
        app.getSharedPreferences("shield_preferences", 0).edit().putStringSet("trusted_packages", Collections.singleton("x.one")).commit();
        MainActivity activity = launch();
        click(activity, "History");
        click(activity, "Clear local scan data");
        press(latestDialog(), BUTTON_POSITIVE);

        assertTrue(shown(activity).contains("No scans yet"));
        // list() returning an empty array means the report folder itself is kept and only its
        // files go, while the snapshot and the hash cache are removed entirely.
        assertEquals(0, new File(app.getFilesDir(), "scan_reports").list().length);
        assertNull(new ScanStore(app, 3).loadSnapshot());
        assertFalse(app.getDatabasePath("shield_hash_cache.db").exists());
        // The trusted set written straight into shield_preferences still reads back through
        // ReportStore, so clearing leaves it alone.
        assertEquals(Collections.singleton("x.one"), new ReportStore(app, 1).trustedPackages());
    }

    /** A sideloaded app with an enabled accessibility service that asks to draw over other apps. */
    private File installOverlayApp(String packageName, String label) throws Exception {
        File apk = new File(app.getFilesDir(), packageName + ".apk");
        // The APK only has to exist; writing the package name gives each fake app distinct bytes.
        Files.write(apk.toPath(), packageName.getBytes());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.targetSdkVersion = 34;
        ServiceInfo service = new ServiceInfo();
        service.name = packageName + ".Reader";
        // The service is bound with BIND_ACCESSIBILITY_SERVICE, and the app requests
        // SYSTEM_ALERT_WINDOW. Together with the secure setting that lists the service as enabled,
        // this is the pair the scan reports as "High-risk access combination".
        service.permission = Manifest.permission.BIND_ACCESSIBILITY_SERVICE;
        info.services = new ServiceInfo[]{service};
        info.requestedPermissions = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
        shadowOf(app.getPackageManager()).installPackage(info);
        return apk;
    }

    private static void scanAppsOnly(MainActivity activity) throws Exception {
        click(activity, "Apps only");
        ServiceController<ManualScanService> service = runRequestedService();
        await(() -> !ManualScanService.isScanRunning());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the scan screen's periodic refresh
        // State 4 is the results screen that the tests read findings from.
        assertEquals(4, activity.screenState);
        // Destroying the controller lets the next call start a fresh service within the same test.
        service.destroy();
    }

    @Test public void trustingAnAppHidesItsPermissionWarningsButNeverAFingerprintMatch() throws Exception {
        installOverlayApp("x.one", "Overlay One");
        File second = installOverlayApp("x.two", "Overlay Two");
        // Both services are listed as enabled, separated by a colon, so both apps carry the
        // warning; the count of two below checks exactly that.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                "x.one/.Reader:x.two/.Reader");
        MainActivity activity = launch();
        scanAppsOnly(activity);
        assertEquals(2, Collections.frequency(shown(activity), "High-risk access combination"));
        // Two confirmed trusts cover both apps: after item 0 is removed at the end, x.two is still
        // trusted.
        click(activity, "Trust app");
        press(latestDialog(), BUTTON_POSITIVE);
        click(activity, "Trust app");
        press(latestDialog(), BUTTON_POSITIVE);

        // The second app's APK now holds the EICAR test text, a screening-filter fingerprint.
        Files.write(second.toPath(), "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes());
        click(activity, "Done");
        // In the rescan, trust hides the permission warning for both apps, yet Overlay Two is
        // still listed for the fingerprint match in its rewritten APK.
        scanAppsOnly(activity);
        List<String> result = shown(activity);
        assertFalse(result.contains("Overlay One"));
        assertFalse(result.contains("High-risk access combination"));
        assertTrue(result.containsAll(Arrays.asList("Overlay Two", "Unconfirmed fingerprint match")));

        click(activity, "Done");
        click(activity, "Trusted apps");
        // Item 0 of the trusted list must be x.one, because only x.two is left afterwards.
        shadowOf(latestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("Removed from trusted apps", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton("x.two"), new ReportStore(app, 1).trustedPackages());
    }

    @Test public void cleanupClearsTheCacheAndHashCacheButNotDuringAScan() throws Exception {
        File junk = new File(app.getCacheDir(), "unpacked/part.bin");
        junk.getParentFile().mkdirs();
        // 4096 zero bytes in a nested cache folder give cleanup something to measure; the whole
        // unpacked folder must be gone afterwards, not just the file.
        Files.write(junk.toPath(), new byte[4096]);
        hashCache();
        MainActivity activity = launch();
        click(activity, "Clean temporary scan data");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The cleared size is only required to begin with a digit, leaving its unit and format to
        // the app.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Cleared \\d.* of temporary scan data"));
        assertFalse(junk.getParentFile().exists());
        assertFalse(app.getDatabasePath("shield_hash_cache.db").exists());
        assertTrue(find(screen(activity), "Clean temporary scan data").isEnabled());

        // Resetting the toasts lets the wait below see the second run's toast instead of the first
        // one.
        ShadowToast.reset();
        click(activity, "Clean temporary scan data");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // With nothing left to remove, the second run reports that data is already clean instead
        // of a size.
        assertEquals("Temporary scan data is already clean", ShadowToast.getTextOfLatestToast());

        click(activity, "Apps only");
        // Apps only starts a scan and Back returns to the dashboard while it may still run;
        // cleanup is clicked in that state.
        pressBack(activity);
        click(activity, "Clean temporary scan data");
        assertTrue(find(screen(activity), "Clean temporary scan data").isEnabled());
    }

    @Test public void aboutShowsVersionEditionDatabaseAndTheShippedNotices() throws Exception {
        MainActivity activity = launch();
        click(activity, "About");
        AlertDialog about = latestDialog();
        // The expected version is read from the package manager, so the assertion follows whatever
        // the build declares.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(message(about).startsWith("Version " + version + " • Free\n"));
        assertTrue(message(about).contains("Database: 27 September 2026\nSource revision: e54777a1"));

        // Each neutral button leads on: About to the privacy dialog, then privacy to the notices,
        // each read through latestDialog.
        press(about, BUTTON_NEUTRAL);
        AlertDialog privacy = latestDialog();
        assertTrue(message(privacy).contains("does not upload scan data"));
        press(privacy, BUTTON_NEUTRAL);
        String notices = message(latestDialog());
        // The four shipped notices in order; the last one shows that none failed to open.
        assertTrue(notices.startsWith("Exact indicator index (exact-sha256.tsv)"));
        assertTrue(notices.contains("Copyright (c) 2014-2018 ESET spol. s r.o."));
        assertTrue(notices.contains("Screening data: the MD5, SHA-1 and SHA-256 Bloom filters"));
    }

    @Test public void appUpdatesOpensTheLinkOrOffersToCopyIt() throws Exception {
        String link = "https://shield-seller.example/api/shield/app-update?version_code=12&lang=en";
        MainActivity activity = launch();
        click(activity, "App updates");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());

        shadowOf(app).checkActivities(true); // no browser
        click(activity, "App updates");
        AlertDialog noBrowser = latestDialog();
        assertTrue(message(noBrowser).endsWith(link));
        // With no activity able to handle the view intent, the dialog ends with the link, and its
        // positive button copies that link to the clipboard.
        press(noBrowser, BUTTON_POSITIVE);
        assertEquals(link, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    private void allFilesAccess(int mode) {
        // Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid, which is how Android grants
        // or refuses all-files access.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
    }

    @Test public void notificationStorageAndAllFilesButtonsOpenTheirAndroidScreens() throws Exception {
        // MODE_ERRORED makes the dashboard offer the all-files button at launch.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        click(activity, "Notifications");
        assertEquals(415, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadow.getLastRequestedPermission().requestedPermissions);

        click(activity, "Storage settings");
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadow.getNextStartedActivity().getAction());

        click(activity, "Allow all-files access");
        Intent access = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.getAction());
        assertEquals("package:" + app.getPackageName(), access.getDataString());
        // Granted in Android's screen; back in Shield the dashboard no longer asks.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Pausing and then resuming, as returning from Android's settings screen does, lets the
        // dashboard read the app-op again and drop the button.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        assertNull(find(screen(activity), "Allow all-files access"));
    }

    /**
     * Builds MainActivity from a launcher intent and waits only for screenState 2, leaving any
     * first-run notice dialog open for the caller.
     */
    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        await(() -> activity.screenState == 2);
        return activity;
    }

    @Test public void firstRunNoticeStaysUntilAcceptedAndExitOrCancelCloseTheApp() throws Exception {
        MainActivity exit = start();
        assertTrue(latestDialog().isShowing());
        // Each start creates a new activity; until the notice is accepted, it appears again and
        // Exit finishes the app.
        press(latestDialog(), BUTTON_NEGATIVE);
        assertTrue(exit.isFinishing());

        MainActivity cancel = start();
        // Cancelling the dialog, as Back or a touch outside it does, finishes the activity just
        // like Exit.
        latestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(cancel.isFinishing());

        start();
        AlertDialog notice = latestDialog();
        press(notice, BUTTON_POSITIVE);
        assertFalse(start().isFinishing());
        // After acceptance, a fresh start opens no dialog, shown by latestDialog still returning
        // the one that was accepted.
        assertSame(notice, latestDialog()); // no notice this time
    }

    @Test public void backReturnsThroughHistoryToTheDashboardThenCloses() throws Exception {
        savedSmartScan(1_700_000_000_000L);
        MainActivity activity = launch();
        click(activity, "History");
        // Open on the history row reaches report state 6; Back then steps from 6 to history at 5,
        // then to the dashboard at 2, where one more Back finishes the activity.
        click(activity, "Open");
        assertEquals(6, activity.screenState);
        pressBack(activity);
        assertEquals(5, activity.screenState);
        pressBack(activity);
        assertEquals(2, activity.screenState);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }
}
