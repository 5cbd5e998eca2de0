/*
 * Handles clicks that open or confirm finding dialogs, reading payload and target according to the
 * kind code. Kind 0 casts them to a ScanFinding and a Button and asks whether to trust the app.
 * Kind 1 does the same and asks whether to delete the matched file. Any other kind treats them as
 * the activation-code EditText and its AlertDialog. The two confirmation dialogs pass the finding
 * and button on to a TrustDialogListener, using a different constructor for trust and for delete.
 * A payload or target of the wrong type for the kind fails with ClassCastException.
 */
package app.scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fendeno.shield.MainActivity;

public final class FindingDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * Its runtime type depends on kind: ScanFinding for 0 and 1, EditText for any other value.
     */
    public final Object payload;
    /**
     * Typed as KeyEvent.Callback because both Button and AlertDialog implement that interface.
     */
    public final KeyEvent.Callback target;

    public FindingDialogClickListener(MainActivity activity, Object payload, KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                final ScanFinding trustFinding = (ScanFinding) payload;
                final Button trustButton = (Button) target;
                new AlertDialog.Builder(activity)
                        .setTitle(UiTranslator.translate(activity,"Trust ") + trustFinding.title + "?")
                        .setMessage(UiTranslator.translate(activity,"Future permission-based warnings for this app will be hidden."+" Known malicious fingerprint matches will always be shown."))
                        .setPositiveButton(UiTranslator.translate(activity,"Trust app"),
                                new TrustDialogListener(activity,trustFinding,trustButton))
                        .setNegativeButton(UiTranslator.translate(activity,"Cancel"),null).show();
                break;
            case 1:
                final ScanFinding deleteFinding = (ScanFinding) payload;
                final Button deleteButton = (Button) target;
                // Deletion needs the full unlock; without it the unlock prompt appears and no
                // confirmation dialog is built.
                if(!activity.fullUnlocked){
                    activity.showFullUnlockDialog(
                            UiTranslator.translate(activity,"guided malware removal"));
                    break;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(UiTranslator.translate(activity,"Permanently delete this file?"))
                        .setMessage(deleteFinding.sourceLabel +
                                UiTranslator.translate(activity,"\n\nShield matched this file to an exact published SHA-256 record. "+"Review its source and label before choosing removal. The file will be fully read and checked against the current exact index again immediately before deletion. "+"If it changed since the scan, Lumen Shield will refuse to delete it. This action cannot be undone."))
                        .setPositiveButton(UiTranslator.translate(activity,"Delete matched file"),
                                new TrustDialogListener(activity,deleteButton,deleteFinding,0))
                        .setNegativeButton(UiTranslator.translate(activity,"Cancel"),null).show();
                break;
            default:
                final EditText input = (EditText) payload;
                final Dialog dialog = (AlertDialog) target;
                // When activateCode returns false the dialog stays open, so the user can correct
                // the code.
                if(activity.activateCode(input.getText().toString())) dialog.dismiss();
                break;
        }
    }
}
