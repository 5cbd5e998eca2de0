/*
 * Handles confirm-dialog clicks in three ways chosen by kind. Kind 0 disables the button and
 * submits a delete-verification task for a finding. Kind 1 adds the finding's package to the
 * trusted_packages string set and marks the button done. Any other kind removes the chosen package
 * from that set and redraws the dashboard. The button and entry fields are Objects whose real
 * types depend on kind.
 */
package app.scan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.Toast;

import com.fendeno.shield.MainActivity;
import com.fendeno.shield.direct.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class TrustDialogListener implements DialogInterface.OnClickListener {
    public final Object entry;
    public final int kind;
    public final Object button;
    public final MainActivity activity;

    public TrustDialogListener(MainActivity activity, Object button, Object entry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
        this.entry = entry;
    }

    /**
     * Shortcut for kind 1. It forwards the button and finding in the main constructor's argument
     * order.
     */
    public TrustDialogListener(MainActivity activity, ScanFinding entry, Button button) {
        this(activity, button, entry, 1);
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0:
                Button button = (Button) this.button;
                ScanFinding finding = (ScanFinding) this.entry;
                // The button is disabled before submitting, so a second tap cannot queue another
                // task while verification runs on the executor.
                button.setEnabled(false);
                button.setText(R.string.threat_delete_verifying);
                activity.executor.submit(new ThreatActionRunnable(activity, finding, button, 1));
                return;
            case 1:
                ScanFinding scanFinding = (ScanFinding) this.entry;
                Button trustButton = (Button) this.button;
                Context appContext = activity.getApplicationContext();
                SharedPreferences settings = appContext.getSharedPreferences("shield_preferences", 0);
                // sourceLabel is used as the package name. A null or empty value skips the save,
                // but the button and toast still update.
                String packageName = scanFinding.sourceLabel;
                if (packageName != null && !packageName.isEmpty()) {
                    Set<String> previous = settings.getStringSet("trusted_packages", Collections.emptySet());
                    // The set returned by getStringSet must not be changed in place, so it is
                    // copied before adding. Writing a fresh HashSet also lets the editor see a
                    // changed value.
                    Set<String> previousCopy = Collections.unmodifiableSet(new HashSet(previous));
                    HashSet<String> mutable = new HashSet<>(previousCopy);
                    mutable.add(packageName);
                    settings.edit().putStringSet("trusted_packages", mutable).apply();
                }
                trustButton.setText(R.string.trusted_for_future_scans);
                trustButton.setEnabled(false);
                Toast.makeText(activity, scanFinding.title + UiTranslator.translate(activity, " added to trusted apps"), 1).show();
                return;
            default:
                // In this kind, the button field carries a ReportStore and the entry field an
                // array of package names.
                ReportStore store = (ReportStore) this.button;
                String[] packages = (String[]) this.entry;
                // which is the tapped item index, so the array must be in the same order as the
                // dialog's items.
                String selectedPackage = packages[which];
                Set<String> trusted = store.trustedPackages();
                // The set is copied before removing. Removing a package that is not in the set
                // leaves the stored set unchanged.
                HashSet<String> remaining = new HashSet<>(trusted);
                remaining.remove(selectedPackage);
                ((SharedPreferences) store.storage).edit().putStringSet("trusted_packages", remaining).apply();
                Toast.makeText(activity, UiTranslator.translate(activity, "Removed from trusted apps"), 0).show();
                activity.showDashboard();
        }
    }
}
