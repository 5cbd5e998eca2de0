/*
 * Routes a button tap by a fixed action code, using an untyped payload whose real type depends on
 * that code. The payload is a Button for the cleanup case, a FindingList for a picker listing
 * files that share a fingerprint, and an Intent for the settings default case. A payload of the
 * wrong type for the code throws ClassCastException when the button is tapped.
 */
package app.scan;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.fendeno.shield.MainActivity;
import com.fendeno.shield.direct.R;

public final class ButtonClickListener implements View.OnClickListener {
        public final int action;
        public final MainActivity activity;
        /**
         * Must match the action code: a Button for 0, a FindingList for 1, and an Intent for every
         * other code.
         */
        public final Object payload;

        public ButtonClickListener(MainActivity activity, Object payload, int action) {
            this.action = action;
            this.activity = activity;
            this.payload = payload;
        }

        @Override
        public final void onClick(View view) {
            int index = 0;
            switch (action) {
                case 0: {
                    Button button = (Button) payload;
                    if (activity.canChangeScanData()) {
                        // The button is disabled and relabelled before the background task is
                        // queued, so a second tap cannot queue another cleanup; TaskRunnable code
                        // 3 receives the button itself.
                        button.setEnabled(false);
                        button.setText(R.string.cleanup_working);
                        activity.executor.submit(new TaskRunnable(activity, button, 3));
                    }
                    break;
                }
                case 1: {
                    FindingList group = (FindingList) payload;
                    int size = group.findings.size();
                    String[] labels = new String[size];
                    for (; index < size; index++) {
                        labels[index] = ((ScanFinding) group.findings.get(index)).sourceLabel;
                    }
                    // The title begins with the finding count, and the labels follow list order,
                    // so a picked index lines up with group.findings for ActionClickListener code
                    // 1.
                    new AlertDialog.Builder(activity).setTitle(size + UiTranslator.translate(activity, " files \u2022 same fingerprint")).setItems(labels, new ActionClickListener(activity, group, 1)).setNegativeButton(UiTranslator.translate(activity, "Close"), null).show();
                    break;
                }
                default: {
                    Intent intent = (Intent) payload;
                    activity.launchSettings(intent);
                    break;
                }
            }
        }
    }
