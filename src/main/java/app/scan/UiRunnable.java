/*
 * Runs one of four steps chosen by a code: back handling, a licence-import failure dialog, the
 * start-up failure screen, and, in the default branch, a threat database load on whatever thread
 * calls run. The loader posts success to the main handler as TaskRunnable code 1, and any
 * exception as a UiRunnable with code 2. The failure screen's Try again button uses
 * ActionClickListener2 code 18, which queues this loader again, so a retry repeats the same load
 * and check.
 */
package app.scan;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendeno.shield.MainActivity;

public final class UiRunnable implements Runnable {
        public final int action;
        public final MainActivity activity;

        public UiRunnable(MainActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public final void run() {
            switch (action) {
                case 0: {
                    activity.handleBack();
                    break;
                }
                case 1: {
                    new AlertDialog.Builder(activity).setTitle(UiTranslator.translate(activity, "Licence not imported")).setMessage(UiTranslator.translate(activity, "Choose the small .rslic file supplied by the seller, or paste its RS1 code.")).setPositiveButton(UiTranslator.translate(activity, "OK"), null).show();
                    break;
                }
                case 2: {
                    // Nothing is shown if the activity has already been destroyed by the time this
                    // posted runnable executes.
                    if (!activity.isDestroyed()) {
                        activity.screenState = 7;
                        LinearLayout layout = new LinearLayout(activity);
                        // Orientation 1 is vertical and gravity 17 is centred on both axes; the
                        // retry button below is added with match-parent width and wrap-content
                        // height.
                        layout.setOrientation(1);
                        layout.setGravity(17);
                        layout.setPadding(ShieldUi.dp(activity, 28.0f), ShieldUi.dp(activity, 32.0f), ShieldUi.dp(activity, 28.0f), ShieldUi.dp(activity, 32.0f));
                        layout.setBackgroundColor(ShieldUi.colorBackgroundAlt);
                        layout.addView(ShieldUi.createTextFromResource(activity, UiTranslator.translate(activity, "Scanner could not start"), 25.0f, ShieldUi.colorTextLight, true));
                        ShieldUi.addDivider(layout, activity, 12);
                        TextView textView = ShieldUi.createTextFromResource(activity, UiTranslator.translate(activity, "The bundled threat database failed its safety check. Reinstall the app rather than trusting an incomplete scan."), 15.0f, ShieldUi.colorTextMuted, false);
                        textView.setGravity(17);
                        layout.addView(textView);
                        ShieldUi.addDivider(layout, activity, 20);
                        View retryButton = ShieldUi.createPrimaryButton(activity, UiTranslator.translate(activity, "Try again"), ShieldUi.colorSurface, -1);
                        // Code 18 shows the splash and resubmits the default loader branch to the
                        // executor.
                        retryButton.setOnClickListener(new ActionClickListener2(activity, 18));
                        layout.addView(retryButton, new LinearLayout.LayoutParams(-1, -2));
                        activity.showScreen(layout);
                    }
                    break;
                }
                default: {
                    Handler handler = activity.mainHandler;
                    try {
                        ThreatDatabase database = ThreatDatabase.load(activity.getApplicationContext());
                        // A database that loads but fails its filter check becomes an exception,
                        // so it takes the same failure path as a load error.
                        if (!database.hasValidFilters()) {
                            throw new IllegalStateException(UiTranslator.translate(activity, "Threat database self-test failed"));
                        }
                        handler.post(new TaskRunnable(activity, database, 1));
                    }
                    catch (Exception e) {
                        // Any exception from loading or from the check leads to the failure screen
                        // rather than propagating out of the executor task.
                        handler.post(new UiRunnable(activity, e));
                    }
                }
            }
        }

        // Shows the start-up failure screen; the error itself is not kept
        public UiRunnable(MainActivity activity, Exception error) {
            // The code is fixed at 2, so this runnable always shows the start-up failure screen.
            this.action = 2;
            this.activity = activity;
        }
    }
