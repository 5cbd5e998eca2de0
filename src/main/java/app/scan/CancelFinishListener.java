/*
 * Finishes the owning MainActivity when the dialog this listener is attached to is cancelled, for
 * example by the back button or a tap outside.
 */
package app.scan;

import android.content.DialogInterface;

import com.fendeno.shield.MainActivity;

public final class CancelFinishListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public CancelFinishListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.finish();
    }
}
