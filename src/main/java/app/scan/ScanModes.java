package app.scan;

/**
 * Scan modes (1 apps only, 2 Smart Scan, 3 Deep Scan, 4 weekly, 5 one app), their stored names
 * and labels, finding categories and severity ranks.
 */
public abstract class ScanModes {
    private static final String[] NAMES = {"APPS", "SMART", "DEEP", "WEEKLY", "APP"};
    private static final String[] LABELS = {"Apps only scan", "Smart Scan", "Deep Scan", "Weekly scan", "Install check"};

    public static int parseMode(String name) {
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) return i + 1;
        throw new IllegalArgumentException("Unknown scan mode: " + name);
    }

    public static String modeName(int mode) {
        if (mode < 1 || mode > NAMES.length) throw new IllegalArgumentException("Unknown scan mode: " + mode);
        return NAMES[mode - 1];
    }

    public static String label(int mode) { return mode >= 1 && mode <= LABELS.length ? LABELS[mode - 1] : "Scan"; }

    /** Every mode but apps only and the one-app check reads shared storage. */
    public static boolean isSharedMode(int mode) { return mode == 2 || mode == 3 || mode == 4; }

    public static boolean isDeep(int mode) { return mode == 3; }

    /** APP 1, FILE 2, DEVICE 3, as ReportStore.toJson writes them. */
    public static int parseCategory(String name) {
        switch (name) {
            case "APP": return 1;
            case "FILE": return 2;
            case "DEVICE": return 3;
            default: throw new IllegalArgumentException("Unknown finding type: " + name);
        }
    }

    /** Severity 1 CRITICAL to 4 INFO as rank 0 to 3. */
    public static int rank(int severity) { return severity - 1; }

    /** Icon ids 0 to 9 of GaugeIconDrawable; any other id draws nothing. */
    public static int iconFor(int icon) { return icon >= 0 && icon <= 9 ? icon : -1; }
}
