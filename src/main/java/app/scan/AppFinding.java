package app.scan;

import java.util.List;

/**
 * Result of scanning one installed package. kind is the severity (1 to 4), isNew tells that a
 * cached digest was used and riskScore counts the APKs that could not be cleared.
 */
public final class AppFinding {
    public final String packageName;
    public final String appName;
    public final int kind;
    public final String message;
    public final List details;
    public final boolean isNew;
    public final int riskScore;
    public final ScanFinding match;

    public AppFinding(String packageName, String appName, int kind, String message, List details,
                      boolean isNew, int riskScore, ScanFinding match) {
        this.packageName = packageName; this.appName = appName; this.kind = kind; this.message = message;
        this.details = details; this.isNew = isNew; this.riskScore = riskScore; this.match = match;
    }
}
