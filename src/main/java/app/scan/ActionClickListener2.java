/*
 * Dispatches a tap on a main-screen view to one of twenty numbered cases plus a default, picked by
 * an integer fixed at construction, all acting on the shared MainActivity. Most cases call
 * straight into the activity for scans, settings, history, dashboards or unlock prompts. Others
 * build confirmation dialogs whose buttons hand off to DialogClickListener codes 4, 5, 8, 9 and
 * 11, launch system intents, or read trusted packages from ReportStore. Feature gating reads
 * activity.fullUnlocked at tap time, so the same listener behaves differently once the app is
 * unlocked.
 */
package app.scan;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.fendeno.shield.MainActivity;
import com.fendeno.shield.ManualScanService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One instance serves one view; both fields are final, so the chosen behaviour cannot change after
 * construction.
 */
public final class ActionClickListener2 implements View.OnClickListener {
        /**
         * Selects the branch in onClick: values 0 to 19 have their own case, and any other value,
         * including negatives, reaches the default branch, which starts a scan with mode 2.
         */
        public final int action;
        /**
         * Receiver of every call and the context for dialogs, toasts and translations.
         */
        public final MainActivity activity;

        public ActionClickListener2(MainActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            // Each case triggers UI work on the activity and breaks, so exactly one branch runs
            // per tap and nothing is returned.
            switch (action) {
                case 0: {
                    activity.startScanWithAccessCheck(1);
                    break;
                }
                case 1: {
                    // Deep Scan is offered only when fully unlocked, and even then it starts only
                    // when the user presses the positive button, which is DialogClickListener code
                    // 4.
                    if (activity.fullUnlocked) {
                        new AlertDialog.Builder(activity).setTitle(UiTranslator.translate(activity, "Run a Deep Scan?")).setMessage(UiTranslator.translate(activity, "Deep Scan hashes every accessible shared file up to 1 GB. Shared files are read fully on every run. Unchanged installed APKs can reuse a private cache; any fingerprint hit is read again. This may take a while and use more battery.")).setPositiveButton(UiTranslator.translate(activity, "Start Deep Scan"), new DialogClickListener(activity, 4)).setNegativeButton(UiTranslator.translate(activity, "Cancel"), null).show();
                        break;
                    }
                    // Reached only when the app is locked, because the unlocked branch breaks
                    // before this line.
                    activity.showFullUnlockDialog(UiTranslator.translate(activity, "Deep Scan"));
                    break;
                }
                case 2: {
                    activity.requestNotificationPermission();
                    break;
                }
                case 3: {
                    activity.launchSettings(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"));
                    break;
                }
                case 4: {
                    activity.showHistory();
                    break;
                }
                case 5: {
                    activity.showActivationDialog();
                    break;
                }
                case 6: {
                    // There are two gates here: a locked app shows the unlock prompt, but an
                    // unlocked app where canChangeScanData returns false does nothing at all on
                    // this tap.
                    if (activity.fullUnlocked) {
                        if (activity.canChangeScanData()) {
                            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            // The type is the catch-all because setType takes a single value; the
                            // MIME_TYPES extra then narrows the picker to zip, generic binary and
                            // the vendor update type.
                            intent.setType("*/*");
                            intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/zip", "application/octet-stream", "application/vnd.fendeno.shield-update"});
                            try {
                                // The picked update package comes back with request code 413
                                activity.startActivityForResult(intent, 413);
                            }
                            catch (RuntimeException e) {
                                // RuntimeException also covers ActivityNotFoundException, so a
                                // device with no document picker gets this long toast instead of a
                                // crash.
                                Toast.makeText(activity, UiTranslator.translate(activity, "Android could not open the file picker"), 1).show();
                            }
                        }
                    } else {
                        activity.showFullUnlockDialog(UiTranslator.translate(activity, "signed threat-database updates"));
                    }
                    break;
                }
                case 7: {
                    activity.showDashboard();
                    break;
                }
                case 8: {
                    // buildUpon encodes each query value, and the version code is the constant 12;
                    // if currentLanguage returned "en", the query would read
                    // version_code=12&lang=en.
                    Uri updateUri = Uri.parse("https://shield-seller.example/api/shield/app-update").buildUpon().appendQueryParameter("version_code", String.valueOf(12)).appendQueryParameter("lang", ThreatDbUpdater.currentLanguage(activity)).build();
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", updateUri);
                        // BROWSABLE restricts resolution to activities that accept links opened
                        // from a browser.
                        intent.addCategory("android.intent.category.BROWSABLE");
                        activity.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        // When no app can open the link, the dialog shows the full URI as text and
                        // offers a copy button, handled by ActionClickListener code 2 with the URI
                        // as its payload.
                        new AlertDialog.Builder(activity).setTitle(UiTranslator.translate(activity, "Official Shield updates")).setMessage(UiTranslator.translate(activity, "Open this link in a browser to get the latest release:\n\n") + updateUri).setPositiveButton(UiTranslator.translate(activity, "Copy link"), new ActionClickListener(activity, updateUri, 2)).setNegativeButton(UiTranslator.translate(activity, "Close"), null).show();
                    }
                    break;
                }
                case 9: {
                    activity.showFullUnlockDialog(UiTranslator.translate(activity, "all Full protection features"));
                    break;
                }
                case 10: {
                    // The version line reads live state: the tier word is the untranslated "Full"
                    // when unlocked and the translated "Free" otherwise. The date and revision are
                    // read from activity.database with no null check, so this case needs a loaded
                    // database. The positive button runs the self-test (code 8) and the neutral
                    // button opens the privacy text (code 9).
                    new AlertDialog.Builder(activity).setTitle(UiTranslator.translate(activity, "About R\u00f8skeland Shield")).setMessage(UiTranslator.translate(activity, "Version ") + "1.4.6-direct \u2022 " + (activity.fullUnlocked ? "Full" : UiTranslator.translate(activity, "Free")) + UiTranslator.translate(activity, "\n\nA private Android safety scanner. Free Smart Scan checks installed apps and higher-risk shared files. Full adds Deep Scan, automatic protection, signed database updates, and guided threat removal. Shared files are read fully on every scan. Unchanged APKs may reuse a private local cache; positive hits are always read again.\n\nScan analysis stays on-device. ") + UiTranslator.translate(activity, "Website purchases are handled separately by the seller. This app verifies a signed activation code offline and does not receive card details. Only your random activation ID and order reference are needed for activation.") + UiTranslator.translate(activity, "\n\nPermission warnings are not proof of malware. Exact SHA-256 matches are confirmed offline against source-labelled ESET / \u00c9chap sample records. Bloom-only hits are unconfirmed and cannot trigger file removal. An exact sample match does not prove execution or active infection.\n\nDatabase: ") + UiTranslator.translate(activity, activity.database.buildDate) + UiTranslator.translate(activity, "\nSource revision: ") + activity.database.versionName + UiTranslator.translate(activity, "\n\nFingerprint data is derived from the open Hypatia Databases project. Licensed under AGPL-3.0-or-later. Exact sample records: ESET (BSD-2-Clause) and \u00c9chap (CC BY 4.0), adapted and attributed in Data sources. No provider endorsement is implied.")).setPositiveButton(UiTranslator.translate(activity, "Run database self-test"), new DialogClickListener(activity, 8)).setNeutralButton(UiTranslator.translate(activity, "Privacy & legal"), new DialogClickListener(activity, 9)).setNegativeButton(UiTranslator.translate(activity, "Close"), null).show();
                    break;
                }
                case 11: {
                    // storageMode is set to 2 before the access request starts, so the value is
                    // already in place while that request runs.
                    activity.storageMode = 2;
                    activity.requestAllFilesAccess();
                    break;
                }
                case 12: {
                    // Passing true moves the whole task to the back even when this is not the root
                    // activity; the activity itself is not finished.
                    activity.moveTaskToBack(true);
                    break;
                }
                case 13: {
                    activity.showFullUnlockDialog(UiTranslator.translate(activity, "automatic protection"));
                    break;
                }
                case 14: {
                    // The prompt appears only while a scan is running; otherwise the tap is
                    // ignored. Confirming goes to DialogClickListener code 5, which checks the
                    // session state again before stopping anything.
                    if (ManualScanService.isScanRunning()) {
                        new AlertDialog.Builder(activity).setTitle(UiTranslator.translate(activity, "Cancel this scan?")).setMessage(UiTranslator.translate(activity, "You will still see the partial results collected so far.")).setPositiveButton(UiTranslator.translate(activity, "Cancel scan"), new DialogClickListener(activity, 5)).setNegativeButton(UiTranslator.translate(activity, "Keep scanning"), null).show();
                    }
                    break;
                }
                case 15: {
                    // A new store is built with argument 1 on every tap, and the trusted set is
                    // copied into a list so it can be sorted alphabetically.
                    ReportStore store = new ReportStore(activity, 1);
                    ArrayList<String> trusted = new ArrayList<>(store.trustedPackages());
                    Collections.sort(trusted);
                    // An empty set ends here with a short toast, and no dialog is shown.
                    if (trusted.isEmpty()) {
                        Toast.makeText(activity, UiTranslator.translate(activity, "No trusted apps"), 0).show();
                        break;
                    }
                    // The same sorted array supplies both the item labels and TrustDialogListener,
                    // so the index the user taps maps to the right package.
                    String[] packages = trusted.toArray(new String[0]);
                    new AlertDialog.Builder(activity).setTitle(UiTranslator.translate(activity, "Trusted apps")).setMessage(UiTranslator.translate(activity, "Tap an app to show its permission warnings again.")).setItems(packages, new TrustDialogListener(activity, store, packages, 2)).setNegativeButton(UiTranslator.translate(activity, "Close"), null).show();
                    break;
                }
                case 16: {
                    // Clearing is offered only when canChangeScanData allows it; the deletion
                    // itself runs in DialogClickListener code 11.
                    if (activity.canChangeScanData()) {
                        new AlertDialog.Builder(activity).setTitle(UiTranslator.translate(activity, "Clear local scan data?")).setMessage(UiTranslator.translate(activity, "This removes scan history and the hash cache used to speed up repeat scans. It does not remove trusted-app choices or any phone files.")).setPositiveButton(UiTranslator.translate(activity, "Clear"), new DialogClickListener(activity, 11)).setNegativeButton(UiTranslator.translate(activity, "Cancel"), null).show();
                    }
                    break;
                }
                case 17: {
                    activity.showDashboard();
                    break;
                }
                case 18: {
                    activity.showSplash();
                    // The splash is shown first on the UI thread. UiRunnable code 3, its default
                    // branch, then reloads and checks the threat database on the executor and
                    // posts the outcome to the main handler.
                    activity.executor.submit(new UiRunnable(activity, 3));
                    break;
                }
                case 19: {
                    activity.refreshScanStatus(true);
                    break;
                }
                default: {
                    // Any unlisted action code lands here as well, not only code 20.
                    activity.startScanWithAccessCheck(2);
                }
            }
        }
    }
