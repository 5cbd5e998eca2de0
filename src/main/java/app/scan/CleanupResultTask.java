/*
 * Reports a finished cleanup on the UI thread. It restores the cleanup button, then shows a long
 * toast with the freed size, or a note that nothing needed clearing.
 */
package app.scan;

import android.text.format.Formatter;
import android.widget.Button;
import android.widget.Toast;

import com.fendeno.shield.MainActivity;
import com.fendeno.shield.direct.R;

public final class CleanupResultTask implements Runnable {
    public final MainActivity activity;
    public final Button button;
    public final long bytesCleared;

    public CleanupResultTask(MainActivity activity, Button button, long bytesCleared) {
        this.activity = activity;
        this.button = button;
        this.bytesCleared = bytesCleared;
    }

    @Override
    public final void run() {
        // The button is re-enabled and relabelled only when screenState is 2. In any other state
        // it is left as it is.
        if (activity.screenState == 2) {
            button.setEnabled(true);
            button.setText(R.string.cleanup_action);
        }
        // Zero and negative counts both take the already-clean branch. A positive count is shown
        // in short, human-readable units by formatShortFileSize.
        if (bytesCleared > 0) {
            Toast.makeText(activity, UiTranslator.translate(activity, "Cleared ") + Formatter.formatShortFileSize(activity, bytesCleared) + UiTranslator.translate(activity, " of temporary scan data"), 1).show();
        } else {
            Toast.makeText(activity, UiTranslator.translate(activity, "Temporary scan data is already clean"), 1).show();
        }
    }
}
