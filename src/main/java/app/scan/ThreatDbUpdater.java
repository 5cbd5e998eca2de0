package app.scan;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.fendeno.shield.MainActivity;
import com.fendeno.shield.direct.R;
import com.google.common.hash.HashCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for hashing, the hash cache, signed database updates, cleanup, the UI language
 * and notifications.
 *
 * <p>An update package is a zip holding exactly these five file entries, no directories:
 * <ul>
 * <li>{@code manifest.txt}: the canonical manifest that {@link UpdateManifest#parse} accepts;</li>
 * <li>{@code manifest.sig}: raw SHA256withRSA signature bytes over manifest.txt, made with the
 * official key;</li>
 * <li>{@code hypatia-md5-bloom.bin}, {@code hypatia-sha1-bloom.bin},
 * {@code hypatia-sha256-bloom.bin}: the Bloom filters, whose lowercase SHA-256 the manifest names
 * in md5Sha256, sha1Sha256 and sha256Sha256.</li>
 * </ul>
 * The same five files are installed in filesDir/threat_db_update and checked again on every load.
 */
public abstract class ThreatDbUpdater {
    private static final String MANIFEST = "manifest.txt";
    private static final String SIGNATURE = "manifest.sig";
    /** In the order of the manifest's md5Sha256, sha1Sha256 and sha256Sha256 fields. */
    private static final String[] BLOOM_FILES = {
            "hypatia-md5-bloom.bin", "hypatia-sha1-bloom.bin", "hypatia-sha256-bloom.bin"};
    private static final String INSTALL_DIR = "threat_db_update";
    private static final String STAGING_DIR = "threat_db_update.staging";
    private static final String CHANNEL = "shield_automatic";

    /**
     * Reads the stream to its end once, feeding all three digests. shouldStop is polled before
     * every read; a byte count other than expectedSize throws, so a returned digest always covers
     * a complete read. modified is left 0 for the caller to fill in.
     */
    public static FileDigest hashFile(InputStream input, BooleanSupplier shouldStop, long expectedSize)
            throws IOException {
        MessageDigest md5;
        MessageDigest sha1;
        MessageDigest sha256;
        try {
            md5 = MessageDigest.getInstance("MD5");
            sha1 = MessageDigest.getInstance("SHA-1");
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("A file digest is unavailable", e);
        }
        byte[] buffer = new byte[128 * 1024];
        long total = 0L;
        while (true) {
            if (shouldStop.getAsBoolean()) {
                throw new IOException("Scan cancelled");
            }
            int read = input.read(buffer);
            if (read == -1) break;
            md5.update(buffer, 0, read);
            sha1.update(buffer, 0, read);
            sha256.update(buffer, 0, read);
            total += read;
        }
        if (total != expectedSize) {
            throw new IOException("Read " + total + " bytes but expected " + expectedSize);
        }
        return new FileDigest(toHex(md5.digest()), toHex(sha1.digest()), toHex(sha256.digest()), total, 0L);
    }

    /** Lowercase hex, two digits a byte. */
    public static String toHex(byte[] bytes) {
        return HashCode.fromBytes(bytes).toString();
    }

    public static String sha256Hex(InputStream input) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
        byte[] buffer = new byte[128 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    /**
     * Like Guava's Preconditions messages: the first "%s" becomes the value, and a template
     * without one gets the value appended in brackets, e.g. "bad size [12]".
     */
    public static String formatTemplate(String template, Object value) {
        String text = String.valueOf(template);
        int at = text.indexOf("%s");
        if (at < 0) {
            return text + " [" + value + "]";
        }
        return text.substring(0, at) + value + text.substring(at + 2);
    }

    /**
     * With useCache, a cache row whose size, modification time and revision still match stands in
     * for reading the file, but only when it is not a hit: positive hits are always read again, and
     * the fresh digest is reported and stored. fromCache is true only for a digest served from the
     * cache. Without useCache the file is always read and the cache is neither read nor written.
     * Cache failures count as a miss.
     */
    public static FileScanResult scanFileCached(File file, HashCacheDb cache, ThreatDatabase database,
                                                BooleanSupplier shouldStop, boolean useCache) throws IOException {
        String path = file.getAbsolutePath();
        if (useCache) {
            BasicFileAttributes attributes = ActivationUtils.readRegularFileAttributes(file);
            long size = attributes.size();
            long modified = attributes.lastModifiedTime().toMillis();
            FileDigest cached = null;
            try (Cursor cursor = cache.getReadableDatabase().query("hash_cache",
                    new String[]{"md5", "sha1", "sha256"},
                    "path=? AND size=? AND modified=? AND revision=?",
                    new String[]{path, Long.toString(size), Long.toString(modified), cache.revisionTag},
                    null, null, null)) {
                if (cursor.moveToFirst()) {
                    cached = new FileDigest(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            size, modified);
                }
            } catch (RuntimeException ignored) {
            }
            if (cached != null) {
                cache.touchEntry(path);
                ReportStore report = database.lookup(cached);
                if (report == null) {
                    return new FileScanResult(cached, true, null);
                }
            }
        }
        FileDigest digest = ActivationUtils.scanFile(file, shouldStop);
        if (useCache) {
            try {
                ContentValues values = new ContentValues();
                values.put("path", path);
                values.put("size", digest.size);
                values.put("modified", digest.modified);
                values.put("revision", cache.revisionTag);
                values.put("md5", digest.md5);
                values.put("sha1", digest.sha1);
                values.put("sha256", digest.sha256);
                values.put("touched", System.currentTimeMillis());
                cache.getWritableDatabase().insertWithOnConflict("hash_cache", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            } catch (RuntimeException ignored) {
            }
        }
        return new FileScanResult(digest, false, database.lookup(digest));
    }

    public static PublicKey loadTrustKey() throws IOException {
        try {
            byte[] encoded = Base64.getDecoder().decode(ActivationUtils.OFFICIAL_KEY);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("The official update key is unavailable", e);
        }
    }

    /**
     * Everything is read and verified in memory, then written to a fresh staging directory that
     * replaces the installed one only after its filters pass the self-test. On any failure the
     * staging directory is removed and the installed update is left as it was. Callers hold the
     * ThreatDbUpdater.class lock.
     */
    public static ManifestHeader installUpdate(MainActivity activity, InputStream input, PublicKey key)
            throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                boolean bloom = false;
                for (String bloomFile : BLOOM_FILES) {
                    bloom |= bloomFile.equals(name);
                }
                if (entry.isDirectory() || !(bloom || MANIFEST.equals(name) || SIGNATURE.equals(name))) {
                    throw new IOException("The update contains an unexpected file");
                }
                if (files.containsKey(name)) {
                    throw new IOException("The update contains a file twice");
                }
                // The manifest limit is the one UpdateManifest.parse enforces; 1 KiB covers an
                // RSA signature of up to 8192 bits.
                files.put(name, readLimited(zip, bloom ? 32 * 1024 * 1024 : MANIFEST.equals(name) ? 16 * 1024 : 1024));
            }
        }
        if (files.size() != BLOOM_FILES.length + 2) {
            throw new IOException("The update is incomplete");
        }
        String[] bloomSha256 = new String[BLOOM_FILES.length];
        for (int index = 0; index < BLOOM_FILES.length; index++) {
            bloomSha256[index] = sha256Hex(new ByteArrayInputStream(files.get(BLOOM_FILES[index])));
        }
        UpdateManifest manifest = verifyUpdate(files.get(MANIFEST), files.get(SIGNATURE), bloomSha256, key);

        File filesDir = activity.getFilesDir();
        File staging = new File(filesDir, STAGING_DIR);
        File installed = new File(filesDir, INSTALL_DIR);
        // A leftover from an interrupted install is removed first, so staging starts empty.
        deleteTreeSafely(staging);
        try {
            if (!staging.mkdir()) {
                throw new IOException("The update could not be saved");
            }
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                try (FileOutputStream output = new FileOutputStream(new File(staging, file.getKey()))) {
                    output.write(file.getValue());
                }
            }
            if (!ThreatDatabase.fromDirectory(staging, manifest).hasValidFilters()) {
                throw new IOException("The update database failed its self-test");
            }
            deleteTreeSafely(installed);
            if (!staging.renameTo(installed)) {
                throw new IOException("The update could not be installed");
            }
        } finally {
            // After a successful rename staging no longer exists, so this only cleans up failures.
            deleteTreeSafely(staging);
        }
        return new ManifestHeader(manifest);
    }

    /**
     * Returns null when no update is installed. The installed files are verified again exactly as
     * on install, so a changed or damaged file throws and ThreatDatabase.load falls back to the
     * bundled database.
     */
    public static ThreatDatabase loadInstalledDatabase(Context context, PublicKey key) throws IOException {
        File directory = new File(context.getFilesDir(), INSTALL_DIR);
        File manifestFile = new File(directory, MANIFEST);
        if (!manifestFile.isFile()) {
            return null;
        }
        byte[] manifestBytes;
        byte[] signature;
        try (InputStream input = new FileInputStream(manifestFile)) {
            manifestBytes = readLimited(input, 16 * 1024);
        }
        try (InputStream input = new FileInputStream(new File(directory, SIGNATURE))) {
            signature = readLimited(input, 1024);
        }
        String[] bloomSha256 = new String[BLOOM_FILES.length];
        for (int index = 0; index < BLOOM_FILES.length; index++) {
            try (InputStream input = new FileInputStream(new File(directory, BLOOM_FILES[index]))) {
                bloomSha256[index] = sha256Hex(input);
            }
        }
        UpdateManifest manifest = verifyUpdate(manifestBytes, signature, bloomSha256, key);
        ThreatDatabase database = ThreatDatabase.fromDirectory(directory, manifest);
        if (!database.hasValidFilters()) {
            throw new IOException("The installed update failed its self-test");
        }
        return database;
    }

    /**
     * Shared by install and load: checks the signature over the exact manifest bytes before
     * parsing them, then compares the Bloom files' SHA-256 (in BLOOM_FILES order) with the
     * manifest.
     */
    private static UpdateManifest verifyUpdate(byte[] manifestBytes, byte[] signature, String[] bloomSha256,
                                               PublicKey key) throws IOException {
        boolean valid;
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(manifestBytes);
            valid = verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            valid = false;
        }
        if (!valid) {
            throw new IOException("The update signature is not valid");
        }
        UpdateManifest manifest = UpdateManifest.parse(manifestBytes);
        if (!manifest.md5Sha256.equals(bloomSha256[0]) || !manifest.sha1Sha256.equals(bloomSha256[1])
                || !manifest.sha256Sha256.equals(bloomSha256[2])) {
            throw new IOException("An update file does not match its manifest");
        }
        return manifest;
    }

    private static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // Checked before writing, so the buffer never grows past limit.
            if (buffer.size() + read > limit) {
                throw new IOException("An update file is too large");
            }
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * Counts regular files only; links are neither followed nor counted. Unreadable parts count
     * as 0.
     */
    public static long directorySize(File file) {
        if (file == null) {
            return 0L;
        }
        try {
            Path path = file.toPath();
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (attributes.isRegularFile()) {
                return attributes.size();
            }
            long total = 0L;
            if (attributes.isDirectory()) {
                try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                    for (Path child : children) {
                        total += directorySize(child.toFile());
                    }
                }
            }
            return total;
        } catch (IOException | RuntimeException e) {
            return 0L;
        }
    }

    /**
     * Best effort: failures are ignored and the rest of the tree is still tried. A symbolic link
     * is removed itself; its target is never touched.
     */
    public static void deleteTreeSafely(File file) {
        if (file == null) {
            return;
        }
        try {
            Path path = file.toPath();
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                    for (Path child : children) {
                        deleteTreeSafely(child.toFile());
                    }
                }
            }
            Files.deleteIfExists(path);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * "en" or "es". The per-app locale (API 33+) or the stored "ui_language" (older versions)
     * wins; otherwise the first configured locale decides.
     */
    public static String currentLanguage(Context context) {
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            language = ActivationUtils.getAppLocale(context);
        } else {
            language = context.getSharedPreferences("shield_preferences", Context.MODE_PRIVATE)
                    .getString("ui_language", null);
        }
        if (language == null) {
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            language = locale == null ? "en" : locale.getLanguage();
        }
        return "es".equals(language) ? "es" : "en";
    }

    public static Context withAppLanguage(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(currentLanguage(context)));
        return context.createConfigurationContext(configuration);
    }

    public static boolean canPostNotifications(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    /**
     * Priority order is confirmed, then unconfirmed, then warnings, then plain counts.
     */
    public static void notifyScanResult(Context context, ScanRecord record) {
        if (!canPostNotifications(context)) {
            return;
        }
        int warnings = record.applicationRisks + record.incompleteScans;
        String text = record.knownThreats > 0
                ? record.knownThreats + UiTranslator.translate(context, " confirmed fingerprints — tap to review")
                : record.possibleMatches > 0
                ? record.possibleMatches + UiTranslator.translate(context, " unconfirmed matches — tap to review")
                : warnings > 0
                ? warnings + UiTranslator.translate(context, " warnings — tap to review")
                : record.appsScanned + UiTranslator.translate(context, " apps • ") + record.filesScanned
                + UiTranslator.translate(context, " files checked");
        post(context, 34002, UiTranslator.translate(context, "Weekly scan complete"), text);
    }

    /**
     * One notice per package: the id comes from the package name, so several installs handled in
     * one job do not replace each other.
     */
    public static void notifyFinding(Context context, AppFinding finding) {
        if (!canPostNotifications(context)) {
            return;
        }
        post(context, finding.packageName.hashCode(), finding.appName,
                UiTranslator.translate(context, finding.title));
    }

    /**
     * Creates the automatic-protection channel (a no-op when it exists) and posts a notice that
     * opens MainActivity.
     */
    private static void post(Context context, int id, String title, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                UiTranslator.translate(context, "Automatic protection"), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, id,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
