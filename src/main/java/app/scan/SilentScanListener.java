/*
 * Progress listener that ignores all updates, for scans with no visible progress.
 */
package app.scan;

public final class SilentScanListener implements ProgressListener {
   @Override
   public final void onProgress(String label, String detail, int current, int total) {
   }
}
