package app.scan;

/**
 * Plain mutable int counters; nothing here synchronizes access.
 */
public final class ScanStats {
    public int bytesRead;
    public int errors;
    public int filesScanned;
    public int hashesCached;
    public int filesSkipped;
    public int hashesComputed;
}
