/*
 * Scores how risky an app looks as an additive priority plus readable reasons, each rule adding a
 * fixed weight and one reason in rule order. assessPermissions uses only the requested permissions
 * and declared services in a PackageInfo. assessInstalledApp also reads live device state: granted
 * permissions, enabled accessibility and notification-listener services from secure settings,
 * active device admins, and the installing package. Both return a ScoreResult.
 */
package app.scan;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class RiskAnalyzer {
    public static final HashSet SENSITIVE_PERMISSIONS;
    public static final HashSet TRUSTED_INSTALLERS;

    static {
        // Installer package names in this set make assessInstalledApp treat an install as not
        // sideloaded.
        HashSet hashSet = new HashSet();
        TRUSTED_INSTALLERS = hashSet;
        hashSet.addAll(Arrays.asList(
                "com.android.vending", "com.google.android.packageinstaller", "com.android.packageinstaller",
                "com.miui.packageinstaller", "com.xiaomi.mipicks", "com.sec.android.app.samsungapps",
                "com.amazon.venezia", "org.fdroid.fdroid"));
        HashSet hashSet2 = new HashSet();
        SENSITIVE_PERMISSIONS = hashSet2;
        // These permissions are counted toward the sensitive-grant rule, where five or more
        // granted adds 12.
        hashSet2.addAll(Arrays.asList(
                "android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.SEND_SMS",
                "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
                "android.permission.RECORD_AUDIO", "android.permission.CAMERA",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_CONTACTS"));
    }

    /**
     * A null package scores 0 with no reasons. Unlike assessInstalledApp, the SMS/call check here
     * uses requested rather than granted permissions and omits WRITE_CALL_LOG. The accessibility
     * check here only needs a declared service, not an enabled one.
     */
    public static ScoreResult assessPermissions(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return new ScoreResult(0, new ArrayList());
        }
        Set<String> requestedPermissions;
        if (packageInfo.requestedPermissions == null) {
            requestedPermissions = Collections.emptySet();
        } else {
            // Copying into a set makes each contains check a hash lookup.
            requestedPermissions = new HashSet<>(Arrays.asList(packageInfo.requestedPermissions));
        }
        boolean isAccessibilityService = hasServiceWithPermission(packageInfo, "android.permission.BIND_ACCESSIBILITY_SERVICE");
        boolean hasOverlayPermission = requestedPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW");
        boolean canInstallPackages = requestedPermissions.contains("android.permission.REQUEST_INSTALL_PACKAGES");
        boolean autoStartsAtBoot = requestedPermissions.contains("android.permission.RECEIVE_BOOT_COMPLETED");
        boolean hasSmsOrCallLogPermission = false;
        for (String permission : Arrays.asList(
                "android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
                "android.permission.SEND_SMS", "android.permission.READ_CALL_LOG")) {
            if (requestedPermissions.contains(permission)) {
                hasSmsOrCallLogPermission = true;
                break;
            }
        }
        int basePriority = 0;
        ArrayList reasons = new ArrayList();
        // Worked example: an accessibility service, overlay and READ_SMS, plus install-packages
        // and boot, targeting SDK 28, gives 38 + 22 + 8 = 68 with three reasons.
        if (isAccessibilityService && hasOverlayPermission && hasSmsOrCallLogPermission) {
            basePriority = 38;
            reasons.add("APK requests accessibility, screen-overlay, and SMS/call capabilities");
        }
        if (canInstallPackages && autoStartsAtBoot && hasOverlayPermission) {
            basePriority += 22;
            reasons.add("APK can install packages, overlay screens, and start at boot");
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // SDK 28 is Android 9, and anything at or below it counts as old. A null applicationInfo
        // skips this rule.
        if (applicationInfo != null && applicationInfo.targetSdkVersion <= 28) {
            basePriority += 8;
            reasons.add("APK targets an old Android security model");
        }
        return new ScoreResult(basePriority, reasons);
    }

    /**
     * Unlike assessPermissions, packageInfo must be non-null. A null applicationInfo scores 0.
     */
    public static ScoreResult assessInstalledApp(Context context, PackageInfo packageInfo) {
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // System apps are not scored
        if (applicationInfo == null || (applicationInfo.flags & 1) != 0) {
            return new ScoreResult(0, new ArrayList());
        }
        String packageName = packageInfo.packageName;
        Set<String> requestedPermissions;
        if (packageInfo.requestedPermissions == null) {
            requestedPermissions = Collections.emptySet();
        } else {
            requestedPermissions = new HashSet<>(Arrays.asList(packageInfo.requestedPermissions));
        }
        // A permission counts as granted when its parallel flag entry has
        // REQUESTED_PERMISSION_GRANTED. A null flags array leaves this set empty, so the
        // grant-based rules cannot fire.
        HashSet grantedPermissions = new HashSet();
        String[] permissions = packageInfo.requestedPermissions;
        if (permissions != null) {
            int[] flags = packageInfo.requestedPermissionsFlags;
            if (flags != null) {
                // Only indexes present in both arrays are read, so arrays of unequal length are
                // safe to walk.
                int visibleCount = Math.min(permissions.length, flags.length);
                for (int i = 0; i < visibleCount; i++) {
                    if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        grantedPermissions.add(packageInfo.requestedPermissions[i]);
                    }
                }
            }
        }
        // These two flags only mean a service is declared. The hasActive flags below check whether
        // this package is in the user-enabled lists.
        boolean isAccessibilityService = hasServiceWithPermission(packageInfo, "android.permission.BIND_ACCESSIBILITY_SERVICE");
        boolean isNotificationListenerService = hasServiceWithPermission(packageInfo, "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE");
        boolean hasActiveAccessibilityService = enabledComponentPackages(context, "enabled_accessibility_services").contains(packageName);
        boolean hasActiveNotificationListener = enabledComponentPackages(context, "enabled_notification_listeners").contains(packageName);
        HashSet activeAdminPackages = new HashSet();
        // Any runtime failure while reading device admins is swallowed, leaving the set empty so
        // the admin rules do not fire.
        try {
            DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService("device_policy");
            if (policyManager != null && policyManager.getActiveAdmins() != null) {
                for (ComponentName admin : policyManager.getActiveAdmins()) {
                    activeAdminPackages.add(admin.getPackageName());
                }
            }
        } catch (RuntimeException ignored) {
        }
        boolean hasActiveDeviceAdmin = activeAdminPackages.contains(packageName);
        boolean hasOverlayPermission = requestedPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW");
        boolean canInstallPackages = requestedPermissions.contains("android.permission.REQUEST_INSTALL_PACKAGES");
        boolean autoStartsAtBoot = requestedPermissions.contains("android.permission.RECEIVE_BOOT_COMPLETED");
        boolean hasSmsOrCallLogGrant = false;
        for (String permission : Arrays.asList(
                "android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
                "android.permission.SEND_SMS", "android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG")) {
            if (grantedPermissions.contains(permission)) {
                hasSmsOrCallLogGrant = true;
                break;
            }
        }
        // Sideloaded is the default. It is cleared only when the lookup succeeds and names a
        // listed installer, so a null installer, an unknown package or a failed lookup all count
        // as sideloaded.
        boolean isSideloaded = true;
        PackageManager packageManager = context.getPackageManager();
        try {
            // From API 30 the install source comes from getInstallSourceInfo, which throws
            // NameNotFoundException for an unknown package. Older versions use
            // getInstallerPackageName.
            String installerPackageName = Build.VERSION.SDK_INT >= 30 ? packageManager.getInstallSourceInfo(packageName).getInstallingPackageName() : packageManager.getInstallerPackageName(packageName);
            if (installerPackageName != null && TRUSTED_INSTALLERS.contains(installerPackageName)) {
                isSideloaded = false;
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
        boolean isDebuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        int sensitiveGrantCount = 0;
        // Counts granted permissions from the sensitive set. For example, camera, audio recording,
        // fine and coarse location plus contacts make 5 and trip the rule.
        Iterator it = SENSITIVE_PERMISSIONS.iterator();
        while (it.hasNext()) {
            if (grantedPermissions.contains((String) it.next())) {
                sensitiveGrantCount++;
            }
        }
        // Example: a sideloaded app with an enabled accessibility service and overlay permission
        // scores 15 + 6 + 32 = 53, or 61 if it also targets SDK 28 or lower.
        ArrayList riskReasons = new ArrayList();
        int basePriority = 0;
        if (hasActiveAccessibilityService) {
            basePriority = 15;
            riskReasons.add("Accessibility control is currently enabled");
        }
        if (hasActiveNotificationListener) {
            basePriority += 8;
            riskReasons.add("Can currently read notifications");
        }
        if (hasActiveDeviceAdmin) {
            basePriority += 12;
            riskReasons.add("Active device-administrator access");
        }
        if (isSideloaded) {
            basePriority += 6;
            riskReasons.add("Installed outside a recognized app store");
        }
        if (isDebuggable) {
            basePriority += 10;
            riskReasons.add("Debuggable production install");
        }
        if (applicationInfo.targetSdkVersion <= 28) {
            basePriority += 8;
            riskReasons.add("Targets an old Android security model");
        }
        if (sensitiveGrantCount >= 5) {
            basePriority += 12;
            riskReasons.add("Has " + sensitiveGrantCount + " sensitive permissions granted");
        }
        // The combination rules stack on top of the single-factor rules above, so their factors
        // are weighted twice.
        if (hasActiveAccessibilityService && hasOverlayPermission && isSideloaded) {
            basePriority += 32;
            riskReasons.add("Sideloaded app combines screen control with screen overlays");
        }
        if (hasActiveAccessibilityService && hasSmsOrCallLogGrant) {
            basePriority += 30;
            riskReasons.add("Screen control is combined with SMS or call-log access");
        }
        // For this rule a declared accessibility service is enough; it need not be enabled.
        if (hasActiveDeviceAdmin && isAccessibilityService && isSideloaded) {
            basePriority += 24;
            riskReasons.add("Sideloaded app combines administrator and accessibility capabilities");
        }
        if (hasOverlayPermission && canInstallPackages && autoStartsAtBoot) {
            basePriority += 22;
            riskReasons.add("Can overlay screens, install packages, and start at boot");
        }
        // This needs both a declared listener service and an enabled listener entry for this
        // package.
        if (isNotificationListenerService && hasActiveNotificationListener && isSideloaded) {
            basePriority += 12;
            riskReasons.add("Sideloaded notification-monitoring service is enabled");
        }
        return new ScoreResult(basePriority, riskReasons);
    }

    /**
     * Reads a colon-separated list of flattened component names from a secure setting and returns
     * their package names. Unparsable entries are skipped. A missing or empty setting, or any
     * runtime failure, yields an empty set.
     */
    public static HashSet enabledComponentPackages(Context context, String settingKey) {
        HashSet packages = new HashSet();
        try {
            String raw = Settings.Secure.getString(context.getContentResolver(), settingKey);
            if (raw != null && !raw.isEmpty()) {
                for (String component : raw.split(":")) {
                    ComponentName parsed = ComponentName.unflattenFromString(component);
                    if (parsed != null) {
                        packages.add(parsed.getPackageName());
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return packages;
    }

    /**
     * Returns true when any declared service requires the given permission to bind, which is how
     * accessibility and notification-listener services are declared. A null services array gives
     * false.
     */
    public static boolean hasServiceWithPermission(PackageInfo packageInfo, String servicePermission) {
        ServiceInfo[] services = packageInfo.services;
        if (services == null) {
            return false;
        }
        for (ServiceInfo serviceInfo : services) {
            if (servicePermission.equals(serviceInfo.permission)) {
                return true;
            }
        }
        return false;
    }

}
