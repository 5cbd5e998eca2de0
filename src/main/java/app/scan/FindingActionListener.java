/*
 * Handles the buttons on a scan finding, picking the action from the kind code fixed at
 * construction. Kind 0 opens the system app details for the finding's sourceLabel. Kind 1 leads to
 * an uninstall confirmation. Any other value copies a text report of the finding to the clipboard.
 * The uninstall path depends on the activity's fullUnlocked flag; when unlocked, it only shows a
 * confirmation whose Continue button hands the package name to an ActionClickListener of kind 0.
 */
package app.scan;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fendeno.shield.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class FindingActionListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final ScanFinding finding;

    public FindingActionListener(MainActivity activity, ScanFinding finding, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.finding = finding;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.openAppDetails(finding.sourceLabel);
                break;
            case 1:
                // Without the full unlock the user sees the unlock prompt instead, and no
                // uninstall dialog is built.
                if(!activity.fullUnlocked){
                    activity.showFullUnlockDialog(
                            UiTranslator.translate(activity,"guided malware removal"));
                }else{
                    // sourceLabel serves as the package name here, as it does for openAppDetails
                    // in case 0.
                    final String packageName=finding.sourceLabel;
                    new AlertDialog.Builder(activity)
                            .setTitle(UiTranslator.translate(activity,"Open Android uninstaller?"))
                            .setMessage(UiTranslator.translate(activity,
                                    "Lumen Shield never removes an app automatically. Android will ask you to confirm the uninstall."))
                            .setPositiveButton(UiTranslator.translate(activity,"Continue"),
                                    new ActionClickListener(activity,packageName,0))
                            .setNegativeButton(UiTranslator.translate(activity,
                                    "Cancel"),null)
                            .show();
                }
                break;
            default:
                // Report layout is the translated subtitle, then sourceLabel, then an optional
                // SHA-256 line, then each translated detail on its own line; with no details the
                // text ends in a newline.
                StringBuilder details=new StringBuilder()
                        .append(UiTranslator.translate(activity,finding.subtitle)).append('\n')
                        .append(finding.sourceLabel);
                if(finding.sha256!=null)details.append("\nSHA-256: ").append(finding.sha256);
                details.append('\n');
                List<String> translatedDetails=new ArrayList<>();
                for(String detail:finding.details)
                    translatedDetails.add(UiTranslator.translate(activity,detail));
                details.append(TextUtils.join("\n",translatedDetails));
                ClipboardManager clipboard=(ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        UiTranslator.translate(activity,"Lumen Shield finding"),
                        details.toString()));
                Toast.makeText(activity,UiTranslator.translate(activity,
                        "File details copied"),Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
