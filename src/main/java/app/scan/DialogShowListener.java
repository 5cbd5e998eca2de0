/*
 * Once an AlertDialog is shown, wires its positive button to a FindingDialogClickListener of kind
 * 2, which submits the EditText text as an activation code.
 */
package app.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fendeno.shield.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText input;

    public DialogShowListener(MainActivity activity, AlertDialog dialog, EditText input) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Buttons exist only after the dialog is shown, and replacing the listener bypasses
        // AlertDialog's automatic dismiss, so the dialog closes only when activateCode accepts the
        // input.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new FindingDialogClickListener(activity, input, dialog, 2)
        );
    }
}
