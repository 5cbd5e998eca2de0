/*
 * Runs a device security scan in three stages. The first stage checks the lock screen, USB
 * debugging and root indicators. The second hashes each installed app's base and split APKs
 * against the threat database, and falls back to a permission-based risk score when nothing
 * matches. The third, when the mode and storage permission allow it, walks shared storage
 * breadth-first. Every stage appends ScanFinding objects to one list and updates one ScanStats,
 * and scan() turns both into a ScanSummary. The cache field is opened at the start of scan() and
 * closed in its finally block, so both scan helpers rely on being called from scan().
 */
package app.scan;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceScanner {
    /**
     * Name suffixes of installers disguised as documents or media; each one ends in ".apk", and a
     * match raises a finding on its own.
     */
    private static final String[] DOUBLE_EXTENSIONS = {".pdf.apk", ".jpg.apk", ".jpeg.apk", ".png.apk",
            ".doc.apk", ".docx.apk", ".mp3.apk", ".mp4.apk"};
    /**
     * Suffixes that make a file worth hashing in the non-deep shared scan; other names are passed
     * over without touching any counter.
     */
    private static final String[] EXECUTABLE_EXTENSIONS = {".apk", ".xapk", ".apks", ".apkm", ".aab", ".dex",
            ".jar", ".so", ".zip", ".rar", ".7z", ".tar", ".gz", ".exe", ".dll", ".msi", ".bat", ".cmd", ".ps1",
            ".sh", ".js", ".vbs", ".html", ".htm", ".pdf", ".docm", ".xlsm", ".pptm"};
    /**
     * Shared files above 1 GiB (1073741824 bytes) are counted in filesSkipped and not hashed.
     */
    private static final long MAX_SHARED_FILE_BYTES = 1073741824L;

    public final Context context;
    public final ThreatDatabase database;
    /**
     * Store whose trustedPackages() list suppresses permission-based findings for those package
     * names; hash matches are reported regardless.
     */
    public final ReportStore allowList;
    /**
     * Atomic so another thread can request a stop; it is polled between apps, files and
     * directories, and it is passed into hashing as cancelled::get.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Non-null only while scan() runs; the helper scans read it directly instead of taking it as a
     * parameter.
     */
    public HashCacheDb cache;

    public DeviceScanner(Context context, ThreatDatabase database) {
        // The application context is kept so the scanner does not hold on to a shorter-lived
        // context such as an Activity.
        this.context = context.getApplicationContext();
        this.database = database;
        this.allowList = new ReportStore(this.context, 1);
    }

    /**
     * Each device check is wrapped on its own, so a failure in one check drops only that finding
     * and the scan continues.
     */
    public ScanSummary scan(int depth, ProgressListener progress) {
        long started = System.currentTimeMillis();
        ArrayList<ScanFinding> findings = new ArrayList<>();
        ArrayList<ScanFinding> deviceFindings = new ArrayList<>();
        try {
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // isDeviceSecure is true for a PIN, pattern or password, so a swipe lock or no lock
            // produces the finding.
            if (keyguard != null && !keyguard.isDeviceSecure()) {
                deviceFindings.add(new ScanFinding(3, 3, "No secure screen lock",
                        "Anyone holding the phone may be able to open it",
                        Collections.singletonList("Add a PIN, password, or secure pattern in Android settings"),
                        "device-lock", null));
            }
        } catch (RuntimeException ignored) {
            // Lock state unavailable; skip this check.
        }
        try {
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
                deviceFindings.add(new ScanFinding(3, 3, "USB debugging is enabled",
                        "Useful for development, but safer switched off when unused",
                        Collections.singletonList("Disable USB debugging in Developer options when you finish using it"),
                        "usb-debugging", null));
            }
        } catch (RuntimeException ignored) {
            // Setting unreadable; skip this check.
        }
        String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/local/bin/su",
                "/data/local/xbin/su"};
        boolean rootIndicator = false;
        // Stops at the first su binary found; a SecurityException on one path only moves on to the
        // next path.
        for (String suPath : suPaths) {
            try {
                if (new File(suPath).exists()) {
                    rootIndicator = true;
                    break;
                }
            } catch (SecurityException ignored) {
                // Path not accessible; try the next one.
            }
        }
        // Build.TAGS containing "test-keys" is checked only when no su binary was found, since
        // either indicator alone gives the same finding.
        if (!rootIndicator) {
            String tags = Build.TAGS;
            rootIndicator = tags != null && tags.toLowerCase(Locale.US).contains("test-keys");
        }
        if (rootIndicator) {
            deviceFindings.add(new ScanFinding(2, 3, "Root or modified-system indicator",
                    "A modified device can give spyware deeper access",
                    Collections.singletonList("A custom ROM may explain this; investigate if you did not modify the phone"),
                    "device-integrity", null));
        }
        findings.addAll(deviceFindings);
        ScanStats stats = new ScanStats();
        // A fresh cache is opened for each scan, keyed by the database's verification marker.
        cache = new HashCacheDb(context, database.verificationMarker());
        boolean sharedAvailable = false;
        try {
            scanInstalledApps(findings, stats, progress);
            // Shared storage is scanned only if the scan is not cancelled, the mode includes
            // shared files, and access is granted: on Android 11+ that means all-files access, and
            // below it READ_EXTERNAL_STORAGE. sharedAvailable becomes true only after the walk
            // returns.
            if (!cancelled.get() && ScanModes.isSharedMode(depth)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? Environment.isExternalStorageManager()
                    : context.checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)) {
                // Mode 3 scans every shared file, modes 1, 2, 4 and 5 only risky file types.
                boolean deep = false;
                if (depth != 1 && depth != 2) {
                    if (depth == 3) {
                        deep = true;
                    } else if (depth != 4 && depth != 5) {
                        throw new NullPointerException();
                    }
                }
                scanSharedStorage(findings, stats, progress, deep);
                sharedAvailable = true;
            }
        } finally {
            // Runs even when scanning throws, so old cache entries are pruned and the database
            // closed on every path.
            if (cache != null) {
                cache.pruneOldEntries();
                cache.close();
                cache = null;
            }
        }
        // ArrayList.sort is stable, so findings with equal severity keep their insertion order,
        // with device findings ahead of app and file findings.
        findings.sort(Comparator.comparingInt(finding -> finding.severity));
        return new ScanSummary(started, System.currentTimeMillis(), stats.appsScanned,
                stats.filesScanned, stats.filesSkipped, stats.cachedItems,
                sharedAvailable, cancelled.get(), findings, stats.emptyFiles, stats.markerFiles);
    }

    /**
     * The sorted package list is walked twice: first to count the scannable apps for the progress
     * text, then to scan them.
     */
    public void scanInstalledApps(ArrayList<ScanFinding> findings, ScanStats stats,
            ProgressListener progress) {
        PackageManager packageManager = context.getPackageManager();
        int flags = PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES;
        // Signing data is requested with GET_SIGNING_CERTIFICATES from Android 9 and with
        // GET_SIGNATURES before it; Android 13+ takes the flags through the PackageInfoFlags
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags |= PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            flags |= PackageManager.GET_SIGNATURES;
        }
        List<PackageInfo> packages;
        try {
            packages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(
                            flags))
                    : packageManager.getInstalledPackages(flags);
        } catch (RuntimeException cause) {
            // An inventory failure is reported as a finding and counted as one skip, and the empty
            // list lets the rest of the scan carry on.
            packages = new ArrayList<>();
            stats.filesSkipped++;
            findings.add(new ScanFinding(3, 3, "App inventory unavailable",
                    "Installed apps could not be scanned",
                    Collections.singletonList("Android did not provide the installed-app list. Retry this scan."),
                    "", null));
        }
        packages.sort(Comparator.comparing(new LabelExtractor(packageManager)));
        int total = 0;
        // Uses the same exclusions as the scan loop (no application info, no source directory, or
        // this app itself), so "n of total" reaches exactly the total.
        for (PackageInfo item : packages) {
            if (item.applicationInfo == null || item.applicationInfo.sourceDir == null
                    || context.getPackageName().equals(item.packageName)) {
                continue;
            }
            total++;
        }
        for (PackageInfo packageInfo : packages) {
            if (cancelled.get()) {
                return;
            }
            if (packageInfo.applicationInfo == null || packageInfo.applicationInfo.sourceDir == null
                    || context.getPackageName().equals(packageInfo.packageName)) {
                continue;
            }
            String appName = appLabel(packageManager, packageInfo);
            // Progress text shows the 1-based position, e.g. the first app reads "Name • 1 of 40"
            // while appsScanned is still 0.
            progress.onProgress("Scanning installed apps", appName + "  •  "
                    + (stats.appsScanned + 1) + " of " + total, stats.appsScanned,
                    stats.filesScanned);
            FileScanResult match = null;
            if (packageInfo.applicationInfo != null) {
                ArrayList<String> files = new ArrayList<>();
                String base = packageInfo.applicationInfo.sourceDir;
                if (base != null) {
                    files.add(base);
                }
                if (packageInfo.applicationInfo.splitSourceDirs != null) {
                    Collections.addAll(files, packageInfo.applicationInfo.splitSourceDirs);
                }
                // Hashing goes through the shared cache with the fourth argument true. A later
                // file that also matches replaces the earlier match, except that a match whose
                // report has storage set stops the loop.
                for (String item : files) {
                    if (cancelled.get()) {
                        break;
                    }
                    try {
                        File file = new File(item);
                        FileScanResult fileResult = ThreatDbUpdater.scanFileCached(file, cache, database,
                                cancelled::get, true);
                        if (fileResult.fromCache) {
                            stats.cachedItems++;
                        }
                        // Zero-size digests are counted in filesSkipped and give no match.
                        if (fileResult.digest.size == 0L) {
                            stats.filesSkipped++;
                            continue;
                        }
                        if (fileResult.report != null) {
                            match = fileResult;
                            if (fileResult.report.storage != null) {
                                break;
                            }
                        }
                    } catch (IOException | SecurityException ignored) {
                        // Errors that occur after cancellation are not counted as skips, because
                        // the stop, rather than the file, caused them.
                        if (!cancelled.get()) {
                            stats.filesSkipped++;
                        }
                    }
                }
            } else {
                stats.filesSkipped++;
            }
            // A hash match takes priority; the permission risk score is computed only for apps
            // with no match.
            if (match != null && match.report != null) {
                findings.add(ScanFinding.fromMatch(
                        1, appName, packageInfo.packageName, match));
            } else {
                ScoreResult behavior = RiskAnalyzer.assessInstalledApp(context, packageInfo);
                // Scores below 25 give no finding. A score of 50 or more gives level 2 and
                // "High-risk access combination"; for example, a score of 40 gives level 3 and
                // "Permission review recommended".
                if (behavior.score >= 25) {
                            String packageName = packageInfo.packageName;
                            if (packageName == null || !allowList.trustedPackages().contains(packageName)) {
                    findings.add(new ScanFinding(behavior.score >= 50 ? 2 : 3,
                            1, appName,
                            behavior.score >= 50
                                    ? "High-risk access combination"
                                    : "Permission review recommended",
                            (List) behavior.reasons, packageInfo.packageName, null));
                            }
                }
            }
            // appsScanned counts every app visited, including those that threw, and feeds the "n
            // of total" text.
            stats.appsScanned++;
        }
    }

    /**
     * Breadth-first walk from the external storage root. The canonical path of every directory and
     * file must stay under the canonical root, and the visited set of canonical directory paths
     * stops symlink cycles and repeated visits.
     */
    public void scanSharedStorage(ArrayList<ScanFinding> findings, ScanStats stats,
            ProgressListener progress, boolean deep) {
        File storage = Environment.getExternalStorageDirectory();
        if (storage == null || !storage.exists()) {
            stats.filesSkipped++;
            return;
        }
        String rootPath;
        try {
            rootPath = storage.getCanonicalPath();
        } catch (IOException cause) {
            stats.filesSkipped++;
            return;
        }
        ArrayDeque<File> pending = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        pending.add(storage);
        // The cap counts hashed files in filesScanned, not directories or files filtered out by
        // type.
        int limit = deep ? 75_000 : 20_000;

        while (!pending.isEmpty() && !cancelled.get() && stats.filesScanned < limit) {
            // Children are appended at the tail and taken from the head, so directories are listed
            // level by level.
            File item = pending.removeFirst();
            if (item.isDirectory()) {
                String canonical;
                try {
                    canonical = item.getCanonicalPath();
                    if (!isWithin(rootPath, canonical)) {
                        stats.filesSkipped++;
                        continue;
                    }
                    // A canonical path already seen means this directory was reached another way,
                    // for example through a link, so its children are already queued.
                    if (!visited.add(canonical)) {
                        continue;
                    }
                } catch (IOException cause) {
                    stats.filesSkipped++;
                    continue;
                }
                File[] children;
                try {
                    children = item.listFiles();
                } catch (SecurityException cause) {
                    stats.filesSkipped++;
                    continue;
                }
                if (children != null) {
                    Collections.addAll(pending, children);
                } else {
                    // listFiles returns null when a directory cannot be read; that case counts as
                    // one skip.
                    stats.filesSkipped++;
                }
                continue;
            }
            if (!item.isFile()) {
                continue;
            }
            try {
                // Files whose canonical path leaves the root, such as symlinks pointing elsewhere,
                // are counted in filesSkipped and skipped.
                if (!isWithin(rootPath, item.getCanonicalPath())) {
                    stats.filesSkipped++;
                    continue;
                }
            } catch (IOException cause) {
                stats.filesSkipped++;
                continue;
            }
            String lower = item.getName().toLowerCase(Locale.US);
            // Without deep mode only double-extension names or names ending in a risky suffix go
            // on to be hashed.
            if (!deep && !hasDoubleExtension(lower)) {
                boolean executableLike = false;
                for (String extension : EXECUTABLE_EXTENSIONS) {
                    if (lower.endsWith(extension)) {
                        executableLike = true;
                        break;
                    }
                }
                if (!executableLike) {
                    continue;
                }
            }
            if (item.length() < 0L || item.length() > MAX_SHARED_FILE_BYTES) {
                stats.filesSkipped++;
                continue;
            }

            // Progress is reported on every 15th hashed file, i.e. when filesScanned is 0, 15, 30
            // and so on, rather than on every file.
            if (stats.filesScanned % 15 == 0) {
                progress.onProgress(deep ? "Deep-scanning shared files"
                        : "Checking risky shared files", displayPath(storage, item),
                        stats.appsScanned, stats.filesScanned);
            }
            try {
                FileScanResult fileScan = ThreatDbUpdater.scanFileCached(item, cache, database,
                        cancelled::get, false);
                FileDigest digest = fileScan.digest;
                if (fileScan.fromCache) {
                    stats.cachedItems++;
                }
                String sha256Hex = digest.sha256;
                // filesScanned rises before the empty and marker checks, so those files still
                // count toward the limit.
                stats.filesScanned++;
                if (digest.size == 0L) {
                    stats.emptyFiles++;
                    continue;
                }
                // A 2-byte file with exactly this digest is counted in markerFiles and produces no
                // finding.
                if (digest.size == 2L
                        && "4355a46b19d348dc2f57c046f8ef63d4538ebb936000f3c9ee954a27460dd865".equalsIgnoreCase(sha256Hex)) {
                    stats.markerFiles++;
                    continue;
                }
                if (fileScan.report != null) {
                    findings.add(ScanFinding.fromMatch(2, item.getName(),
                            item.getAbsolutePath(), fileScan));
                    continue;
                }
                ArrayList<String> reasons = new ArrayList<>();
                // Heuristic reasons build up: the double-extension reason is added first, then any
                // permission reasons from parsing an APK when its score is at least 25, and any
                // reason at all yields one finding.
                if (hasDoubleExtension(lower)) {
                    reasons.add("APK installer uses a misleading double extension");
                }
                if (lower.endsWith(".apk")) {
                    ScoreResult archive = RiskAnalyzer.assessPermissions(readPackageInfo(item));
                    if (archive.score >= 25) {
                        reasons.addAll((List<String>) archive.reasons);
                    }
                }
                if (!reasons.isEmpty()) {
                    findings.add(new ScanFinding(3, 2,
                            item.getName(), "Suspicious Android installer characteristics",
                            reasons, displayPath(storage, item), sha256Hex));
                }
            } catch (IOException | SecurityException ignored) {
                if (!cancelled.get()) {
                    stats.filesSkipped++;
                }
            }
        }
        // One extra filesSkipped increment marks that the walk stopped at the limit.
        if (stats.filesScanned >= limit) {
            stats.filesSkipped++;
        }
    }

    /**
     * Parses an APK archive with the same flags as the installed-app scan. It sets sourceDir and
     * publicSourceDir to the archive path so later code reading applicationInfo sees that file. It
     * returns null when parsing fails or throws.
     */
    public final PackageInfo readPackageInfo(File apkFile) {
        try {
            PackageManager packageManager = context.getPackageManager();
            int flags = PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flags |= PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                flags |= PackageManager.GET_SIGNATURES;
            }
            PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                            PackageManager.PackageInfoFlags.of(flags))
                    : packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                packageInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
                packageInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();
            }
            return packageInfo;
        } catch (RuntimeException cause) {
            return null;
        }
    }

    /**
     * Returns the non-empty application label, or else the package name, or else "Unknown app"
     * when both are missing or label lookup throws.
     */
    public static String appLabel(PackageManager packageManager, PackageInfo packageInfo) {
        try {
            if (packageInfo.applicationInfo != null) {
                CharSequence label = packageManager.getApplicationLabel(packageInfo.applicationInfo);
                if (label != null && label.length() > 0) {
                    return label.toString();
                }
            }
        } catch (RuntimeException ignored) {
            // Fall back to the package name below.
        }
        return packageInfo.packageName == null ? "Unknown app" : packageInfo.packageName;
    }

    /**
     * Replaces the root prefix for display; e.g. root "/storage/emulated/0" and file
     * "/storage/emulated/0/Download/a.apk" give "Internal storage/Download/a.apk". Paths outside
     * the root are shown canonical, or absolute if resolving fails.
     */
    public static String displayPath(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (isWithin(rootPath, filePath)) {
                return "Internal storage" + filePath.substring(rootPath.length());
            }
            return filePath;
        } catch (IOException cause) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Requiring a separator after the root means "/storage/emulated/00/x" is not treated as inside
     * "/storage/emulated/0".
     */
    public static boolean isWithin(String rootPath, String candidatePath) {
        return candidatePath.equals(rootPath)
                || candidatePath.startsWith(rootPath + File.separator);
    }

    public static boolean hasDoubleExtension(String lowerName) {
        for (String suffix : DOUBLE_EXTENSIONS) {
            if (lowerName.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

}
