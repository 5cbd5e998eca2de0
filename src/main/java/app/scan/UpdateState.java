package app.scan;

/**
 * Mutable holder whose fields start as false, zero and null until set.
 */
public final class UpdateState {
    public boolean done;
    public int attempts;
    public FileScanResult current;
}
