/*
 * Immutable summary of one finished scan: its timing, mode, counts of apps, files, skips and cache
 * hits, and finding counts. toJson writes it with evidenceVersion 3, and fromJson reads it back,
 * handling older versions. fromReport and fromResult build it from a full scan summary or from a
 * single app finding. withReport keeps everything else and refreshes only the finding counts.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScanRecord {
    public final long finishedAt;
    public final long durationMs;
    public final int mode;
    public final int appsScanned;
    public final int filesScanned;
    public final int filesSkipped;
    public final int cachedItems;
    public final int knownThreats;
    public final boolean storageScanned;
    public final boolean cancelled;
    public final String note;
    public final int possibleMatches;
    public final int applicationRisks;
    public final int incompleteScans;

    /**
     * Parameter order differs from field order: matches fills knownThreats, risks fills
     * applicationRisks, review fills incompleteScans, and possible comes last.
     */
    public ScanRecord(long finishedAt, long durationMs, int mode, int apps, int files, int skipped, int cached, int matches, int risks, int review, boolean storage, boolean cancelled, String note, int possible) {
        this.finishedAt = finishedAt; this.durationMs = durationMs; this.mode = mode; appsScanned = apps; filesScanned = files; filesSkipped = skipped; cachedItems = cached; knownThreats = matches; applicationRisks = risks; incompleteScans = review; storageScanned = storage; this.cancelled = cancelled; this.note = note; this.possibleMatches = possible;
    }

    /**
     * The JSON keys differ from the field names: applicationRisks is written as highRisk and
     * incompleteScans as review. Mode is written by name, and note is left out when null.
     */
    public final JSONObject toJson() throws JSONException { JSONObject json = new JSONObject(); json.put("finishedAt", finishedAt); json.put("durationMs", durationMs); json.put("mode", ScanModes.modeName(mode)); json.put("appsScanned", appsScanned); json.put("filesScanned", filesScanned); json.put("filesSkipped", filesSkipped); json.put("cachedItems", cachedItems); json.put("evidenceVersion", 3); json.put("knownThreats", knownThreats); json.put("possibleMatches", possibleMatches); json.put("highRisk", applicationRisks); json.put("review", incompleteScans); json.put("storageScanned", storageScanned); json.put("cancelled", cancelled); if (note != null) json.put("note", note); return json; }
    /**
     * Below evidenceVersion 2, including a missing key (read as 0), knownThreats becomes 0 and the
     * old knownThreats value becomes possibleMatches. An unknown mode name leaves mode at 1.
     */
    public static ScanRecord fromJson(JSONObject json) { int mode = 1; try { mode = ScanModes.parseMode(json.optString("mode", "APPS")); } catch (IllegalArgumentException ignored) { } return new ScanRecord(json.optLong("finishedAt"), json.optLong("durationMs"), mode, json.optInt("appsScanned"), json.optInt("filesScanned"), json.optInt("filesSkipped"), json.optInt("cachedItems"), json.optInt("evidenceVersion") >= 2 ? json.optInt("knownThreats") : 0, json.optInt("highRisk"), json.optInt("review"), json.optBoolean("storageScanned"), json.optBoolean("cancelled"), json.optString("note", null), json.optInt("evidenceVersion") >= 2 ? json.optInt("possibleMatches") : json.optInt("knownThreats")); }
    /**
     * Duration is clamped at zero, so end 1000 with start 1500 gives 0, not -500.
     * countDistinctFlagged(true) fills knownThreats, and false fills possibleMatches.
     */
    public static ScanRecord fromReport(int mode, ScanSummary report) { return new ScanRecord(report.endTime, Math.max(0, report.endTime - report.startTime), mode, report.appsScanned, report.filesScanned, report.filesSkipped, report.cachedItems, report.countDistinctFlagged(true), report.countHigh(), report.countReview(), report.storageScanned, report.cancelled, null, report.countDistinctFlagged(false)); }
    /**
     * Single-app record in mode 5 with one app, zero files and zero duration. Each finding count
     * is 0 or 1: severity 2 counts as a risk, severity 3 as review, and the app name goes into
     * note.
     */
    public static ScanRecord fromResult(AppFinding result) { ScanFinding finding = result.match; return new ScanRecord(System.currentTimeMillis(), 0, 5, 1, 0, result.skippedApks, result.usedCache ? 1 : 0, finding != null && finding.isExactMatch() ? 1 : 0, result.severity == 2 ? 1 : 0, result.severity == 3 ? 1 : 0, false, false, result.appName, finding != null && finding.isPossibleMatch() ? 1 : 0); }

    public final ScanRecord withReport(ScanSummary report) { return new ScanRecord(finishedAt, durationMs, mode, appsScanned, filesScanned, filesSkipped, cachedItems, report.countDistinctFlagged(true), report.countHigh(), report.countReview(), storageScanned, cancelled, note, report.countDistinctFlagged(false)); }
}
