/*
 * Helpers that drive the app under Robolectric the way a device would. sharedStorage gives the app
 * a storage folder, and launch starts MainActivity and waits for its first screen.
 * runRequestedService turns the app's last start request into a running ManualScanService. The
 * view helpers read and tap the window's view tree, and every tap idles the main looper so its
 * posted work has run before the caller looks.
 */
package com.fendeno.shield;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app in Robolectric as Android would: launch, wait, read and tap the screen. */
public final class ShieldTestSupport {
    /** A phone always has shared storage; Robolectric has none until it is given a folder. */
    public static File sharedStorage() {
        File storage = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        return storage;
    }

    /** Launches MainActivity from the launcher, accepts the first-run notice and waits for the dashboard. */
    public static MainActivity launch() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog may be absent or already dismissed on this launch, so the click is guarded on
        // both.
        if (notice != null && notice.isShowing()) notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // States 2 and 7 are the screens launch may settle on. launch asserts neither, so a caller
        // that needs the dashboard checks it.
        await(() -> activity.screenState == 2 || activity.screenState == 7);
        return activity;
    }

    /** Runs the main looper while background threads work, until the condition holds (30 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of a 50 ms real sleep, which lets scan threads run, and a main-looper
        // idle: about 30 s before giving up.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Runs once more so work posted after the condition turned true is done. await never fails
        // on timeout; callers assert.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the service that the app last asked Android to start, as Android would. */
    public static ServiceController<ManualScanService> runRequestedService() {
        // getNextStartedService takes the intent off the recorded queue, so each request is
        // consumed once.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startId 1 is the first start; tests that send more commands to the same service use 2
        // and 3.
        return Robolectric.buildService(ManualScanService.class, request).create().startCommand(0, 1);
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible drops its whole subtree, so texts of screens still in the
        // hierarchy are not read.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty text views are skipped, so list indexes count only visible, non-empty lines in
        // depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first view showing exactly this text, or null. */
    public static View find(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches on its
        // characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(MainActivity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // The error names the current screenState, which tells which screen lacked the text.
        if (view == null) throw new AssertionError("No \"" + text + "\" on screen " + activity.screenState);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void press(AlertDialog dialog, int button) {
        // Idling after the click runs whatever the dialog's handler posted.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
