/*
 * Checks the first launch and the dashboard shield. Launching loads the bundled threat database
 * and shows the dashboard, and About's positive button runs a self-test reported by toast. The
 * drawable test renders the shield twice and compares the pixels.
 */
package com.fendeno.shield;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.scan.ShieldDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launchLoadsTheBundledDatabaseAndShowsTheDashboard() throws Exception {
        ShieldTestSupport.sharedStorage();
        MainActivity activity = ShieldTestSupport.launch();
        assertEquals(2, activity.screenState);
        // The build date comes from the bundled database, so this asserts the shipped data was
        // loaded.
        assertEquals("27 September 2026", activity.database.buildDate);
        assertNotNull(ShieldTestSupport.find(activity.getWindow().getDecorView(), "Smart Scan"));
        ShieldTestSupport.click(activity, "About");
        ShieldTestSupport.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The toast is the only visible result of the self-test.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("self-test passed"));
    }

    /**
     * Native graphics makes Robolectric draw real pixels; otherwise both bitmaps would stay blank
     * and the comparison would show nothing.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void theDashboardShieldLooksTheSameOnEveryFrame() {
        ShieldDrawable shield = new ShieldDrawable();
        shield.setBounds(0, 0, 120, 160);
        Bitmap first = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        shield.draw(new Canvas(first));
        Bitmap next = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        shield.draw(new Canvas(next));
        // Identical output from two draws of one instance means drawing keeps no per-frame state
        // that changes what it shows.
        assertTrue(first.sameAs(next));
    }
}
