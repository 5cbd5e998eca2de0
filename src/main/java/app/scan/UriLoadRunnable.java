/*
 * Reads a user-picked URI off the main thread and hands the result back through the main handler.
 * Code 0 reads a licence of at most 8192 bytes as UTF-8 text and posts it as TaskRunnable code 0,
 * or posts the licence-failure dialog if reading fails. Any other code installs a threat database
 * update under a class-wide lock, then reloads and checks the database. It then posts
 * ThreatActionRunnable on success, or TaskRunnable code 2 with the exception on failure.
 */
package app.scan;

import android.net.Uri;
import android.os.Handler;

import com.fendeno.shield.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class UriLoadRunnable implements Runnable {
        public final int action;
        public final MainActivity activity;
        public final Uri uri;

        public UriLoadRunnable(MainActivity activity, Uri uri, int action) {
            this.action = action;
            this.activity = activity;
            this.uri = uri;
        }

        @Override
        public final void run() {
            switch (this.action) {
                case 0: {
                    Handler handler = activity.mainHandler;
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                        // openInputStream can return null for some providers; that case is turned
                        // into an IOException so it reaches the same failure dialog.
                        if (inputStream == null) {
                            throw new IOException(UiTranslator.translate(activity, "The licence file could not be opened."));
                        }
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        int read;
                        while ((read = inputStream.read(chunk)) != -1) {
                            // The limit is checked before each write, so no more than 8192 bytes
                            // are ever buffered. Eight full 1024-byte reads fill exactly 8192; a
                            // further 1-byte read would make 8193 and throws.
                            if (buffer.size() + read > 8192) {
                                throw new IOException(UiTranslator.translate(activity, "The licence file is too large."));
                            }
                            buffer.write(chunk, 0, read);
                        }
                        String licenceText = buffer.toString("UTF-8");
                        handler.post(new TaskRunnable(activity, licenceText, 0));
                    }
                    catch (IOException | SecurityException e) {
                        // I/O errors and permission denials both show the same fixed dialog; the
                        // exception's message is not displayed.
                        handler.post(new UiRunnable(activity, 1));
                    }
                    break;
                }
                default: {
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                        ManifestHeader manifestHeader;
                        // Locking on ThreatDbUpdater.class serialises installs started by
                        // concurrent runnables.
                        synchronized (ThreatDbUpdater.class) {
                            manifestHeader = ThreatDbUpdater.installUpdate(activity, inputStream, ThreatDbUpdater.loadTrustKey());
                        }
                        ThreatDatabase database = ThreatDatabase.load(activity.getApplicationContext());
                        // The reloaded database must come from files, carry the manifest's
                        // sequence number as its version, and pass the filter check; otherwise the
                        // install counts as failed.
                        if (!database.fromFiles || database.version != manifestHeader.sequence || !database.hasValidFilters()) {
                            throw new IOException(UiTranslator.translate(activity, "The verified update could not be activated"));
                        }
                        activity.mainHandler.post(new ThreatActionRunnable(activity, database, manifestHeader, 0));
                    }
                    catch (Exception e) {
                        // Every exception, including any thrown by installUpdate or the reload, is
                        // posted to TaskRunnable code 2 together with the exception.
                        activity.mainHandler.post(new TaskRunnable(activity, e, 2));
                    }
                }
            }
        }
    }
