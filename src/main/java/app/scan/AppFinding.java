package app.scan;

import java.util.List;

/**
 * Result of scanning one installed package: its severity (1 to 4) and title, whether a cached
 * digest was used, and how many of its APKs could not be cleared.
 */
public final class AppFinding {
    public final String packageName;
    public final String appName;
    public final int severity;
    public final String title;
    public final List details;
    public final boolean usedCache;
    public final int skippedApks;
    public final ScanFinding match;

    public AppFinding(String packageName, String appName, int severity, String title, List details,
                      boolean usedCache, int skippedApks, ScanFinding match) {
        this.packageName = packageName; this.appName = appName; this.severity = severity; this.title = title;
        this.details = details; this.usedCache = usedCache; this.skippedApks = skippedApks; this.match = match;
    }
}
