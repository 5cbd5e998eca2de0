package app.scan;

/**
 * Immutable state of one manual scan run, as shown on the scan screen and saved as the snapshot.
 */
public final class ScanSession {
    public final String runId;
    public final int mode;
    public final String state;
    public final String stage;
    public final String detail;
    public final int appsChecked;
    public final int filesChecked;
    public final String error;
    public final ScanSummary summary;

    public ScanSession(String runId, int mode, String state, String stage, String detail,
                       int appsChecked, int filesChecked, String error, ScanSummary summary) {
        this.runId = runId; this.mode = mode; this.state = state; this.stage = stage; this.detail = detail;
        this.appsChecked = appsChecked; this.filesChecked = filesChecked; this.error = error; this.summary = summary;
    }

    /**
     * A stopped copy that carries the message, so the run no longer counts as running.
     */
    public ScanSession withMessage(String message) {
        return new ScanSession(runId, mode, "stopped", stage, detail, appsChecked, filesChecked, message, summary);
    }
}
