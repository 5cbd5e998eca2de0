/*
 * Runs the app once under Robolectric with native graphics and dumps what a user would see. It
 * prints the current screen's texts, saves a PNG of the laid-out window, and, when the dashboard
 * is up, prints the About dialog's text and the toast raised by its positive button.
 * ShieldTestSupport prepares storage and launches MainActivity. Everything after that works on the
 * returned activity's decor view.
 */
package com.fendeno.shield;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as the launcher does: splash, database load and self-test on the
 * executor, then the dashboard. Prints the screen's texts, writes target/shield-dashboard.png and
 * runs the About dialog's database self-test. Started by the README's command:
 * mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test public void launch() throws Exception {
        ShieldTestSupport.sharedStorage();
        MainActivity activity = ShieldTestSupport.launch();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen " + activity.screenState + " ==");
        ShieldTestSupport.texts(screen).forEach(System.out::println);
        // Width is fixed at exactly 1080 px, while height may grow up to 4200 px, so a tall
        // dashboard fits in one image instead of being cut to a phone screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4200, View.MeasureSpec.AT_MOST));
        screen.layout(0, 0, 1080, screen.getMeasuredHeight());
        // The bitmap takes the measured height, so the PNG is exactly as tall as the laid-out
        // content; real pixels need the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(1080, screen.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/shield-dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/shield-dashboard.png");
        // The About button is only looked for on screen state 2, which is the dashboard that
        // launch leads to; any other state skips the dialog step.
        if (activity.screenState == 2) {
            ShieldTestSupport.click(activity, "About");
            AlertDialog about = ShieldTestSupport.latestDialog();
            System.out.println("== About ==\n" + ShieldTestSupport.message(about));
            about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the work posted by the positive button finish, so the
            // toast exists before it is read.
            ShadowLooper.idleMainLooper();
            System.out.println("Self-test: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
