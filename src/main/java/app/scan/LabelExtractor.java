/*
 * Maps a PackageInfo to its DeviceScanner.appLabel, lowercased in the default locale, so labels
 * that differ only in case compare equal.
 */
package app.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;
import java.util.function.Function;

public final class LabelExtractor implements Function {
    public final PackageManager packageManager;

    public LabelExtractor(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public final Object apply(Object packageInfo) {
        return DeviceScanner.appLabel(packageManager, (PackageInfo) packageInfo).toLowerCase(Locale.getDefault());
    }
}
