/*
 * Keeps scan history and the live session snapshot as JSON in SharedPreferences, and scans one
 * installed package's APKs. A package scan hashes each APK through a cache against the threat
 * database and falls back to a permission risk score when no file matches. The two Object fields
 * hold different types depending on the constructor. Each method casts them to the types it needs,
 * so it works only on an instance built with the matching constructor.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fendeno.shield.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanStore {
    /**
     * Static, so addRecord's load, insert, trim and save run as one step across all instances.
     */
    public static final Object lock = new Object();
    /**
     * Meaning depends on the constructor: storage is SharedPreferences, a Context, a map or bytes;
     * reports is a ReportStore, Context, ThreatDatabase, list or bytes.
     */
    public final Object storage;
    public final Object reports;
    public ScanStore(MainActivity activity, ReportStore reports) {
        this.storage = activity.getApplicationContext(); this.reports = reports;
    }

    public static boolean hasSnapshot(android.content.Context c) {
        return ActivationUtils.loadStoredLicence(c) != null;
    }

    public void addRecord(ScanRecord rec) {
        synchronized (lock) {
            ArrayList<ScanRecord> out = loadRecords();
            // Keeps at most 24 records, newest first: with 24 stored, adding one drops the oldest.
            out.add(0, rec);
            while (out.size() > 24) out.remove(out.size() - 1);
            // A record whose toJson fails is left out rather than failing the whole save.
            JSONArray array = new JSONArray(); for (ScanRecord r : out) try { array.put(r.toJson()); } catch (JSONException ignored) {}
            ((SharedPreferences)storage).edit().putString("records", array.toString()).apply();
        }
    }
    public ArrayList<ScanRecord> loadRecords() {
        ArrayList<ScanRecord> out = new ArrayList<>();
        String raw = ((SharedPreferences)storage).getString("records", "[]"); JSONArray array;
        // A missing key reads as an empty array, and unparsable JSON gives an empty list instead
        // of an exception.
        try { array = new JSONArray(raw); } catch (JSONException ignored) { return out; }
        for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) {
            ScanRecord r = ScanRecord.fromJson(array.optJSONObject(i));
            // A stored detailed report for this mode and finish time replaces the saved finding
            // counts.
            ScanSummary report = ((ReportStore)reports).loadReport(r.mode, r.finishedAt);
            if (report != null) r = r.withReport(report);
            out.add(r);
        }
        return out;
    }

    public ScanSession loadSnapshot() {
        String raw = ((SharedPreferences)storage).getString("snapshot", null); if (raw == null) return null;
        // A missing id, mode or status key, or an unknown mode name, makes the load return null.
        try { JSONObject json = new JSONObject(raw);
            int mode = ScanModes.parseMode(json.getString("mode")); long finishedAt = json.optLong("finishedAt", 0);
            // A finishedAt of 0 or absent means no summary; otherwise the summary is reloaded from
            // a ReportStore built on the reports context.
            ScanSummary summary = finishedAt == 0 ? null : new ReportStore((Context) reports, 0).loadReport(mode, finishedAt);
            return new ScanSession(json.getString("id"), mode, json.getString("status"), json.optString("stage", "Scanning"), json.optString("detail", ""), json.optInt("apps"), json.optInt("files"), json.optString("error", null), summary);
        } catch (JSONException | IllegalArgumentException e) { return null; }
    }
    public void postStatus() {
        ReportStore owner = (ReportStore) reports;
        // The licence check runs on the calling thread; only the toggle update is posted to the
        // activity's main handler.
        final boolean active = hasSnapshot((Context) storage);
        ((MainActivity)owner.storage).mainHandler.post(new ToggleStateUpdater(owner, active));
    }
    /**
     * Throws NameNotFoundException when the package is not installed. Needs storage to be a
     * Context and reports a ThreatDatabase.
     */
    public AppFinding scanPackage(String id) throws PackageManager.NameNotFoundException {
        android.content.Context context = (Context) storage;
        PackageManager packageManager = context.getPackageManager();
        // API 28 and later request signing certificates, older versions the signatures flag;
        // permissions and services are requested in both cases.
        long f = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES : PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES;
        PackageInfo info = Build.VERSION.SDK_INT >= 33 ? packageManager.getPackageInfo(id, PackageManager.PackageInfoFlags.of(f)) : packageManager.getPackageInfo(id, (int)f);
        // Falls back to the package id when application info is missing, the label is empty, or
        // the label lookup throws.
        String appName = id; try { ApplicationInfo applicationInfo = info.applicationInfo; if (applicationInfo != null) { CharSequence label = packageManager.getApplicationLabel(applicationInfo); if (label != null && label.length() > 0) appName = label.toString(); } } catch (RuntimeException ignored) { }

        // Pruned and closed in the finally block on every exit path, including exceptions.
        HashCacheDb cache = new HashCacheDb(context, ((ThreatDatabase) reports).verificationMarker());
        try {
            UpdateState result = scanApkFiles(info, cache);
            FileScanResult file = result.match;
            // A fingerprint match returns at once, and no risk analysis runs.
            if (file != null) { ScanFinding match = ScanFinding.fromMatch(1/*APP*/, appName, id, file); return new AppFinding(id, appName, match.severity, match.subtitle, match.details, result.usedCache, result.skippedApks, match); }
            ScoreResult risk = RiskAnalyzer.assessInstalledApp(context, info);
            // A score of 25 or more alerts unless the id is in the trusted_packages set of
            // shield_preferences.
            boolean alertable = risk.score >= 25
                    && !(id != null && ((SharedPreferences)context.getApplicationContext()
                            .getSharedPreferences("shield_preferences", android.content.Context.MODE_PRIVATE))
                            .getStringSet("trusted_packages", Collections.emptySet())
                            .contains(id));
            if (!alertable && result.skippedApks <= 0) return new AppFinding(id, appName, 4/*INFO*/, "No fingerprint matches found", Collections.emptyList(), result.usedCache, 0, null);
            ArrayList<String> lines = new ArrayList<>(); if (alertable) lines.addAll((List<String>) risk.reasons); if (result.skippedApks > 0) lines.add(result.skippedApks + " APK files were empty, changed, or unreadable. Their contents could not be cleared by this scan.");
            // A score of 50 or more is HIGH and 25–49 is REVIEW; skipped APKs alone also give
            // REVIEW. For example, score 30 with 2 skipped yields REVIEW listing the risk reasons
            // plus the skip line.
            int severity = alertable ? (risk.score >= 50 ? 2/*HIGH*/ : 3/*REVIEW*/) : 3/*REVIEW*/;
            String title = alertable ? (severity == 2 ? "High-risk access combination" : "Permission review recommended") : "App scan incomplete";
            ScanFinding synthetic = new ScanFinding(severity, 1/*APP*/, appName, title, lines, id, null);
            return new AppFinding(id, appName, severity, title, lines, result.usedCache, result.skippedApks, synthetic);
        } finally { cache.pruneOldEntries(); cache.close(); }
    }
    /**
     * skippedApks counts APKs that could not be cleared: missing application info, no paths, an
     * empty digest, or an I/O or security error. usedCache ORs each file's fromCache flag. An interrupt stops
     * the loop without counting the remaining paths.
     */
    public UpdateState scanApkFiles(PackageInfo info, HashCacheDb cache) {
        UpdateState result = new UpdateState();
        // No application info counts as one skipped APK.
        if (info.applicationInfo == null) { result.skippedApks++; return result; }
        // The base APK comes first, then the splits, so a base match is found before any split is
        // read.
        ArrayList<String> paths = new ArrayList<>(); String base = info.applicationInfo.sourceDir; if (base != null) paths.add(base);
        String[] split = info.applicationInfo.splitSourceDirs; if (split != null) Collections.addAll(paths, split);
        if (paths.isEmpty()) result.skippedApks++;
        for (String path : paths) {
            if (Thread.currentThread().isInterrupted()) break;
            // A report with storage set ends the loop. A report without it is kept, but a later
            // file may replace it.
            try { FileScanResult file = ThreatDbUpdater.scanFileCached(new File(path), cache, (ThreatDatabase) reports, new InterruptSupplier(0), true); result.usedCache |= file.fromCache;
                // Checked after the cache flag is ORed in, so a cached empty digest still sets
                // usedCache.
                if (file.digest.size == 0) result.skippedApks++;
                else if (file.report != null && file.report.storage != null) { result.match = file; break; }
                else if (file.report != null) result.match = file;
            } catch (IOException | SecurityException ignored) { result.skippedApks++; }
        }
        return result;
    }
    public void saveSnapshot(ScanSession s) {
        // Mode is stored by name, and finishedAt only when there is a summary, which loadSnapshot
        // uses to reload it. Encoding errors become IllegalStateException.
        try { JSONObject json = new JSONObject(); json.put("id", s.runId); json.put("mode", ScanModes.modeName(s.mode));
            json.put("status", s.state); json.put("stage", s.stage); json.put("detail", s.detail); json.put("apps", s.appsChecked); json.put("files", s.filesChecked);
            // Saved with commit, unlike addRecord's apply, so the write is finished when this
            // returns.
            if (s.error != null) json.put("error", s.error); if (s.summary != null) json.put("finishedAt", s.summary.endTime);
            ((SharedPreferences)storage).edit().putString("snapshot", json.toString()).commit();
        } catch (JSONException e) { throw new IllegalStateException("Could not encode local scan state", e); }
    }

    /**
     * Kind 3 binds shield_scan_session with the app context as reports, the pairing the snapshot
     * methods cast to. Other kinds bind shield_history with a new ReportStore, as the record
     * methods use.
     */
    public ScanStore(Context context, int kind) {
        switch (kind) {
            case 3: {
                Context applicationContext = context.getApplicationContext();
                reports = applicationContext;
                storage = applicationContext.getSharedPreferences("shield_scan_session", 0);
                return;
            }
            default:
                storage = context.getApplicationContext().getSharedPreferences("shield_history", 0);
                reports = new ReportStore(context, 0);
                return;
        }
    }

    public ScanStore() {
        storage = new HashMap<>();
        reports = new ArrayList<>();
    }

    /**
     * Pairs a Context with a threat database, the combination that scanPackage and scanApkFiles
     * cast to.
     */
    public ScanStore(Context context, ThreatDatabase index) {
        storage = context.getApplicationContext();
        reports = index;
    }

    public ScanStore(byte[] storage, byte[] reports) {
        this.storage = storage;
        this.reports = reports;
    }
}
