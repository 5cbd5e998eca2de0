package app.scan;

/**
 * Per-file scan outcome; scanApkFiles ORs changed into UpdateState.done.
 */
public final class FileScanResult {
    public final FileDigest match;
    public final boolean changed;
    public final ReportStore report;

    public FileScanResult(FileDigest match, boolean changed, ReportStore report) {
        this.match = match; this.changed = changed; this.report = report;
    }
}
