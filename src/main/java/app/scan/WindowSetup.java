package app.scan;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowSetup {
    public static void disableFitSystemWindows(Window window) {
        // The app then draws behind the system bars and must apply window insets itself.
        window.setDecorFitsSystemWindows(false);
    }

    public static void setSystemBarsLight(WindowInsetsController controller, int mask) {
        // 24 covers both the light status bar and light navigation bar flags.
        controller.setSystemBarsAppearance(mask, 24);
    }
}
