/*
 * Drives manual scans through the real screens in Robolectric. Each test installs fake apps and
 * writes files into the shared-storage folder, taps through MainActivity, and runs the scan
 * service the app asked Android to start. It then waits with settle until screenState reaches 4,
 * the result screen, and reads the visible texts. Two tests hold a lock the scan also needs, which
 * freezes the scan mid-run so its progress can be read or it can be cancelled. Static scan state
 * and the shared folder outlive each test, so reset clears both after every test.
 */
package com.fendeno.shield;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.fendeno.shield.direct.R;

import app.scan.ReportStore;

import static com.fendeno.shield.ShieldTestSupport.click;
import static com.fendeno.shield.ShieldTestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manual scans as a user runs them, from the dashboard's buttons to the result and history. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The standard antivirus test string. The doubled backslash writes a single backslash, so each
     * file holds the usual 68 ASCII bytes, and the scans report them as an unconfirmed fingerprint
     * match.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registers the folder as external storage before any launch, so the app's storage scan walks
     * what write puts here.
     */
    private final File storage = ShieldTestSupport.sharedStorage();

    @After public void reset() throws Exception {
        // Clearing these statics lets the next test start a scan, because startScan starts no
        // second service while activeRun is set.
        ManualScanService.activeRun = null;
        ManualScanService.runningService = null;
        try (Stream<Path> files = Files.walk(storage.toPath())) { // shared storage outlives the test
            // Reverse path order visits children before their folder, so each folder is already
            // empty when it is deleted. The root is kept because the storage registration points
            // at it.
            files.sorted(Comparator.reverseOrder()).filter(file -> !file.equals(storage.toPath())).forEach(file -> file.toFile().delete());
        }
    }

    @Test public void smartScanWithoutAllFilesAccessOpensSettingsOrScansAppsOnly() throws Exception {
        // MODE_IGNORED for the manage-external-storage op makes the app see all-files access as
        // not granted, so Smart Scan asks before scanning.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        write(storage, "Download/test.zip", EICAR);
        MainActivity activity = ShieldTestSupport.launch();
        click(activity, "Smart Scan");
        // The positive button leads to the system all-files access settings for this app.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, "Smart Scan");
        // The neutral button runs an apps-only scan instead, so the zip written to Download is
        // never read and zero shared files are checked.
        press(AlertDialog.BUTTON_NEUTRAL);
        ShieldTestSupport.runRequestedService();
        settle(() -> activity.screenState == 4);
        List<String> result = texts(activity);
        // Index 1 is the second visible text in depth-first order. It is also passed as the
        // assertion message, so a failure shows what the screen said.
        assertTrue(result.get(1), result.get(1).startsWith("Apps only scan"));
        assertTrue(result.contains("Shared files checked: 0"));
    }

    @Test public void smartScanFindsEachPreparedCase() throws Exception {
        File apks = app.getDir("apks", 0);
        // A non-risky installed app whose APK holds the test string, so only its fingerprint, not
        // its permissions, can flag it.
        install("org.example.eicar", write(apks, "eicar.apk", EICAR), false);
        install("org.example.overlay", write(apks, "overlay.apk", "app"), true);
        // A double extension on content that is not an installer; the expected finding is the
        // suspicious-installer card.
        write(storage, "Download/invoice.pdf.apk", "not an installer");
        write(storage, "Download/test.zip", EICAR);
        // Two bytes, so it is counted as a known marker and, per the assertion below, never named
        // in the result.
        write(storage, "Download/marker.sh", "1\n");
        // Zero bytes: it is counted under empty shared files and raises no warning.
        write(storage, "Download/empty.apk", "");
        List<String> result = scan();
        assertEquals("Unconfirmed fingerprint match", card("org.example.eicar").get(1));
        assertEquals("Unconfirmed fingerprint match", card("test.zip").get(1));
        assertEquals("High-risk access combination", card("org.example.overlay").get(1));
        assertEquals("Suspicious Android installer characteristics", card("invoice.pdf.apk").get(1));
        assertTrue(result.containsAll(List.of("Empty shared files: 1", "Known two-byte text markers excluded from warnings: 1")));
        assertFalse(result.toString().contains("marker.sh"));
        // The Robolectric device has no secure lock set, so this card appears, and its Open
        // settings button sends the security settings action.
        assertEquals("Anyone holding the phone may be able to open it", card("No secure screen lock").get(1));
        click(activity, "Open settings");
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void runningScanShowsProgressWithAStopActionAndCanRunInBackground() throws Exception {
        // The installed app gives the scan one app to count before it reaches shared files.
        install("org.example.tool", write(app.getDir("apks", 0), "tool.apk", "app"), false);
        write(storage, "Download/tool.apk", "tool");
        activity = ShieldTestSupport.launch();
        click(activity, "Smart Scan");
        ServiceController<ManualScanService> service;
        // While this block runs the scan cannot save, so the progress screen and the foreground
        // notification stay up to be read. Leaving the block lets the scan finish, which the
        // settle after it waits for.
        synchronized (ReportStore.lock) { // the finished scan waits here to save its report
            service = ShieldTestSupport.runRequestedService();
            // The progress line shows the file under its display path, with the storage root shown
            // as Internal storage.
            settle(() -> texts(activity).contains("Internal storage/Download/tool.apk"));
            assertTrue(texts(activity).containsAll(List.of("Checking risky shared files", "1 apps • 0 files checked")));
            Notification notice = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("Smart Scan in progress", notice.extras.getString(Notification.EXTRA_TITLE));
            // The notification's first action is the stop action that the cancel test later fires.
            assertEquals("Stop scan", notice.actions[0].title.toString());
            click(activity, "Run in background");
            // Run in background only moves the task back; the service keeps going, as the final
            // settle confirms.
            assertTrue(shadowOf(activity).isTaskMovedToBack());
        }
        settle(() -> activity.screenState == 4);
    }

    @Test public void cancelFromTheScanScreenOrTheNotificationKeepsPartialResults() throws Exception {
        install("org.example.tool", write(app.getDir("apks", 0), "tool.apk", "app"), false);
        write(storage, "Download/test.zip", EICAR);
        activity = ShieldTestSupport.launch();
        click(activity, "Smart Scan");
        // Stalling the scan before any shared file is checked is what makes the zero file count
        // asserted below hold.
        synchronized (ManualScanService.class) { // the scan waits here at its first progress report
            ServiceController<ManualScanService> service = ShieldTestSupport.runRequestedService();
            // A stop intent whose run id is not the active run's is ignored: the scan stays
            // running and no cancel is flagged. startId 2 follows the 1 used when the service was
            // first started.
            service.withIntent(ManualScanService.buildStopIntent(app, "00000000-0000-0000-0000-000000000000")).startCommand(0, 2);
            assertTrue(ManualScanService.isScanRunning());
            assertFalse(service.get().cancelRequested.get());
            // The stop intent saved inside the notification action's PendingIntent, used as the
            // reference for the dialog's request.
            Intent stop = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
            click(activity, "Cancel");
            press(AlertDialog.BUTTON_POSITIVE);
            Intent fromDialog = shadowOf(app).getNextStartedService();
            // filterEquals ignores extras, so the run id is compared separately on the next line;
            // together they show both stop paths send the same request.
            assertTrue(fromDialog.filterEquals(stop));
            assertEquals(stop.getStringExtra("run_id"), fromDialog.getStringExtra("run_id"));
            // Delivering the matching stop before the monitor is released means the cancel is
            // already requested when the scan resumes.
            service.withIntent(stop).startCommand(0, 3);
        }
        settle(() -> activity.screenState == 4);
        List<String> result = texts(activity);
        assertEquals("Scan stopped — partial results saved", result.get(0));
        // Coverage is marked incomplete, and the device check still appears among the kept
        // results.
        assertTrue(result.containsAll(List.of("Shared files checked: 0", "No secure screen lock",
                "Coverage incomplete: skipped or unchecked areas are not a clean result.")));
        click(activity, "Done");
        // The history entry records the stopped run with its own wording.
        assertTrue(texts(activity).contains("Smart Scan: stopped, partial results"));
    }

    @Test public void resultScreenShowsCardsGroupsCopiesAndSharesTheReport() throws Exception {
        // Granted so the app may post its completion notification, which the test then reads by
        // id.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        install("org.example.overlay", write(app.getDir("apks", 0), "overlay.apk", "app"), true);
        write(storage, "Download/test.zip", EICAR);
        // The same content in a second folder, so two shared files carry one fingerprint.
        write(storage, "Documents/copy.zip", EICAR);
        scan();
        click(activity, "Done");
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(34001);
        // The two copies count as one distinct unconfirmed match.
        assertEquals("1 unconfirmed matches — tap to review", notice.extras.getString(Notification.EXTRA_TEXT));
        // Passing the notification's saved intent to onNewIntent reopens the result the way
        // tapping the notification would.
        activity.onNewIntent(shadowOf(notice.contentIntent).getSavedIntent());
        List<String> result = texts(activity);
        assertTrue(result.containsAll(List.of("Scan complete", "Installed apps checked: 1", "Shared files checked: 2",
                "Coverage complete for this scan.")));
        // The grouped card lists both file names, counted here by their .zip ending.
        assertEquals(2, card("2 files share this fingerprint").stream().filter(line -> line.endsWith(".zip")).count());
        assertTrue(card("org.example.overlay").containsAll(List.of("App details", "Uninstall", "Trust app", "Copy details")));
        assertTrue(card("No secure screen lock").containsAll(List.of("Open settings", "Copy details")));
        click(activity, "Show files");
        // Show files opens a list, and item 0 opens that file's own details dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        List<String> copy = ShieldTestSupport.texts(latestDialog().getWindow().getDecorView());
        assertTrue(copy.containsAll(List.of("Unconfirmed fingerprint match", "Copy details")));
        assertFalse(copy.contains(activity.getString(R.string.threat_delete_action))); // no removal for an unconfirmed match
        click(activity, "Share report");
        // Share report starts a chooser; the report text sits in the intent wrapped in
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        String report = share.getStringExtra(Intent.EXTRA_TEXT);
        // The report is passed as the message so a failure prints it whole.
        assertTrue(report, report.contains("Unconfirmed screening fingerprints (distinct): 1")
                && report.contains("test.zip") && report.contains("copy.zip") && report.contains("High-risk access combination"));
    }

    @Test public void finishedScanOpensFromHistory() throws Exception {
        activity = ShieldTestSupport.launch();
        // Apps only asks for no storage access, so the requested service can be run at once.
        click(activity, "Apps only");
        ShieldTestSupport.runRequestedService();
        settle(() -> activity.screenState == 4);
        click(activity, "Done");
        click(activity, "History");
        assertTrue(texts(activity).contains("Apps only scan"));
        click(activity, "Open");
        // Opening a history entry leads to state 6 and shows the stored report's cards.
        assertEquals(6, activity.screenState);
        assertTrue(texts(activity).contains("No secure screen lock"));
    }

    @Test public void deepScanIsFullAndTheServiceRefusesItWithoutALicence() throws Exception {
        activity = ShieldTestSupport.launch();
        // While locked, the dashboard label carries (Full), and tapping it only shows the unlock
        // dialog.
        click(activity, "Deep Scan (Full)");
        assertEquals("Unlock Full to use Deep Scan.", ShieldTestSupport.message(latestDialog()));
        activity.fullUnlocked = true; // behind the check
        activity.showDashboard();
        // With the flag set, the label drops (Full) and a confirmation appears. The service still
        // checks the licence itself and stops the scan with a message.
        click(activity, "Deep Scan");
        press(AlertDialog.BUTTON_POSITIVE);
        ShieldTestSupport.runRequestedService();
        settle(() -> texts(activity).contains("Activate Full before starting a Deep Scan"));
        assertEquals("Scan stopped", texts(activity).get(0));
    }

    /**
     * Set by launch or scan and read by card and the taps; each test assigns it before use.
     */
    private MainActivity activity;

    /** The texts of the card whose first line is this title. */
    private List<String> card(String title) {
        // A card's lines are the visible texts under the title view's parent in depth-first order,
        // so index 1 is the line right under the title.
        return ShieldTestSupport.texts((View) ShieldTestSupport.find(activity.getWindow().getDecorView(), title).getParent());
    }

    /** Smart Scan from the dashboard with the given preparations, to its result screen. */
    private List<String> scan() throws Exception {
        activity = ShieldTestSupport.launch();
        click(activity, "Smart Scan");
        ShieldTestSupport.runRequestedService();
        settle(() -> activity.screenState == 4);
        return texts(activity);
    }

    /** Waits as time passes on the phone, so the scan screen's 500 ms refresh runs. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of a 50 ms real sleep for the scan thread plus 500 ms of main-looper
        // time: about 20 s real and 200 s of looper time before failing.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Checked once more, so a timeout fails here with a clear message rather than later on a
        // missing text.
        assertTrue("not reached in time", done.getAsBoolean());
    }

    private static void press(int button) {
        ShieldTestSupport.press(latestDialog(), button);
    }

    private static List<String> texts(MainActivity activity) {
        return ShieldTestSupport.texts(activity.getWindow().getDecorView());
    }

    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        // Creates folders such as Download on first use; the file is returned so install can point
        // an app at it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** An installed app; a risky one is sideloaded with an enabled accessibility service and an overlay. */
    private void install(String name, File apk, boolean risky) {
        // Only the fields the scanner reads are filled; sourceDir points the app at the written
        // file so its APK is fingerprinted.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = apk.getPath();
        // Target 34, like the store app in the risk test, which gets no old-security-model reason.
        info.applicationInfo.targetSdkVersion = 34;
        if (risky) {
            ServiceInfo service = new ServiceInfo();
            service.packageName = name;
            service.name = name + ".Watcher";
            // The accessibility binding permission marks the service as an accessibility service.
            service.permission = Manifest.permission.BIND_ACCESSIBILITY_SERVICE;
            info.services = new ServiceInfo[]{service};
            info.requestedPermissions = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
            // One flag per requested permission; GRANTED makes the overlay permission count as
            // held.
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
            // Entries are package/service names. Each write replaces the setting's whole value, so
            // only the last risky app installed is listed as enabled.
            Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", name + "/" + service.name);
        }
        // Registers the package with Robolectric's package manager, so the scan's app listing
        // finds it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
