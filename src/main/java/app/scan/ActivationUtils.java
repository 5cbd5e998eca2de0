/*
 * Verifies signed RS1 activation codes against the embedded RSA public key and binds each one to a
 * per-installation ID kept in the "shield_direct_license_v1" preferences. activate saves a code
 * only after verifyLicence accepts it, and loadStoredLicence re-verifies the saved code against
 * the current ID and clock on each call. Alongside this sit helpers for hashing a regular file
 * while detecting changes made during the read, grouping scan findings by hash, reading the
 * per-app locale, and keeping the weekly scan job in step with the user's setting.
 */
package app.scan;

import android.app.LocaleManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;

import com.fendeno.shield.MainActivity;
import com.fendeno.shield.ScheduledScanJobService;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Every member is static, so callers use the class name directly.
 */
public abstract class ActivationUtils {
    /** The official RSA public key; activation codes and database updates are signed with it. */
    public static final String OFFICIAL_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1IK12oY6NRm0tloIC4KWUQMFC79bcYrHNFGGbgDysfmwGa9kkjpOkbA0YcELb9sTB9QfVuBe7jwMSb9njpiyMsSZsxsnqgEZG8rZgTXvMcjjowERglHVlsR5KX0KJDLSWfKK447x3zhHWbMp6dOL8X9vGWE1ZXnc6uEXPg1luezQbLwrxfBaVwbzFrh1nbWedBlTJb3NbMBDt49c3B4wFIArd6jKp/j85RfdUFd1Mop0MWbCibmXwszJZOf7kuDLOZikPOkDMMG1Fvhea4e82ZJCNkjqlkjSHa+yv4OHuR4W0iAUKEMVtcVuMS/h5YuPnw0cYwTrjvYvr5hp+rI/3wIDAQAB";

    /**
     * Verification runs before the save, so a rejected code never replaces the stored one.
     * Whitespace is stripped before saving, as verifyLicence also ignores it. commit is used
     * instead of apply so that a failed write can be reported.
     */
    public static ReportStore activate(MainActivity activity, String token) throws ActivationException {
        // The clock is passed in seconds, the same unit as the issued and expires fields.
        ReportStore report = verifyLicence(token, getInstallationId(activity), System.currentTimeMillis() / 1000L);
        if (!activity.getApplicationContext().getSharedPreferences("shield_direct_license_v1", 0).edit()
                .putString("token", token.replaceAll("\\s", "")).commit()) {
            throw new ActivationException("Android could not save the activation code. Try again.");
        }
        return report;
    }

    /**
     * Attributes are read without following links, so a symlink is seen as a link and rejected
     * instead of its target being read. Directories and special files are rejected as well.
     */
    public static BasicFileAttributes readRegularFileAttributes(File file) throws IOException {
        LinkOption[] noFollow = new LinkOption[]{LinkOption.NOFOLLOW_LINKS};
        BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class, noFollow);
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()) {
            throw new IOException("Not a readable regular file");
        }
        return attributes;
    }

    /**
     * The message is only formatted through ThreatDbUpdater.formatTemplate when the condition is
     * false.
     */
    public static void requireTrueLong(boolean condition, String template, long value) {
        if (!condition) {
            throw new IllegalArgumentException(ThreatDbUpdater.formatTemplate(template, value));
        }
    }

    public static void requireTrueDouble(boolean condition, String template, Double value) {
        if (!condition) {
            throw new IllegalArgumentException(ThreatDbUpdater.formatTemplate(template, value));
        }
    }

    /**
     * The caller computes the overflow test, and this method only turns a failed test into an
     * ArithmeticException that names base.
     */
    public static void requireNoOverflow(boolean condition, long base) {
        if (!condition) {
            throw new ArithmeticException("overflow: checkedMultiply(" + base + ", 64)");
        }
    }

    /**
     * A missing token reads as the empty string and fails verification. Any ActivationException or
     * runtime failure, including a failed save inside getInstallationId, returns null instead of
     * propagating.
     */
    public static ReportStore loadStoredLicence(Context context) {
        try {
            Context applicationContext = context.getApplicationContext();
            return verifyLicence(applicationContext.getSharedPreferences("shield_direct_license_v1", 0)
                    .getString("token", ""), getInstallationId(context), System.currentTimeMillis() / 1000L);
        } catch (ActivationException | RuntimeException error) {
            return null;
        }
    }

    // Murmur3 x64 128-bit hash of the ASCII bytes of the input
    public static HashCode murmurHash128(Object input, Funnel<CharSequence> funnel) {
        // The cast throws ClassCastException when input is not a CharSequence.
        return Hashing.murmur3_128().hashObject((CharSequence) input, funnel);
    }

    /**
     * A stored value is reused only if it is exactly 32 uppercase hex digits. Otherwise a random
     * UUID minus its 4 hyphens (36 - 4 = 32 hex digits), uppercased, replaces it. synchronized
     * stops two concurrent callers from each generating and saving a different ID.
     */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences preferences;
        String installationId;
        String generated;
        preferences = context.getApplicationContext().getSharedPreferences("shield_direct_license_v1", 0);
        installationId = preferences.getString("installation_id", "");
        if (!installationId.matches("[A-F0-9]{32}")) {
            generated = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
            // A failed save throws, so a fresh ID that could not be saved is never handed out.
            if (!preferences.edit().putString("installation_id", generated).commit()) {
                throw new IllegalStateException("Android could not save the activation ID.");
            }
            installationId = generated;
        }
        return installationId;
    }

    /**
     * Published-sample findings are dropped first. LinkedHashMap keeps the groups in first-seen
     * order, and an empty input gives an empty list.
     */
    public static List<FindingList> groupFindings(List findings) {
        LinkedHashMap grouped = new LinkedHashMap();
        int distinctKey = 0;
        Iterator iterator = findings.iterator();
        while (iterator.hasNext()) {
            ScanFinding finding = (ScanFinding) iterator.next();
            if (!isPublishedSample(finding)) {
                String sha256 = finding.sha256;
                // Category-2 exact or possible matches with a valid SHA-256 share a key. For
                // example, hashes "AB…" and "ab…" that are both exact match map to one "ab…:EXACT"
                // group, while a possible match of that hash goes to a separate ":POSSIBLE" group.
                // Exact wins if both flags are set. Every other finding gets a unique counter key
                // and stays alone.
                String key = finding.category == 2 && (finding.isExactMatch() || finding.isPossibleMatch()) && ReportStore.isSha256(sha256)
                        ? sha256.toLowerCase(Locale.ROOT) + ":" + (finding.isExactMatch() ? "EXACT" : "POSSIBLE")
                        : "individual:" + (distinctKey++);
                List group = (List) grouped.computeIfAbsent(key, mapper -> new ArrayList());
                group.add(finding);
            }
        }
        List groups = new ArrayList();
        Iterator groupsIterator = grouped.values().iterator();
        while (groupsIterator.hasNext()) {
            groups.add(new FindingList((List) groupsIterator.next()));
        }
        return Collections.unmodifiableList(groups);
    }

    /**
     * Returns hashes plus the modification time from the first attribute read. The 131072-byte
     * (128 KiB) buffer sets the read chunk size.
     */
    public static FileDigest scanFile(File file, BooleanSupplier shouldStop) throws IOException {
        BasicFileAttributes attributes = readRegularFileAttributes(file);
        try (FileInputStream stream = new FileInputStream(file);
             BufferedInputStream input = new BufferedInputStream(stream, 131072)) {
            // Catches a file that was replaced or resized between the attribute read and the open.
            if (stream.getChannel().size() != attributes.size()) {
                throw new IOException("File changed before reading");
            }
            FileDigest digest = ThreatDbUpdater.hashFile(input, shouldStop, attributes.size());
            // A second attribute read after hashing, together with the channel size, confirms that
            // the hashed bytes describe one unchanged file.
            BasicFileAttributes after = readRegularFileAttributes(file);
            if (stream.getChannel().size() != attributes.size() || !isSameFileState(attributes, after)) {
                throw new IOException("File changed during the scan; retry later");
            }
            return new FileDigest(digest.md5, digest.sha1, digest.sha256, digest.size,
                    attributes.lastModifiedTime().toMillis());
        }
    }

    /**
     * Objects.equals treats two null file keys as equal, so where the platform gives no key only
     * type, size and modification time are compared.
     */
    public static boolean isSameFileState(BasicFileAttributes before, BasicFileAttributes after) {
        return after.isRegularFile()
                && !after.isSymbolicLink()
                && before.size() == after.size()
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && Objects.equals(before.fileKey(), after.fileKey());
    }

    /**
     * Returns null when LocaleManager is unavailable or no per-app locale is set. Otherwise a
     * Spanish first choice gives "es" and any other language gives "en".
     */
    public static String getAppLocale(Context context) {
        LocaleManager manager = context.getSystemService(LocaleManager.class);
        LocaleList locales = manager == null ? LocaleList.getEmptyLocaleList() : manager.getApplicationLocales();
        if (locales.isEmpty()) {
            return null;
        }
        return "es".equals(locales.get(0).getLanguage()) ? "es" : "en";
    }

    /**
     * Safe to call after any change to the snapshot or the setting, since it either cancels job
     * 27201 or reschedules it under the same ID, which replaces the existing job.
     */
    public static void scheduleWeeklyScan(Context context) {
        Context appContext = context.getApplicationContext();
        JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        // Weekly scans default to off, and without a saved snapshot the job is cancelled even if
        // the setting is on.
        if (!ScanStore.hasSnapshot(appContext)
                || !appContext.getApplicationContext().getSharedPreferences("shield_preferences", 0)
                    .getBoolean("weekly_enabled", false)) {
            scheduler.cancel(27201);
            return;
        }
        // Weekly period with a one-day flex window
        JobInfo job = new JobInfo.Builder(27201,
                new ComponentName(appContext, ScheduledScanJobService.class))
                .setPeriodic(604800000L, 86400000L)
                .setPersisted(true)
                .setRequiresBatteryNotLow(true)
                .build();
        scheduler.schedule(job);
    }

    // Token format: RS1.<base64url payload>.<base64url RSA signature>
    public static ReportStore verifyLicence(String token, String installationId, long now)
            throws ActivationException {
        // Checks run in this order: length cap, ID shape, token shape, signature, then payload
        // fields, device binding and time. The payload text is parsed only after its signature has
        // been verified.
        if (token == null || token.length() > 8192) {
            throw new ActivationException("The activation code is missing or too long.");
        }
        if (installationId == null || !installationId.matches("[A-F0-9]{32}")) {
            throw new ActivationException("This installation's activation ID is invalid.");
        }
        // Whitespace removal lets codes pasted with line breaks parse. The -1 limit keeps empty
        // trailing parts, so "RS1.a.b." splits into 4 parts and is rejected.
        String[] parts = token.replaceAll("\\s", "").split("\\.", -1);
        // Base64url here is unpadded, since '=' fails the patterns. A 2048-bit signature is 256
        // bytes, or 342 characters, and a 4096-bit one is 512 bytes, or 683 characters, so both
        // fit the 300–700 range.
        if (parts.length != 3 || !"RS1".equals(parts[0])
                || !parts[1].matches("[A-Za-z0-9_-]{1,3000}")
                || !parts[2].matches("[A-Za-z0-9_-]{300,700}")) {
            throw new ActivationException("Paste the complete RS1 activation code.");
        }

        byte[] payload;
        try {
            payload = Base64.getUrlDecoder().decode(parts[1]);
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (payload.length > 2048) {
                throw new ActivationException("The official licence key is unavailable.");
            }
            KeyFactory factory = KeyFactory.getInstance("RSA");
            byte[] keyBytes = Base64.getDecoder().decode(OFFICIAL_KEY);
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(keyBytes));
            // Keys that are not RSA or have a modulus under 2048 bits are refused.
            if (!(publicKey instanceof RSAPublicKey)
                    || ((RSAPublicKey) publicKey).getModulus().bitLength() < 2048) {
                throw new ActivationException("The official licence key is invalid.");
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(payload);
            if (!verifier.verify(signature)) {
                throw new ActivationException("This code is not signed by Example Labs.");
            }
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            // Malformed base64 (IllegalArgumentException) and crypto errors are wrapped. The
            // ActivationExceptions thrown above match neither caught type, so they pass through
            // with their own messages.
            throw new ActivationException("The activation code could not be verified.", error);
        }

        // Only printable ASCII 32–126 plus newline is allowed. Bytes above 127 are negative in
        // Java, so they fail the first test and are rejected too.
        for (byte value : payload) {
            if (value < 32 && value != '\n' || value > 126) {
                throw new ActivationException("The licence contains invalid data.");
            }
        }
        // Eight fields with an empty last one means exactly seven lines, each ending in a newline:
        // v, product, device, license, order, issued and expires.
        String[] fields = new String(payload, StandardCharsets.US_ASCII).split("\n", -1);
        if (fields.length != 8
                || !"v=1".equals(fields[0])
                || !"product=shield_full_v1".equals(fields[1])
                || !fields[2].startsWith("device=")
                || !fields[3].matches("license=[A-F0-9]{32}")
                || !fields[4].matches("order=[A-Z0-9][A-Z0-9._-]{2,63}")
                || !fields[5].matches("issued=[1-9][0-9]{8,11}")
                || !fields[6].matches("expires=(0|[1-9][0-9]{8,11})")
                || !fields[7].isEmpty()) {
            throw new ActivationException("The licence format or product is invalid.");
        }

        String boundDevice = fields[2].substring("device=".length());
        // The signed device value must equal this installation's ID, so a code issued for one
        // installation fails on any other.
        if (!installationId.equals(boundDevice)) {
            throw new ActivationException(
                    "This code belongs to another installation. Ask the seller to reissue it for your activation ID.");
        }
        // The patterns limit these values to 9–12 digits, so parseLong cannot overflow.
        long issued = Long.parseLong(fields[5].substring("issued=".length()));
        long expires = Long.parseLong(fields[6].substring("expires=".length()));
        // Issue times up to 300 seconds ahead are accepted to allow for clock skew. For example,
        // with now=1000000000, issued=1000000300 passes and 1000000301 fails.
        if (now < 0 || issued > now + 300L) {
            throw new ActivationException("Check the phone's date and time, then try again.");
        }
        // expires=0 means no expiry. Otherwise the expiry must be later than the issue time, and
        // now equal to expires already counts as expired.
        if (expires != 0 && (expires <= issued || now >= expires)) {
            throw new ActivationException("This activation code has expired.");
        }
        String licenceId = fields[3].substring("license=".length());
        String purchaseId = fields[4].substring("order=".length());
        // Only the order value is passed on to the result.
        return new ReportStore(purchaseId);
    }

    /**
     * Only severity-1, category-2 findings whose hash equals this value, ignoring case, count as the
     * published sample.
     */
    public static boolean isPublishedSample(ScanFinding finding) {
        // A finding of any other category or severity returns false before the hash comparison. A
        // null sha256 also compares as unequal.
        if (finding.category != 2 || finding.severity != 1) {
            return false;
        }
        return "4355a46b19d348dc2f57c046f8ef63d4538ebb936000f3c9ee954a27460dd865".equalsIgnoreCase(finding.sha256);
    }
}
