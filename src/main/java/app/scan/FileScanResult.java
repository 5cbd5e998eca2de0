package app.scan;

/**
 * Per-file scan outcome; scanApkFiles ORs fromCache into UpdateState.usedCache.
 */
public final class FileScanResult {
    public final FileDigest digest;
    public final boolean fromCache;
    public final ReportStore report;

    public FileScanResult(FileDigest digest, boolean fromCache, ReportStore report) {
        this.digest = digest; this.fromCache = fromCache; this.report = report;
    }
}
