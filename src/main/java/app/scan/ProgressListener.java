/*
 * Callback that scan stages use to report a title, a detail line and two running counts.
 */
package app.scan;

public interface ProgressListener {
        void onProgress(String title, String detail, int files, int data);
    }
