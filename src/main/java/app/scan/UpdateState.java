/*
 * A plain mutable holder whose three fields start as false, zero and null.
 */
package app.scan;

public final class UpdateState {
    public boolean usedCache;
    public int skippedApks;
    public FileScanResult match;
}
