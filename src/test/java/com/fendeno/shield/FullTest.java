/*
 * Exercises the Full tier of MainActivity under Robolectric: first the activation dialog and
 * licence import that a new user meets, then each Full control, update import, background jobs,
 * app scanning and verified file deletion. Most tests start from unlocked(), which only flips the
 * activity's fullUnlocked flag and redraws the dashboard without storing any licence, so the Full
 * code paths themselves must still refuse to act. update() builds signed update zips with a
 * throwaway RSA key, and installUpdate is handed that key's public half, while the app's own
 * loading path rejects those packages. The @After method clears static ManualScanService state so
 * a run started in one test cannot leak into the next.
 */
package com.fendeno.shield;

import android.Manifest;
import android.app.*;
import android.app.job.JobScheduler;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.*;
import android.widget.*;

import app.scan.*;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.Signature;
import java.time.Duration;
import java.util.*;
import java.util.zip.*;

import static com.fendeno.shield.ShieldTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Activation as a new user tries it, then the Full features behind the check (the test sets fullUnlocked). */
@RunWith(RobolectricTestRunner.class)
public class FullTest {
    /**
     * Hex strings of MD5, SHA-1 and SHA-256 length (32, 40 and 64 characters); update() puts each
     * into its own Bloom filter and names it as that filter's canary in the manifest.
     */
    static final String MD5 = "903616d0dbe074aa363d2d49c03f7362", SHA1 = "fc4a3e802894cc2229be77ec6f082d1aab744e54",
            SHA256 = "df44844a0e99ddd935e8419257440a2ca7ef3243435a67416fcbb6cd3ae560c3";
    /**
     * An app finding with no file fingerprint; its package name is the one the uninstall test
     * expects to find in the package: URI.
     */
    static final ScanFinding APP = new ScanFinding(2, 1, "Example", "High-risk access combination", Collections.emptyList(), "com.example.app", null);
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * These fields are static, so they survive from one test method to the next in the same JVM
     * unless they are cleared here.
     */
    @After public void reset() {
        ManualScanService.activeRun = null;
        ManualScanService.runningService = null;
    }

    /**
     * Shows the Full controls by setting the flag directly; no licence token is written, so
     * anything that re-reads the stored licence still finds the app unlicensed.
     */
    MainActivity unlocked() throws Exception {
        sharedStorage();
        MainActivity activity = launch();
        activity.fullUnlocked = true;
        activity.showDashboard();
        return activity;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, the same private files the app reads its settings from.
     */
    SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, 0);
    }

    /**
     * Answers the pending picker request with RESULT_OK and a file: URI, as if the user had chosen
     * that file.
     */
    static void pick(MainActivity activity, Intent picker, File file) {
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static String title() {
        return String.valueOf(shadowOf(latestDialog()).getTitle());
    }

    /**
     * Reaches the dashboard's inner LinearLayout through two fixed child indexes, so it breaks if
     * the nesting of the root layout changes.
     */
    static LinearLayout column(MainActivity activity) {
        return (LinearLayout) ((ViewGroup) activity.root.getChildAt(0)).getChildAt(0);
    }

    static Indicator indicator(String sha) {
        return new Indicator(sha, "ESET", "THREAT", "Test sample", "ref");
    }

    /**
     * An index holding exactly one fingerprint, so only a file with that SHA-256 gets an exact
     * match.
     */
    static ReportStore exactIndex(String sha) {
        return new ReportStore(Collections.singletonMap(sha, indicator(sha)));
    }

    /**
     * A Guava filter sized for 64 entries at a 1% false-positive rate, serialised with writeTo;
     * these bytes are what the manifest digests cover.
     */
    static byte[] bloom(String... values) throws IOException {
        BloomFilter<CharSequence> filter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.US_ASCII), 64, 0.01);
        for (String value : values) filter.put(value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        filter.writeTo(out);
        return out.toByteArray();
    }

    /**
     * Uses the app's own hashing helper, so the digests written into the manifest are produced by
     * the same code that checks them.
     */
    static String sha(byte[] data) throws IOException {
        return ThreatDbUpdater.sha256Hex(new ByteArrayInputStream(data));
    }

    /** fault 1 damages the signature, 2 changes a Bloom file after signing. */
    static byte[] update(PrivateKey signer, String sequence, int fault) throws Exception {
        // Slots 0 and 1 hold the manifest and its signature and are filled later, because the
        // manifest needs the digests of the three Bloom files in slots 2 to 4 and the signature
        // must cover the finished manifest.
        byte[][] data = {null, null, bloom(MD5), bloom(SHA1), bloom(SHA256)};
        // Fields are written in one fixed order, each ending in "\n"; the sequence is pasted in as
        // text, so a value such as "06" yields a manifest that is correctly signed but not
        // canonical.
        data[0] = ("format=1\nsequence=" + sequence + "\ndatabaseDate=1 May 2027\ndatabaseEpochUtc=1809129600\nsourceRevision=test1\nmd5Sha256="
                + sha(data[2]) + "\nsha1Sha256=" + sha(data[3]) + "\nsha256Sha256=" + sha(data[4]) + "\nmd5Canary=" + MD5
                + "\nsha1Canary=" + SHA1 + "\nsha256Canary=" + SHA256 + "\n").getBytes();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer);
        signature.update(data[0]);
        data[1] = signature.sign();
        // Flips the lowest bit of signature byte 7, so verification against the manifest fails.
        if (fault == 1) data[1][7] ^= 1;
        // Replaces the SHA-256 filter after its digest was signed into the manifest: the signature
        // still verifies, but the file no longer matches the manifest's digest.
        if (fault == 2) data[4] = bloom(SHA256, "extra");
        // Entry names line up with the data slots by index.
        String[] names = {"manifest.txt", "manifest.sig", "hypatia-md5-bloom.bin", "hypatia-sha1-bloom.bin", "hypatia-sha256-bloom.bin"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so toByteArray is only called
        // after the try block ends.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(data[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * The paste field and the Copy button share a parent, and the field is that parent's last
     * child. A code of the wrong shape is refused with its own message while the activation dialog
     * stays open. A licence file whose code has the right shape but a bad signature is refused at
     * the signature, and a file that cannot be read gets a separate title.
     */
    @Test public void activationRefusesAPastedCodeOrLicenceFileWithItsOwnMessage() throws Exception {
        sharedStorage();
        MainActivity activity = launch();
        click(activity, "Activate");
        AlertDialog dialog = latestDialog();
        View copy = find(dialog.getWindow().getDecorView(), "Copy");
        copy.performClick();
        // Copy puts the installation ID, exactly as ActivationUtils reports it, on the clipboard.
        assertEquals(ActivationUtils.getInstallationId(activity), activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        ViewGroup fields = (ViewGroup) copy.getParent();
        ((EditText) fields.getChildAt(fields.getChildCount() - 1)).setText("RS1.bm90IGEgbGljZW5jZQ.c2lnbmF0dXJl");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The refusal opens as a newer dialog while the activation dialog itself keeps showing, so
        // the user can correct the code.
        assertEquals("Paste the complete RS1 activation code.", message(latestDialog()));
        assertTrue(dialog.isShowing());
        assertFalse(activity.fullUnlocked);
        // The neutral button starts a picker for a licence file instead of using the pasted text.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File licence = new File(activity.getCacheDir(), "shield.rslic");
        // 342 "A" characters make the signature part as long as RulesTest's SIGNATURE, so the code
        // passes every shape check and is refused only at the signature.
        Files.write(licence.toPath(), ("RS1.dj0x." + "A".repeat(342)).getBytes());
        pick(activity, picker, licence);
        // The import finishes asynchronously, so the test polls until the newest dialog carries
        // the refusal.
        await(() -> message(latestDialog()).startsWith("This code is not signed"));
        assertEquals("Activation failed", title());
        // The ".gone" file was never written, so reading it fails and a different title, "Licence
        // not imported", is shown.
        pick(activity, picker, new File(licence + ".gone"));
        await(() -> title().equals("Licence not imported"));
        assertEquals("Licence not imported", title());
    }

    /**
     * Without unlocking, every Full control answers with an "Unlock Full to use" dialog instead of
     * acting. The positive button opens the purchase page, and the neutral button of the upgrade
     * dialog leads to activation.
     */
    @Test public void everyFullControlOffersBuyingOrActivating() throws Exception {
        sharedStorage();
        MainActivity activity = launch();
        String sha = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        activity.buildFindingCard(APP, column(activity));
        // A finding with a fingerprint and an indicator is what gives its card the "Delete matched
        // file" button; APP above supplies "Uninstall".
        activity.buildFindingCard(new ScanFinding(1, 2, "x.apk", "Confirmed threat fingerprint", Collections.emptyList(), "/sdcard/x.apk", sha, 3,
                indicator(sha)), column(activity));
        // Each click opens a fresh dialog, and latestDialog always returns the newest one, so each
        // control is checked against its own dialog.
        for (String control : new String[]{"Deep Scan (Full)", "Turn on automatic protection", "Import update", "Uninstall", "Delete matched file"}) {
            click(activity, control);
            assertTrue(control, message(latestDialog()).startsWith("Unlock Full to use "));
        }
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The purchase page gets the UI language and the installation ID as query parameters.
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("en", page.getQueryParameter("lang"));
        assertEquals(ActivationUtils.getInstallationId(activity), page.getQueryParameter("activation_id"));
        click(activity, "Upgrade to Full");
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Activate Full", title());
    }

    /**
     * A stored token that is not validly signed must switch Full off both at launch and whenever
     * the activity resumes.
     */
    @Test public void fullFollowsTheStoredLicenceAtStartAndOnResume() throws Exception {
        sharedStorage();
        prefs("shield_direct_license_v1").edit().putString("token", "RS1.e30.e30").commit();
        SharedPreferences settings = prefs("shield_preferences");
        settings.edit().putBoolean("watch_enabled", true).putBoolean("weekly_enabled", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A dialog is shown at launch, and the dashboard (screenState 2) only appears after its
        // positive button is pressed.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> activity.screenState == 2);
        // The defaults passed to getBoolean are true, so this passes only if the launch check
        // wrote both switches back to false.
        assertFalse(activity.fullUnlocked || settings.getBoolean("watch_enabled", true) || settings.getBoolean("weekly_enabled", true));
        // Forcing the flag on and then pausing and resuming shows that onResume re-reads the
        // stored licence and locks the app again.
        activity.fullUnlocked = true;
        activity.showDashboard();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.fullUnlocked);
        assertNotNull(find(activity.root, "Upgrade to Full"));
    }

    /**
     * A correctly built package signed with a freshly generated key is refused because only the
     * official key is accepted here; the flag checked last shows the existing database stayed in
     * place.
     */
    @Test public void importUpdateRefusesAPackageNotSignedWithTheOfficialKey() throws Exception {
        MainActivity activity = unlocked();
        click(activity, "Import update");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = new File(activity.getCacheDir(), "update.zip");
        Files.write(file.toPath(), update(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(), "5", 0));
        pick(activity, picker, file);
        await(() -> title().equals("Update not installed"));
        assertEquals("The update signature is not valid. The existing database remains active.", message(latestDialog()));
        assertFalse(activity.database.fromFiles);
    }

    /**
     * installUpdate takes the verifying public key as an argument, which lets this test install
     * sequence 5 with its own key pair. It then offers three damaged packages, each of which must
     * be refused with its own message.
     */
    @Test public void installUpdateInstallsASignedPackageAndRefusesDamagedOnes() throws Exception {
        MainActivity activity = unlocked();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        assertEquals(5, ThreatDbUpdater.installUpdate(activity, new ByteArrayInputStream(update(keys.getPrivate(), "5", 0)), keys.getPublic()).sequence);
        List<String> refusals = new ArrayList<>();
        // Order matters: a corrupted signature, a Bloom file changed after signing, then a
        // correctly signed manifest whose sequence "06" has a leading zero. The messages are
        // compared in the same order.
        for (byte[] bad : new byte[][]{update(keys.getPrivate(), "6", 1), update(keys.getPrivate(), "6", 2), update(keys.getPrivate(), "06", 0)}) {
            try {
                ThreatDbUpdater.installUpdate(activity, new ByteArrayInputStream(bad), keys.getPublic());
            } catch (IOException refused) {
                refusals.add(refused.getMessage());
            }
        }
        assertEquals(Arrays.asList("The update signature is not valid", "An update file does not match its manifest",
                "The update manifest is not canonical"), refusals);
        // Loading with the test key finds the installed files and version 5; ThreatDatabase.load
        // does not use the test key and so ignores them.
        ThreatDatabase installed = ThreatDbUpdater.loadInstalledDatabase(activity, keys.getPublic());
        assertTrue(installed.fromFiles && installed.hasValidFilters());
        assertEquals(5, installed.version);
        assertFalse("the app itself loads only updates signed with the official key", ThreatDatabase.load(activity).fromFiles);
    }

    /**
     * unlocked() stores no licence, so the switches save their preferences, yet the install
     * receiver queues nothing and no job is scheduled.
     */
    @Test public void switchesStoreTheirSettingsButNothingIsScheduledWithoutALicence() throws Exception {
        MainActivity activity = unlocked();
        ((Switch) find(activity.root, "Check new and updated apps")).setChecked(true);
        ((Switch) find(activity.root, "Weekly Smart Scan")).setChecked(true);
        SharedPreferences settings = prefs("shield_preferences");
        assertTrue(settings.getBoolean("watch_enabled", false) && settings.getBoolean("weekly_enabled", false));
        new InstallWatchReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        assertTrue(prefs("shield_watch_queue").getAll().isEmpty());
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    /**
     * Both switches are on and a package is waiting in the queue, but there is no licence. Each
     * job still returns true from onStartJob and finishes by itself without asking to be
     * rescheduled. The queue is emptied and no scan record is stored.
     */
    @Test public void jobFinishersWithoutALicenceClearTheQueueAndFinish() throws Exception {
        prefs("shield_preferences").edit().putBoolean("watch_enabled", true).putBoolean("weekly_enabled", true).commit();
        prefs("shield_watch_queue").edit().putStringSet("packages", Collections.singleton("com.example.new")).commit();
        InstallScanJobService install = Robolectric.buildService(InstallScanJobService.class).create().get();
        ScheduledScanJobService weekly = Robolectric.buildService(ScheduledScanJobService.class).create().get();
        // A JobService returning true tells the system the work goes on in the background, which
        // is why the test then waits for jobFinished.
        assertTrue(install.onStartJob(null) && weekly.onStartJob(null));
        ShadowJobService installJob = Shadow.extract(install), weeklyJob = Shadow.extract(weekly);
        await(() -> installJob.getIsJobFinished() && weeklyJob.getIsJobFinished());
        assertTrue(installJob.getIsJobFinished() && weeklyJob.getIsJobFinished());
        assertFalse(installJob.getIsRescheduleNeeded() || weeklyJob.getIsRescheduleNeeded());
        assertTrue(prefs("shield_watch_queue").getAll().isEmpty());
        assertTrue(new ScanStore(context, 0).loadRecords().isEmpty());
    }

    /**
     * A fake APK is registered with ShadowPackageManager and scanned three times. The second scan
     * reuses the cached digest. Once the exact index holds the APK's own SHA-256, the hit is read
     * again rather than taken from the cache. The resulting finding is then posted as a
     * notification.
     */
    @Test public void scanPackageChecksAnInstalledAppAndAHitIsReadAgain() throws Exception {
        File apk = new File(context.getCacheDir(), "sample.apk");
        Files.write(apk.toPath(), "sample app bytes".getBytes());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.sample";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Sample";
        shadowOf(context.getPackageManager()).installPackage(info);
        ThreatDatabase database = ThreatDatabase.load(context);
        ScanStore scanner = new ScanStore(context, database);
        assertEquals(4, scanner.scanPackage(info.packageName).severity);
        assertTrue("the unchanged APK's digest comes from the cache", scanner.scanPackage(info.packageName).usedCache);
        // The same bytes are hashed here, so the next scan matches exactly.
        database.exactLookup = exactIndex(sha(Files.readAllBytes(apk.toPath())));
        AppFinding finding = scanner.scanPackage(info.packageName);
        assertEquals("Confirmed threat fingerprint", finding.title);
        assertFalse("a hit is read again", finding.usedCache);
        assertTrue(finding.match.isExactMatch());
        // Notifications are only posted once this runtime permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ThreatDbUpdater.notifyFinding(context, finding);
        assertEquals("Sample", shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Confirming Uninstall hands the package to Android's own uninstaller through ACTION_DELETE
     * and a package: URI.
     */
    @Test public void uninstallOpensAndroidsUninstaller() throws Exception {
        MainActivity activity = unlocked();
        activity.buildFindingCard(APP, column(activity));
        click(activity, "Uninstall");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.app", uninstall.getDataString());
    }

    /**
     * Deletion is verified against the fingerprint from the scan. The file's bytes are changed
     * after scanning, so the first delete must refuse and leave the button enabled. After the
     * original bytes are restored, the second delete removes the file.
     */
    @Test public void verifiedDeleteRefusesAChangedFileAndDeletesTheMatchingOne() throws Exception {
        MainActivity activity = unlocked();
        File file = new File(sharedStorage(), "threat.bin");
        byte[] threat = "known threat bytes".getBytes();
        Files.write(file.toPath(), threat);
        ThreatDatabase database = ThreatDatabase.load(context);
        database.exactLookup = exactIndex(sha(threat));
        activity.database = database;
        // The lambda always answers false, so the scan runs to the end.
        FileScanResult scanned = ThreatDbUpdater.scanFileCached(file, null, database, () -> false, false);
        activity.buildFindingCard(ScanFinding.fromMatch(2, file.getName(), file.getAbsolutePath(), scanned), column(activity));
        Button delete = (Button) find(activity.root, "Delete matched file");
        Files.write(file.toPath(), "changed bytes".getBytes());
        delete.performClick();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> title().equals("File not deleted"));
        assertEquals("The file changed after the scan, so it was not deleted.", message(latestDialog()));
        // The button stays enabled after a refusal so the user can try again.
        assertTrue(file.exists() && delete.isEnabled());
        Files.write(file.toPath(), threat);
        delete.performClick();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // After a successful delete, the button's label changes to "File deleted".
        await(() -> !file.exists() && "File deleted".contentEquals(delete.getText()));
        assertFalse(file.exists());
        assertEquals("The verified threat file was deleted.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * All-files access is granted through app-ops so the scan is not stopped for permission. The
     * scan service itself must then refuse without a stored licence, even though the activity
     * believes Full is unlocked.
     */
    @Test public void deepScanIsRefusedByTheServiceWithoutALicence() throws Exception {
        MainActivity activity = unlocked();
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        click(activity, "Deep Scan");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        runRequestedService();
        // Advancing the main looper by one second lets the posted refusal reach the UI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Screen state 3 is the one that carries the service's refusal text.
        assertEquals(3, activity.screenState);
        assertNotNull(find(activity.root, "Activate Full before starting a Deep Scan"));
    }
}
