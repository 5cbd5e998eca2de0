/*
 * Builds a plain-text scan report from one ScanSummary and the activity's current threat database,
 * then offers it through the Android share chooser when the view is clicked. Each label passes
 * through UiTranslator with the activity as context. The text runs from heading, time and database
 * source, through the count lines and a per-group list of findings, to closing caveat notes.
 * Nothing is cached, so each click rebuilds the whole text from the stored fields.
 */
package app.scan;

import android.content.Intent;
import android.view.View;

import com.fendeno.shield.MainActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The activity, summary and mode are fixed at construction. The mode is only read through
 * ScanModes, for the scan label and for the deep-scan coverage test.
 */
public final class ShareReportListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final ScanSummary result;

    public ShareReportListener(MainActivity activity, ScanSummary summary, int mode) {
        this.activity = activity;
        this.result = summary;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        MainActivity this_ = activity;
        // The database is read at click time rather than at construction, so the report names
        // whichever database the activity holds when the user shares.
        ThreatDatabase fingerprintDb = this_.database;
        // Build translated text eagerly before handing it to the share sheet
        String heading = UiTranslator.translate(this_, "Harbor Guard scan report\n");
        StringBuilder sb = new StringBuilder(heading);
        // Medium date and time, in the first locale of the current configuration.
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, this_.getResources().getConfiguration().getLocales().get(0));
        ScanSummary summary = this.result;
        long endTime = summary.endTime;
        List<ScanFinding> findings = summary.findings;
        // These two counts are kept in locals because each is used twice: once as a count line and
        // again to decide whether a closing note is added.
        int markerNoise = summary.markerFiles;
        int filesSkipped = summary.filesSkipped;
        sb.append(fmt.format(new Date(endTime)));
        sb.append("\n\n");
        sb.append(UiTranslator.translate(this_, "Threat database: "));
        sb.append(UiTranslator.translate(this_, fingerprintDb.buildDate));
        // The suffix depends only on fromFiles: true gives the signed-update wording and false
        // gives the built-in wording.
        sb.append(UiTranslator.translate(this_, fingerprintDb.fromFiles ? " (official signed update)" : " (verified built-in)"));
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Scan: "));
        sb.append(UiTranslator.translate(this_, ScanModes.label(mode)));
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Installed apps checked: "));
        sb.append(summary.appsScanned);
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Shared files checked: "));
        sb.append(summary.filesScanned);
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Confirmed SHA-256 fingerprints (distinct): "));
        // The boolean decides which count fills the line: true goes under the confirmed label and
        // false under the unconfirmed one.
        sb.append(summary.countDistinctFlagged(true));
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Unconfirmed screening fingerprints (distinct): "));
        sb.append(summary.countDistinctFlagged(false));
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Matched items: "));
        sb.append(summary.countFlagged());
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Skipped files/areas: "));
        sb.append(filesSkipped);
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Empty shared files: "));
        sb.append(summary.emptyFiles);
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Known two-byte text markers excluded from warnings: "));
        sb.append(markerNoise);
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Exact index: "));
        sb.append(UiTranslator.translate(this_, "8 October 2026"));
        sb.append(" \u2022 ESET / \u00c9chap\n");
        sb.append(UiTranslator.translate(this_, "High-risk access findings: "));
        sb.append(summary.countHigh());
        sb.append("\n");
        sb.append(UiTranslator.translate(this_, "Review recommendations: "));
        sb.append(summary.countReview());
        sb.append("\n");

        // An empty findings list skips the whole item section, so the report then holds only the
        // count lines and the closing notes.
        if (!findings.isEmpty()) {
            sb.append(UiTranslator.translate(this_, "\nItems to check:\n"));
            // Expand duplicate-fingerprint groups so every copy is listed with its
            // own location.
            for (FindingList group : ActivationUtils.groupFindings(findings)) {
                // The first finding in a group supplies the subtitle, hash and detail lines for
                // the whole group. Only the per-copy title and location lines below come from
                // every member.
                ScanFinding f = group.findings.get(0);
                List<ScanFinding> copies = group.findings;
                sb.append("\u2022 ");
                String file;
                // A group of three gives "3 files share this fingerprint". A single finding shows
                // its own title, and that title is translated only when its category equals 3. Any
                // other title is appended exactly as stored.
                if (copies.size() > 1) {
                    file = copies.size() + UiTranslator.translate(this_, " files share this fingerprint");
                } else {
                    int category = f.category;
                    file = f.title;
                    if (category == 3) {
                        file = UiTranslator.translate(this_, file);
                    }
                }
                sb.append(file);
                sb.append(" \u2014 ");
                sb.append(UiTranslator.translate(this_, f.subtitle));
                sb.append("\n");
                // When a finding has no hash, the SHA-256 line is left out and the detail lines
                // follow the subtitle directly.
                if (f.sha256 != null) {
                    sb.append("  SHA-256: ");
                    sb.append(f.sha256);
                    sb.append("\n");
                }
                for (String detail : f.details) {
                    sb.append("  ");
                    sb.append(UiTranslator.translate(this_, detail));
                    sb.append("\n");
                }
                for (ScanFinding item : copies) {
                    // Each copy gets its own location even when the file name and the
                    // detection are identical.
                    sb.append(UiTranslator.translate(this_, "  Item: "));
                    // Item titles and source labels are appended untranslated, so file names and
                    // paths keep their exact spelling.
                    sb.append(item.title);
                    sb.append("\n");
                    sb.append(UiTranslator.translate(this_, "  Path/target: "));
                    sb.append(item.sourceLabel);
                    sb.append("\n");
                }
            }
        }
        // The marker explanation appears only when at least one marker file was excluded.
        if (markerNoise > 0) {
            sb.append(UiTranslator.translate(this_, "\nThe known marker is exactly the plain text digit 1 followed by a newline. Other small files remain checked.\n"));
        }
        // Any one of three conditions adds the coverage warning. For example, a deep scan with no
        // skipped files that was not cancelled but has storageScanned false still gets the
        // warning.
        if (filesSkipped > 0
                || summary.cancelled
                || (ScanModes.isDeep(mode) && !summary.storageScanned)) {
            sb.append(UiTranslator.translate(this_, "\nCoverage incomplete: skipped or unchecked areas are not a clean result.\n"));
        }
        sb.append(UiTranslator.translate(this_, "\nGenerated locally. No antivirus can guarantee a device is completely clean."));
        String text = sb.toString();
        // The report goes out as an ACTION_SEND text/plain intent with subject and body extras. It
        // is wrapped in a chooser with a translated title, so the user picks the receiving app.
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", UiTranslator.translate(this_, "Harbor Guard scan report"));
        intent.putExtra("android.intent.extra.TEXT", text);
        this_.startActivity(Intent.createChooser(intent, UiTranslator.translate(this_, "Share scan report")));
    }
}
