/*
 * Wraps two platform calls: starting the scan service in the foreground with notification id 34001
 * and the data-sync service type, and turning off enforced navigation-bar contrast on a window.
 */
package app.scan;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.view.Window;

import com.fendeno.shield.ManualScanService;

public abstract class SystemCompat {
    public static void startForegroundNotification(ManualScanService svc, Notification notification) {
        // Both this three-argument startForeground and setNavigationBarContrastEnforced below need
        // API 29 or newer.
        svc.startForeground(
                34001,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        );
    }

    public static void disableNavBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
