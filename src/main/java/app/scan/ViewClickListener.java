/*
 * Opens the history scan for its ScanRecord when a view is clicked. Kind 0 and every other kind
 * both call openHistoryScan, so kind does not change the result.
 */
package app.scan;

import android.view.View;

import com.fendeno.shield.MainActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final ScanRecord entry;
    public final int kind;
    public final MainActivity activity;

    public ViewClickListener(MainActivity activity, ScanRecord entry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                activity.openHistoryScan(entry);
                break;
            default:
                activity.openHistoryScan(entry);
        }
    }
}
