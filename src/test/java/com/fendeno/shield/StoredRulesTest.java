/*
 * Exercises the app's stores and scan rules against Robolectric's Android. It covers the pinned
 * exact-hash index, saved reports and history with their limits and older formats, and hash lookup
 * against the bundled and hand-built Bloom filters. It also covers the per-file hash cache, file
 * reads that refuse changing files, risk scoring, the translation catalog and the checks that
 * start a manual scan. Static state in UiTranslator and ManualScanService is shared between tests,
 * so reset clears it after each one.
 */
package com.fendeno.shield;

import android.app.LocaleManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.provider.Settings;

import app.scan.ActivationUtils;
import app.scan.FileDigest;
import app.scan.FileScanResult;
import app.scan.HashCacheDb;
import app.scan.Indicator;
import app.scan.ReportStore;
import app.scan.RiskAnalyzer;
import app.scan.ScanFinding;
import app.scan.ScanRecord;
import app.scan.ScanStore;
import app.scan.ScanSummary;
import app.scan.ScoreResult;
import app.scan.ThreatDatabase;
import app.scan.ThreatDbUpdater;
import app.scan.UiTranslator;
import com.fendeno.shield.direct.R;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules under the jobs that need Android: stores, the database, the hash cache, risk, language, scan start. */
@RunWith(RobolectricTestRunner.class)
public class StoredRulesTest {
    /**
     * A SHA-256 present in the shipped exact index, whose entry the tests read back as an
     * indicator.
     */
    private static final String SPY = "2f3bc9ebe8c249f0416f5b0367f34b4b8f6aaa7d351dc5b4912fe2558491b6b7";
    /**
     * The hash the comments below call the empty-data hash; the report and lookup tests expect it
     * never to stand as a warning.
     */
    private static final String EMPTY = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
    /**
     * Sixty-four zero characters: a filler of SHA-256 length, and through substring of the shorter
     * digest lengths, for fields a test does not care about.
     */
    private static final String NONE = "0".repeat(64);
    private final Context context = RuntimeEnvironment.getApplication();

    @After public void reset() {
        // The catalog is held in a static, so clearing it keeps a catalog loaded for one locale
        // from reaching the next test.
        UiTranslator.catalog = null;
        ManualScanService.activeRun = null;
        ManualScanService.runningService = null;
    }

    /**
     * loadExactIndex must throw IOException; the message tells which check refused the input.
     */
    private static String refusal(byte[] index) {
        return assertThrows(IOException.class, () -> ReportStore.loadExactIndex(new ByteArrayInputStream(index))).getMessage();
    }

    /** Only the pinned file loads, so the line, source, duplicate and count refusals cannot be reached. */
    @Test public void exactIndexLoadsOnlyThePinnedFile() throws Exception {
        byte[] shipped;
        try (InputStream input = context.getAssets().open("exact-sha256.tsv")) { shipped = input.readAllBytes(); }
        // The loaded result exposes its map through storage; the shipped asset holds six entries.
        Map<?, ?> index = (Map<?, ?>) ReportStore.loadExactIndex(new ByteArrayInputStream(shipped)).storage;
        assertEquals(6, index.size());
        assertEquals("https://github.com/AssoEchap/stalkerware-indicators/blob/e25fba7b16884956bc048a6e59fddc827606f560/samples.csv",
                ((Indicator) index.get(SPY)).reference);
        // Changing one byte keeps the size but breaks the pinned digest, so the integrity check
        // refuses the file.
        shipped[0] = '1';
        assertEquals("Exact index integrity check failed", refusal(shipped));
        // 4194304 bytes is still inside the size limit, so it is refused on integrity; one byte
        // more is refused on size.
        assertEquals("Exact index integrity check failed", refusal(new byte[4194304]));
        assertEquals("Exact index exceeds its size limit", refusal(new byte[4194305]));
    }

    private static String describe(List<?> findings) {
        StringBuilder text = new StringBuilder();
        for (Object item : findings) {
            ScanFinding f = (ScanFinding) item;
            Indicator i = f.indicator;
            // Every finding field, plus the indicator's fields joined into one string, goes into
            // the line, so equal text means no field changed in the round trip.
            text.append(Arrays.asList(f.severity, f.category, f.title, f.subtitle, f.details, f.sourceLabel, f.sha256, f.verdict,
                    i == null ? null : i.sha256 + i.source + i.kind + i.label + i.reference)).append('\n');
        }
        return text.toString();
    }

    @Test public void reportsRoundTripAndRefuseUnknownNames() throws Exception {
        ReportStore reports = new ReportStore(context, 0);
        Indicator spy = new Indicator(SPY, "Échap", "SURVEILLANCE", "1TopSpy", "https://example.org/samples.csv");
        List<ScanFinding> findings = Arrays.asList(
                new ScanFinding(1, 2, "/sdcard/a.apk", "Confirmed surveillance fingerprint", List.of("a", "b"), "a.apk", SPY, 3, spy),
                new ScanFinding(1, 2, "/sdcard/b.bin", "Unconfirmed fingerprint match", List.of("c"), "b.bin", SPY.toUpperCase(), 2, null),
                new ScanFinding(2, 1, "Torch", "High-risk access combination", List.of("d"), "com.torch", null),
                new ScanFinding(3, 3, "Screen lock", "No screen lock", List.of(), "device", null),
                new ScanFinding(4, 1, "Notes", "No fingerprint matches found", List.of(), "com.notes", null));
        // Fields in the order the assertion below reads them: start 1000, end 5000, seven apps,
        // nine files, two skipped, three cached, storage scanned, not cancelled, four empty files
        // and one marker.
        ScanSummary saved = new ScanSummary(1000, 5000, 7, 9, 2, 3, true, false, findings, 4, 1);
        // Reports are keyed by the first argument and the end time, so loadReport(2, 5000) reads
        // this one back.
        reports.saveReport(2, saved);
        ScanSummary loaded = reports.loadReport(2, 5000);
        assertEquals(describe(findings), describe(loaded.findings));
        assertEquals(Arrays.asList(1000L, 5000L, 7, 9, 2, 3, true, false, 4, 1), Arrays.asList(loaded.startTime,
                loaded.endTime, loaded.appsScanned, loaded.filesScanned, loaded.filesSkipped, loaded.cachedItems, loaded.storageScanned,
                loaded.cancelled, loaded.emptyFiles, loaded.markerFiles));

        // An older report: no evidence names, no marker count, a CRITICAL warning on the empty-data hash.
        JSONObject json = ReportStore.toJson(saved);
        json.getJSONArray("findings").getJSONObject(1).remove("evidence");
        json.getJSONArray("findings").getJSONObject(2).remove("evidence");
        // Gives finding 3 the empty-data hash with CRITICAL severity.
        json.getJSONArray("findings").getJSONObject(3).put("sha256", EMPTY).put("severity", "CRITICAL");
        json.remove("markerFiles");
        // parseReport fills in what this form lacks rather than refusing it.
        ScanSummary old = ReportStore.parseReport(json);
        // Without evidence, the test expects verdict 2 for the unconfirmed match and verdict 1 for
        // the access-combination finding.
        assertEquals(2, ((ScanFinding) old.findings.get(1)).verdict);
        assertEquals(1, ((ScanFinding) old.findings.get(2)).verdict);
        ScanFinding withdrawn = (ScanFinding) old.findings.get(3);
        // The empty-hash warning is rewritten, not dropped: severity 3, a withdrawal subtitle and
        // verdict 1, with the hash kept.
        assertEquals(Arrays.asList(3, "Previous empty-fingerprint warning withdrawn", 1, EMPTY),
                Arrays.asList(withdrawn.severity, withdrawn.subtitle, withdrawn.verdict, withdrawn.sha256));
        // A missing marker count reads as zero.
        assertEquals(0, old.markerFiles);

        for (String[] unknown : new String[][]{{"evidence", "LIKELY"}, {"type", "NETWORK"}}) {
            JSONObject bad = ReportStore.toJson(saved);
            bad.getJSONArray("findings").getJSONObject(0).put(unknown[0], unknown[1]);
            // Unknown enum names inside a finding make parseReport throw; the name doubles as the
            // assertion message.
            assertThrows(unknown[1], IllegalArgumentException.class, () -> ReportStore.parseReport(bad));
        }
        // Written straight to the file behind report (2, 6000), bypassing saveReport, with every
        // HIGH severity replaced by SEVERE.
        Files.write(reports.reportFile(2, 6000).getBaseFile().toPath(), ReportStore.toJson(saved).toString()
                .replace("\"HIGH\"", "\"SEVERE\"").getBytes(StandardCharsets.UTF_8));
        // loadReport turns the same refusal into null rather than throwing.
        assertNull(reports.loadReport(2, 6000));
    }

    @Test public void reportsArePrunedToTheNewest24() throws Exception {
        ReportStore reports = new ReportStore(context, 0);
        // 26 saves with end times 0 to 25; pruning leaves 24.
        for (int i = 0; i < 26; i++) {
            reports.saveReport(2, new ScanSummary(0, i, 1, 0, 0, 0, true, false, List.of(), 0, 0));
            // The first 24 saves get modification times one second apart, in save order. The last
            // two keep the current time, so saves 0 and 1 are the oldest, and the assertions
            // expect exactly those two to be gone.
            if (i < 24) assertTrue(reports.reportFile(2, i).getBaseFile().setLastModified(1_000_000_000_000L + i * 1000L));
        }
        assertEquals(24, ((File) reports.storage).list().length);
        assertNull(reports.loadReport(2, 0));
        assertNull(reports.loadReport(2, 1));
        assertNotNull(reports.loadReport(2, 2));
        assertNotNull(reports.loadReport(2, 25));
    }

    private static List<Object> counts(ScanRecord record) {
        return Arrays.asList(record.finishedAt, record.mode, record.knownThreats, record.possibleMatches);
    }

    @Test public void historyKeepsThe24NewestAndReadsOldRecords() {
        ScanStore history = new ScanStore(context, 0);
        SharedPreferences stored = context.getSharedPreferences("shield_history", 0);
        // Unparseable JSON yields an empty list rather than an exception.
        stored.edit().putString("records", "{not json").commit();
        assertTrue(history.loadRecords().isEmpty());
        // Before evidenceVersion 2 "knownThreats" held the unconfirmed matches; an unknown mode reads as apps only.
        stored.edit().putString("records", "[1, {\"finishedAt\":5,\"mode\":\"SMART\",\"knownThreats\":3},"
                + "{\"finishedAt\":4,\"mode\":\"GONE\",\"evidenceVersion\":3,\"knownThreats\":2,\"possibleMatches\":1}]").commit();
        // The bare 1 in the array is skipped, so two records load.
        List<ScanRecord> records = history.loadRecords();
        assertEquals(2, records.size());
        // With no evidenceVersion, SMART reads as mode 2, and the stored knownThreats value 3
        // moves to possibleMatches, leaving knownThreats 0.
        assertEquals(Arrays.asList(5L, 2, 0, 3), counts(records.get(0)));
        // With evidenceVersion 3 the counts are taken as stored; only the unknown mode falls back
        // to 1.
        assertEquals(Arrays.asList(4L, 1, 2, 1), counts(records.get(1)));

        stored.edit().clear().commit();
        // Records with finishedAt 1 to 25, so the 25th add pushes the oldest out.
        for (int i = 1; i <= 25; i++) history.addRecord(new ScanRecord(i, 0, 2, 0, 0, 0, 0, 0, 0, 0, true, false, null, 0));
        records = history.loadRecords();
        assertEquals(24, records.size());
        // Newest first: 25 at the top and 2 at the bottom, with 1 dropped.
        assertEquals(25, records.get(0).finishedAt);
        assertEquals(2, records.get(23).finishedAt);

        ScanStore sessions = new ScanStore(context, 3);
        SharedPreferences session = context.getSharedPreferences("shield_scan_session", 0);
        session.edit().putString("snapshot", "{\"id\":\"r\",\"mode\":\"WEEKLY\",\"status\":\"running\"}").commit();
        // WEEKLY is a known mode and reads as 4.
        assertEquals(4, sessions.loadSnapshot().mode);
        session.edit().putString("snapshot", "{\"id\":\"r\",\"mode\":\"HOURLY\",\"status\":\"running\"}").commit();
        // Unlike history, a snapshot with an unknown mode is dropped entirely rather than read as
        // apps only.
        assertNull(sessions.loadSnapshot());
    }

    private static FileDigest digest(String md5, String sha256, long size) {
        // Only the MD5, SHA-256 and size vary in these tests; the middle digest is a fixed
        // 40-character filler.
        return new FileDigest(md5, NONE.substring(24), sha256, size, 0);
    }

    @Test public void lookupPrefersExactAndNeverReportsEmptyOrMarkerFiles() throws Exception {
        ThreatDatabase bundled = ThreatDatabase.load(context);
        String none = NONE.substring(32);
        // An MD5 the bundled screening filter holds. In the next assertion, the upper-case SHA-256
        // still finds the exact entry, so lookup does not depend on hex case.
        String eicar = "44d88612fea8a8f36de82e1278abb02f";
        // The exact entry is also in the SHA-256 filter, so the index must be asked first.
        assertEquals("1TopSpy", ((Indicator) bundled.lookup(digest(none, SPY.toUpperCase(), 10)).storage).label);
        // At size 68 this MD5 gives a screening hit that carries no indicator, and storage is
        // null.
        ReportStore screened = bundled.lookup(digest(eicar, NONE, 68));
        assertNotNull(screened);
        assertNull(screened.storage);
        // With the filler MD5 instead, the same size gives no hit.
        assertNull(bundled.lookup(digest(none, NONE, 68)));
        // At size 0 the listed MD5 is not reported: an empty file never yields a hit.
        assertNull(bundled.lookup(digest(eicar, NONE, 0)));

        // Filters that hold the empty-data and two-byte marker hashes still never report them.
        String marker = "4355a46b19d348dc2f57c046f8ef63d4538ebb936000f3c9ee954a27460dd865";
        // Guava filters sized for 64 entries at a 1% false-positive rate, built here so their
        // contents are known.
        BloomFilter<CharSequence> md5 = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.US_ASCII), 64, 0.01);
        BloomFilter<CharSequence> sha256 = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.US_ASCII), 64, 0.01);
        md5.put("d41d8cd98f00b204e9800998ecf8427e");
        sha256.put(EMPTY);
        sha256.put(marker);
        // The one SHA-256 filter is passed as both the second and the third filter argument.
        ThreatDatabase filled = new ThreatDatabase(md5, sha256, sha256, 1, "date", 1, "r", "", "", "", true);
        // A 5-byte file whose MD5 is the empty-data entry is still not reported.
        assertNull(filled.lookup(digest("d41d8cd98f00b204e9800998ecf8427e", NONE, 5)));
        assertNull(filled.lookup(digest(none, EMPTY, 5)));
        // The marker hash is ignored only at size 2; the same hash on a 3-byte file is reported.
        assertNull(filled.lookup(digest(none, marker, 2)));
        assertNotNull(filled.lookup(digest(none, marker, 3)));
    }

    @Test public void bloomAssetsLoadOnlyWithTheirPin() throws Exception {
        String pin = "3517c7517f1d00a46e736c6827b4781dc1ef7083753606b3ee6d6487dd4b312e";
        // With the expected digest as pin, the filter loads and answers for a known member.
        assertTrue(ThreatDatabase.loadBloomFilter(context, "hypatia-md5-bloom.bin", pin).mightContain("903616d0dbe074aa363d2d49c03f7362"));
        // The upper-case pin is refused too, so the pin is compared exactly, not
        // case-insensitively.
        for (String other : new String[]{pin.toUpperCase(Locale.ROOT), "478ec6a1b29ee069997957457585c29b13577cf9fe8c5b4e98357ebe2474c938"}) {
            assertEquals("Threat database integrity check failed: hypatia-md5-bloom.bin", assertThrows(IOException.class,
                    () -> ThreatDatabase.loadBloomFilter(context, "hypatia-md5-bloom.bin", other)).getMessage());
        }
    }

    private static File write(File file, String text) throws IOException {
        // ISO-8859-1 maps each char to one byte, so file sizes equal string lengths.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    private static FileScanResult scan(File file, HashCacheDb cache, ThreatDatabase database, boolean installedApk) throws IOException {
        // shouldStop is always false, so these reads are never cancelled.
        return ThreatDbUpdater.scanFileCached(file, cache, database, () -> false, installedApk);
    }

    /** changed is true only for a digest served from the cache. */
    @Test public void hashCacheServesOnlyUnchangedMisses() throws Exception {
        ThreatDatabase database = ThreatDatabase.load(context);
        HashCacheDb cache = new HashCacheDb(context, database.verificationMarker());
        HashCacheDb nextRevision = new HashCacheDb(context, "verified-read-v3-marker1:next:2");
        File apk = write(new File(context.getFilesDir(), "base.apk"), "first build");
        // The first read of an installed APK misses and stores a row, and the second is served
        // from that row.
        assertFalse(scan(apk, cache, database, true).fromCache);
        assertTrue(scan(apk, cache, database, true).fromCache);
        // Same 11-byte length as before, so only the content and the moved modification time
        // differ. The 10 s step keeps the time change visible even on coarse timestamps.
        write(apk, "other build");
        assertTrue(apk.setLastModified(apk.lastModified() + 10_000));
        FileScanResult changed = scan(apk, cache, database, true);
        assertFalse(changed.fromCache);
        // The new digest equals an uncached read of the new content, so no stale digest is
        // returned.
        assertEquals(ActivationUtils.scanFile(apk, () -> false).sha256, changed.digest.sha256);
        // A cache opened with another verification marker does not reuse the first cache's rows,
        // so its first read misses.
        assertFalse(scan(apk, nextRevision, database, true).fromCache);
        assertTrue(scan(apk, nextRevision, database, true).fromCache);

        // A screening hit is read again every time; a shared file is read without leaving a row.
        File hit = write(new File(context.getFilesDir(), "test.apk"),
                "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*");
        for (int i = 0; i < 2; i++) {
            // A file that hits a screening filter is read again every time, so its report never
            // comes from the cache.
            FileScanResult result = scan(hit, cache, database, true);
            assertNotNull(result.report);
            assertFalse(result.fromCache);
        }
        File shared = write(new File(context.getFilesDir(), "notes.txt"), "notes");
        // With installedApk false the file is read without writing a row, so the next read as an
        // installed APK still misses.
        assertFalse(scan(shared, cache, database, false).fromCache);
        assertFalse(scan(shared, cache, database, true).fromCache);
        cache.close();
        nextRevision.close();
    }

    private static boolean appendFive(File file) {
        try (FileOutputStream output = new FileOutputStream(file, true)) {
            // Five bytes, so a 10-byte file becomes 15, the figure in the expected message.
            output.write("abcde".getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String scanRefusal(File file, java.util.function.BooleanSupplier shouldStop) {
        return assertThrows(IOException.class, () -> ActivationUtils.scanFile(file, shouldStop)).getMessage();
    }

    @Test public void scanFileRefusesAFileThatChangesWhileRead() throws Exception {
        File file = write(new File(context.getFilesDir(), "download.bin"), "0123456789");
        // The hook runs during the read: it changes the modification time and returns false, so
        // reading goes on and the scan notices the changed time.
        assertEquals("File changed during the scan; retry later", scanRefusal(file, () -> !file.setLastModified(1_000_000_000_000L)));
        // Appends once, while the length is still 10; the read then finds 15 bytes against the 10
        // it expected.
        assertEquals("Read 15 bytes but expected 10", scanRefusal(file, () -> file.length() == 10 && !appendFive(file)));
        // A hook that returns true cancels the read at its first call.
        assertEquals("Scan cancelled", scanRefusal(file, () -> true));
        File link = new File(context.getFilesDir(), "link.bin");
        Files.createSymbolicLink(link.toPath(), file.toPath());
        // A symbolic link is refused even though it points at a readable file.
        assertEquals("Not a readable regular file", scanRefusal(link, () -> false));
    }

    private static PackageInfo app(String name, int flags, int targetSdk, String permissions, int[] grants, String... servicePermissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.flags = flags;
        info.applicationInfo.targetSdkVersion = targetSdk;
        // Short names gain the android.permission prefix; null stays null for an app that requests
        // nothing.
        info.requestedPermissions = permissions == null ? null : ("android.permission." + permissions.replace(" ", " android.permission.")).split(" ");
        // Flags run parallel to the permissions: 2 is REQUESTED_PERMISSION_GRANTED and 0 means
        // only requested. A shorter array leaves the later permissions without a flag.
        info.requestedPermissionsFlags = grants;
        // Each named service gets only a binding permission, prefixed like the permissions.
        info.services = new ServiceInfo[servicePermissions.length];
        for (int i = 0; i < servicePermissions.length; i++) {
            info.services[i] = new ServiceInfo();
            info.services[i].permission = "android.permission." + servicePermissions[i];
        }
        return info;
    }

    private static List<Object> score(ScoreResult result) {
        List<Object> out = new ArrayList<>((List<?>) result.reasons);
        // Score first, then the reasons in order, so one list comparison checks both.
        out.add(0, result.score);
        return out;
    }

    @Test public void riskScoresInstalledAppsAndApkArchives() {
        String access = "BIND_ACCESSIBILITY_SERVICE";
        // A colon-separated component list with a malformed middle entry; both com.spy and
        // com.store still count as enabled.
        Settings.Secure.putString(context.getContentResolver(), "enabled_accessibility_services", "com.spy/.A:broken:com.store/.A");
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", "com.spy/.Listen");
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName("com.spy", "Admin"));
        // com.store comes from an installer the analyzer treats as a store; com.spy comes from a
        // file manager and counts as outside one.
        shadowOf(context.getPackageManager()).setInstallSourceInfo("com.store", null, "com.android.vending");
        shadowOf(context.getPackageManager()).setInstallSourceInfo("com.spy", null, "com.example.filemanager");
        // Granted: WRITE_CALL_LOG and four more sensitive ones; the last three are only requested.
        PackageInfo spy = app("com.spy", ApplicationInfo.FLAG_DEBUGGABLE, 28, "WRITE_CALL_LOG RECORD_AUDIO CAMERA ACCESS_FINE_LOCATION "
                + "READ_CONTACTS SYSTEM_ALERT_WINDOW REQUEST_INSTALL_PACKAGES RECEIVE_BOOT_COMPLETED", new int[]{2, 2, 2, 2, 2, 0},
                access, "BIND_NOTIFICATION_LISTENER_SERVICE");
        // Twelve reasons adding to 191 for a debuggable, sideloaded, old-target app with
        // accessibility, a notification listener, device admin and five granted sensitive
        // permissions.
        assertEquals(Arrays.asList(191, "Accessibility control is currently enabled", "Can currently read notifications",
                "Active device-administrator access", "Installed outside a recognized app store", "Debuggable production install",
                "Targets an old Android security model", "Has 5 sensitive permissions granted",
                "Sideloaded app combines screen control with screen overlays", "Screen control is combined with SMS or call-log access",
                "Sideloaded app combines administrator and accessibility capabilities",
                "Can overlay screens, install packages, and start at boot", "Sideloaded notification-monitoring service is enabled"),
                score(RiskAnalyzer.assessInstalledApp(context, spy)));
        PackageInfo store = app("com.store", 0, 34, "READ_SMS SYSTEM_ALERT_WINDOW", new int[]{0, 0}, access);
        // The store app's SMS and overlay permissions are not granted and it targets 34, so only
        // enabled accessibility scores, for 15.
        assertEquals(Arrays.asList(15, "Accessibility control is currently enabled"), score(RiskAnalyzer.assessInstalledApp(context, store)));
        PackageInfo system = app("com.spy", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_DEBUGGABLE, 28, null, null);
        // FLAG_SYSTEM gives 0 even for a debuggable, old-target package whose accessibility
        // service is enabled.
        assertEquals(List.of(0), score(RiskAnalyzer.assessInstalledApp(context, system)));

        PackageInfo archive = app("com.apk", 0, 28, "READ_SMS SYSTEM_ALERT_WINDOW REQUEST_INSTALL_PACKAGES RECEIVE_BOOT_COMPLETED", null, access);
        // An archive is judged on requested permissions alone, without grants: 68 for the combined
        // capabilities and the target of 28.
        assertEquals(Arrays.asList(68, "APK requests accessibility, screen-overlay, and SMS/call capabilities",
                "APK can install packages, overlay screens, and start at boot", "APK targets an old Android security model"),
                score(RiskAnalyzer.assessPermissions(archive)));
        // Target 34 with call-log write, overlay and accessibility scores 0.
        assertEquals(List.of(0), score(RiskAnalyzer.assessPermissions(app("com.apk", 0, 34, "WRITE_CALL_LOG SYSTEM_ALERT_WINDOW", null, access))));
    }

    /** The Spanish the catalog holds at run time; a text not in it yet stays English. */
    private String spanish(String english) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale("es"));
        Resources es = context.createConfigurationContext(configuration).getResources();
        // The source and display arrays are parallel, so one index links an English text to its
        // translation.
        int index = Arrays.asList(es.getStringArray(R.array.ui_catalog_source)).indexOf(english);
        return index < 0 ? english : es.getStringArray(R.array.ui_catalog_display)[index];
    }

    @Test public void translatorUsesExactThenPatternEntriesThenSplitsText() {
        // Under the default locale, text passes through unchanged.
        assertEquals("Smart Scan", UiTranslator.translate(context, "Smart Scan"));
        context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("es"));
        String smart = spanish("Smart Scan");
        assertEquals("Análisis inteligente", smart);
        assertEquals(smart, UiTranslator.translate(context, "Smart Scan"));
        // A leading bullet is kept, and only the rest is translated.
        assertEquals("•  " + smart, UiTranslator.translate(context, "•  Smart Scan"));
        // A text not in the catalog as a whole is built from entries: the translated Preparing
        // plus the translated scan name.
        assertEquals(spanish("Preparing ") + smart, UiTranslator.translate(context, "Preparing Smart Scan"));
        // Text is split at line breaks and each line is translated alone; an unknown line stays
        // English and the trailing break survives.
        assertEquals(smart + "\nNo such text\n", UiTranslator.translate(context, "Smart Scan\nNo such text\n"));
        String checked = spanish("Installed apps checked: {0}");
        assertEquals(checked.replace("{0}", "12"), UiTranslator.translate(context, "Installed apps checked: 12"));
        // The number is inserted literally, and $1 is not read as a regex group reference.
        assertEquals(checked.replace("{0}", "$1"), UiTranslator.translate(context, "Installed apps checked: $1"));
    }

    @Test public void manualScanRefusesASecondStartABadModeOrRunId() throws Exception {
        ShieldTestSupport.sharedStorage();
        MainActivity activity = ShieldTestSupport.launch();
        // Mode 4 is not a manual mode, so the start is refused with a dialog.
        activity.startScan(4);
        assertEquals("Not a manual scan mode", ShieldTestSupport.message(ShieldTestSupport.latestDialog()));
        // Mode 1 starts an apps-only scan: activeRun gets a run id and the service intent carries
        // mode APPS.
        activity.startScan(1);
        String runId = ManualScanService.activeRun.runId;
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("APPS", first.getStringExtra("mode"));
        // A second start while activeRun is set requests no service and keeps the first run id.
        activity.startScan(1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(runId, ManualScanService.activeRun.runId);

        // Cleared so that the service itself, not startScan, must refuse the bad requests.
        ManualScanService.activeRun = null;
        for (String[] bad : new String[][]{{"WEEKLY", UUID.randomUUID().toString()}, {"APPS", "../../shared_prefs/x"}}) {
            // Copies the real request and swaps in either a mode that is not manual or a run id
            // that is a relative path.
            Intent request = new Intent(first).putExtra("mode", bad[0]).putExtra("run_id", bad[1]);
            ManualScanService service = Robolectric.buildService(ManualScanService.class, request).create().startCommand(0, 1).get();
            // The service stops itself and leaves no running service or active run behind.
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertNull(ManualScanService.runningService);
            assertNull(ManualScanService.activeRun);
        }
    }
}
