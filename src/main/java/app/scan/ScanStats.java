/*
 * Mutable counters for one scan. Every field starts at zero, and nothing here synchronizes access.
 */
package app.scan;

public final class ScanStats {
    public int cachedItems;
    public int markerFiles;
    public int appsScanned;
    public int filesSkipped;
    public int filesScanned;
    public int emptyFiles;
}
