/*
 * Handles dialog button presses by a fixed action code. The target is the MainActivity for codes 0
 * through 11 and a ReportStore for the default branch. Cases start the purchase page and
 * activation flows, open the picker for activation files, start or cancel scans, run the database
 * self-test, chain the privacy and licence dialogs, and clear local scan data. Dialogs built in
 * ActionClickListener2 and in this class point back here; for example, code 9's neutral button
 * leads to code 10. The which argument is ignored, so the same code runs whichever button it is
 * attached to.
 */
package app.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AtomicFile;
import android.widget.Toast;

import com.fendeno.shield.MainActivity;
import com.fendeno.shield.ManualScanService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class DialogClickListener implements DialogInterface.OnClickListener {
        public final int action;
        /**
         * Cast inside each case, so a target of the wrong type for the code throws
         * ClassCastException on click.
         */
        public final Object target;

        public DialogClickListener(Object target, int action) {
            this.action = action;
            this.target = target;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (action) {
                case 0: {
                    MainActivity activity = (MainActivity) target;
                    // The store's reports and storage fields are untyped and cast here. storage
                    // serves as the Context for the language and installation ID, and
                    // reports.storage must be the MainActivity whose handler posts the error
                    // messages.
                    ScanStore scanStore = activity.scanStore;
                    ReportStore reports = (ReportStore) scanStore.reports;
                    Context context = (Context) scanStore.storage;
                    try {
                        Uri purchaseUri = Uri.parse("https://shield-seller.example/shield/");
                        // The parsed constant is checked for an https scheme and the expected host
                        // before use, so the installation ID in the query goes only to that host;
                        // any mismatch posts a message instead of opening a page.
                        if ("https".equals(purchaseUri.getScheme()) && "shield-seller.example".equalsIgnoreCase(purchaseUri.getHost())) {
                            // Adds the UI language and the per-install activation ID as encoded
                            // query parameters.
                            Uri pageUri = purchaseUri.buildUpon().appendQueryParameter("lang", ThreatDbUpdater.currentLanguage(context))
                                    .appendQueryParameter("activation_id", ActivationUtils.getInstallationId(context)).build();
                            activity.startActivity(new Intent("android.intent.action.VIEW", pageUri));
                        } else {
                            ((MainActivity) reports.storage).mainHandler.post(new TaskRunnable(reports, "The official purchase link is unavailable.", 4));
                        }
                    }
                    catch (ActivityNotFoundException | IllegalStateException e) {
                        ((MainActivity) reports.storage).mainHandler
                                .post(new TaskRunnable(reports, "Open shield-seller.example/shield/ in your browser to contact the seller.", 4));
                    }
                    break;
                }
                case 1: {
                    MainActivity activity = (MainActivity) target;
                    activity.showActivationDialog();
                    break;
                }
                case 2: {
                    Activity activity = (MainActivity) target;
                    // Finishes the MainActivity passed as target, which closes the main screen.
                    activity.finish();
                    break;
                }
                case 3: {
                    Activity activity = (MainActivity) target;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    // Any file type is accepted, with no MIME filter; the picked file comes back
                    // under request code 414.
                    intent.setType("*/*");
                    intent.addCategory("android.intent.category.OPENABLE");
                    try {
                        // The picked activation code file comes back with request code 414
                        activity.startActivityForResult(intent, 414);
                    }
                    catch (ActivityNotFoundException e) {
                        // Shown when no activity can handle the document picker.
                        Toast.makeText(activity, UiTranslator.translate(activity, "Paste the activation code instead"), 1).show();
                    }
                    break;
                }
                case 4: {
                    MainActivity activity = (MainActivity) target;
                    // Code 4 is the confirm button of the Deep Scan dialog in
                    // ActionClickListener2; it starts the scan with mode 3 through the access
                    // check.
                    activity.startScanWithAccessCheck(3);
                    break;
                }
                case 5: {
                    MainActivity activity = (MainActivity) target;
                    ScanSession session = ManualScanService.activeRun;
                    // The active run is read again when the button is pressed. A scan that
                    // finished while the dialog was open no longer has the "running" state, so no
                    // stop intent is sent. The intent carries the run ID of the session checked
                    // here.
                    if (session != null && "running".equals(session.state)) {
                        activity.startService(ManualScanService.buildStopIntent(activity, session.runId));
                    }
                    break;
                }
                case 6: {
                    MainActivity activity = (MainActivity) target;
                    activity.requestAllFilesAccess();
                    break;
                }
                case 7: {
                    MainActivity activity = (MainActivity) target;
                    activity.startScan(1);
                    break;
                }
                case 8: {
                    MainActivity activity = (MainActivity) target;
                    ThreatDatabase database = activity.database;
                    // The test passes only if a database is loaded and hasValidFilters returns
                    // true. A null database reports failure instead of throwing, and either result
                    // appears as a long toast.
                    Toast.makeText(activity, UiTranslator.translate(activity, database != null && database.hasValidFilters() ? "\u2713 Database self-test passed" : "Database self-test failed"), 1).show();
                    break;
                }
                case 9: {
                    MainActivity activity = (MainActivity) target;
                    // The neutral button chains to code 10 for the data sources dialog.
                    new AlertDialog.Builder(activity).setTitle(UiTranslator.translate(activity, "Privacy, purchases & limits")).setMessage(UiTranslator.translate(activity, "Scanning data\nFiles, file hashes, installed-app inventory, permission analysis, trusted-app choices, and scan history are processed and stored only on this device. R\u00f8skeland Shield does not upload scan data.\n\nPurchases\n") + UiTranslator.translate(activity, "Website purchases are handled separately by the seller. This app verifies a signed activation code offline and does not receive card details. Only your random activation ID and order reference are needed for activation.") + UiTranslator.translate(activity, "\n\nRemoval\nThe app never silently removes apps or files. Android confirms app uninstallations. File deletion requires a separate confirmation and a fresh hash match.\n\nLimits\nAndroid protects private app data and system areas. No scanner can guarantee a device is completely clean.\n\nLicense\nApp source and required notices are provided under AGPL-3.0-or-later. Direct purchases use the seller contact, price and refund terms shown on the official product page. Keep your receipt and activation code. A reinstall creates a new activation ID; contact the seller for reissue.")).setNeutralButton(UiTranslator.translate(activity, "Data sources & licenses"), new DialogClickListener(activity, 10)).setPositiveButton(UiTranslator.translate(activity, "Close"), null).show();
                    break;
                }
                case 10: {
                    MainActivity activity = (MainActivity) target;
                    StringBuilder sb = new StringBuilder();
                    try {
                        // The four notices are joined in this order, each followed by a blank
                        // line.
                        String[] assetNames = new String[]{"EXACT-INDICATOR-NOTICES.txt", "LICENSE-ESET.txt", "LICENSE-CC-BY-4.0.txt", "licenses/NOTICE.txt"};
                        for (String assetName : assetNames) {
                            // try-with-resources closes each asset stream even when a read fails.
                            // Bytes are copied in 8 KB chunks and decoded as UTF-8 only once at
                            // the end, so a multi-byte character split across two chunks is not
                            // corrupted.
                            try (InputStream stream = activity.getAssets().open(assetName)) {
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                byte[] chunk = new byte[8192];
                                int read;
                                while ((read = stream.read(chunk)) != -1) {
                                    buffer.write(chunk, 0, read);
                                }
                                sb.append(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                                sb.append("\n\n");
                            }
                        }
                    }
                    catch (IOException e) {
                        // An IOException on any asset stops the loop and keeps the text already
                        // read from earlier assets; this sentence is appended and the dialog is
                        // still shown.
                        sb.append(UiTranslator.translate(activity, "Full notices are included in the matching source download on the official product page."));
                    }
                    new AlertDialog.Builder(activity).setTitle(UiTranslator.translate(activity, "Data sources & licenses")).setMessage(sb.toString()).setPositiveButton(UiTranslator.translate(activity, "Close"), null).show();
                    break;
                }
                case 11: {
                    MainActivity activity = (MainActivity) target;
                    // Mode 0 is private mode. The records key is removed while holding
                    // ScanStore.lock, so the removal cannot interleave with other code that holds
                    // that lock.
                    SharedPreferences history = activity.getApplicationContext().getSharedPreferences("shield_history", 0);
                    new File(activity.getApplicationContext().getFilesDir(), "scan_reports");
                    synchronized (ScanStore.lock) {
                        history.edit().remove("records").apply();
                    }
                    File reportDir = new File(activity.getApplicationContext().getFilesDir(), "scan_reports");
                    // Report files are deleted under ReportStore.lock. listFiles returns null when
                    // the folder is missing or unreadable, and then nothing is deleted.
                    // AtomicFile.delete also removes the file's AtomicFile side files.
                    synchronized (ReportStore.lock) {
                        File[] reportFiles = reportDir.listFiles();
                        if (reportFiles != null) {
                            for (File reportFile : reportFiles) {
                                new AtomicFile(reportFile).delete();
                            }
                        }
                    }
                    // commit writes synchronously, unlike the apply calls above, so the session
                    // preferences are already cleared on disk before the history screen is shown.
                    activity.getApplicationContext().getSharedPreferences("shield_scan_session", 0).edit().clear().commit();
                    try {
                        // A failure while deleting the hash cache database is swallowed, so the
                        // history screen is still refreshed.
                        activity.getApplicationContext().deleteDatabase("shield_hash_cache.db");
                    }
                    catch (RuntimeException e) {}
                    activity.showHistory();
                    break;
                }
                default: {
                    // Covers code 12 and above and records disclosure version 2. Here storage must
                    // be a SharedPreferences, whereas case 0 treats a ScanStore's storage as a
                    // Context.
                    ReportStore store = (ReportStore) target;
                    ((SharedPreferences) store.storage).edit().putInt("disclosure_version", 2).apply();
                }
            }
        }
    }
