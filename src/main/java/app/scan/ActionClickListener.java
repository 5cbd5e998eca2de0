/*
 * Handles a dialog click in one of three ways chosen by kind. Kind 0 starts uninstalling the
 * package named by a String payload. Kind 1 opens a detail dialog for the clicked entry of a
 * FindingList payload. Any other kind copies a Uri payload to the clipboard. Each branch casts the
 * payload without checking, so its runtime type must match kind.
 */
package app.scan;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.fendeno.shield.MainActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final Object payload;
    public final int kind;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0:
                String pkg = (String) payload;
                // ACTION_DELETE with a package: URI asks the system to uninstall that package.
                Intent intent = new Intent("android.intent.action.DELETE", Uri.parse("package:" + pkg));
                try {
                    activity.startActivity(intent);
                    return;
                } catch (RuntimeException e) {
                    activity.openAppDetails(pkg);
                    return;
                }
            case 1:
                FindingList findings = (FindingList) payload;
                // which is the clicked list position, so the order of findings must match the
                // items the dialog shows.
                ScanFinding finding = (ScanFinding) findings.findings.get(which);
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setFillViewport(true);
                LinearLayout dialogContent = activity.createColumn();
                int padding = ShieldUi.dp(activity, 12.0f);
                dialogContent.setPadding(padding, padding, padding, padding);
                dialogContent.addView(activity.buildFindingCard(finding, null), ShieldUi.cardLayoutParams(activity));
                // The card is wrapped in a ScrollView so a long finding can scroll inside the
                // dialog. The null button listener means Close only dismisses the dialog.
                scrollView.addView(dialogContent);
                new AlertDialog.Builder(activity)
                        .setTitle(finding.title)
                        .setView(scrollView)
                        .setPositiveButton(UiTranslator.translate(activity, "Close"), null)
                        .show();
                break;
            default:
                Uri updateUri = (Uri) payload;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                // A missing clipboard service skips the copy, but the confirmation toast below
                // still shows.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(UiTranslator.translate(activity, "Shield updates"), updateUri.toString()));
                }
                Toast.makeText(activity, UiTranslator.translate(activity, "Update link copied"), 0).show();
        }
    }
}
