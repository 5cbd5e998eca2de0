/*
 * Parses a small UTF-8 manifest of eleven name=value lines in a fixed order and validates the
 * syntax of each field. It accepts the input only if writing the parsed values back out reproduces
 * it byte for byte. parse splits the text and checks field order. It then converts the numbers
 * through parsePositiveLong and checks the hex digests and the revision through requireMatch.
 * Every rejection is an IOException, and an accepted manifest is held in final fields.
 */
package app.scan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public final class UpdateManifest {
    /**
     * Hex digits must be lowercase. Because requireMatch uses matches(), the whole value must fit,
     * so a digest is exactly 32, 40 or 64 characters.
     */
    public static final Pattern md5Pattern = Pattern.compile("[0-9a-f]{32}");
    public static final Pattern sha1Pattern = Pattern.compile("[0-9a-f]{40}");
    public static final Pattern sha256Pattern = Pattern.compile("[0-9a-f]{64}");
    public static final Pattern revisionPattern = Pattern.compile("[0-9A-Za-z._-]{1,64}");

    /**
     * The array order is the required line order. parse compares each line's name with the entry
     * at the same index, so reordering this array changes which files are accepted.
     */
    public static final String[] fieldNames = {
            "format",
            "sequence",
            "databaseDate",
            "databaseEpochUtc",
            "sourceRevision",
            "md5Sha256",
            "sha1Sha256",
            "sha256Sha256",
            "md5Canary",
            "sha1Canary",
            "sha256Canary"
    };

    public final long sequence;
    public final String databaseDate;
    public final long databaseEpochUtc;
    public final String sourceRevision;
    public final String md5Sha256;
    public final String sha1Sha256;
    public final String sha256Sha256;
    public final String md5Canary;
    public final String sha1Canary;
    public final String sha256Canary;

    public UpdateManifest(long sequence, String databaseDate, long databaseEpochUtc,
                          String sourceRevision, String md5Sha256, String sha1Sha256,
                          String sha256Sha256, String md5Canary, String sha1Canary,
                          String sha256Canary) {
        this.sequence = sequence;
        this.databaseDate = databaseDate;
        this.databaseEpochUtc = databaseEpochUtc;
        this.sourceRevision = sourceRevision;
        this.md5Sha256 = md5Sha256;
        this.sha1Sha256 = sha1Sha256;
        this.sha256Sha256 = sha256Sha256;
        this.md5Canary = md5Canary;
        this.sha1Canary = sha1Canary;
        this.sha256Canary = sha256Canary;
    }

    public static UpdateManifest parse(byte[] bytes) throws IOException {
        // Rejects null, empty input and anything over 16384 bytes before decoding.
        if (bytes == null || bytes.length == 0 || bytes.length > 16 * 1024) {
            throw new IOException("The update manifest has an invalid size");
        }

        String text = new String(bytes, StandardCharsets.UTF_8);
        // Decoding replaces malformed byte sequences with U+FFFD, so re-encoding gives different
        // bytes exactly when the input was not valid UTF-8.
        if (!Arrays.equals(bytes, text.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("The update manifest is not valid UTF-8");
        }

        // Limit -1 keeps trailing empty strings. A file ending in one newline therefore gives
        // eleven lines plus an empty last element. A missing final newline or an extra blank line
        // fails the count or the empty-tail check.
        String[] lines = text.split("\\n", -1);
        if (lines.length != fieldNames.length + 1 || !lines[lines.length - 1].isEmpty()) {
            throw new IOException("The update manifest is not canonical");
        }

        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        for (int index = 0; index < fieldNames.length; index++) {
            String line = lines[index];
            int separator = line.indexOf('=');
            // A separator of -1 means there is no '=', and 0 means an empty name. Both are
            // rejected, as is a second '=' anywhere in the value.
            if (separator <= 0 || line.indexOf('=', separator + 1) >= 0) {
                throw new IOException("The update manifest contains a malformed field");
            }

            String name = line.substring(0, separator);
            String value = line.substring(separator + 1);
            // The name must equal the expected name at this position, not merely be a known name.
            if (!fieldNames[index].equals(name) || fields.put(name, value) != null) {
                throw new IOException("The update manifest contains unexpected fields");
            }
        }

        if (!"1".equals(fields.get("format"))) {
            throw new IOException("This database update format is not supported");
        }

        // The sequence must parse as a long greater than zero.
        long sequence = parsePositiveLong(fields.get("sequence"), "sequence");
        String databaseDate = fields.get("databaseDate");
        if (databaseDate == null || databaseDate.isEmpty() || databaseDate.length() > 64) {
            throw new IOException("The update database date is invalid");
        }
        // Only printable ASCII is allowed, and '=' is excluded. Control characters such as a
        // trailing '\r' fail here.
        for (int index = 0; index < databaseDate.length(); index++) {
            char value = databaseDate.charAt(index);
            if (value < 0x20 || value > 0x7e || value == '=') {
                throw new IOException("The update database date is invalid");
            }
        }

        // Like the sequence, this must be a long greater than zero.
        long databaseEpochUtc =
                parsePositiveLong(fields.get("databaseEpochUtc"), "database date");
        String sourceRevision = fields.get("sourceRevision");
        requireMatch(sourceRevision, revisionPattern, "source revision");
        String md5Sha256 = fields.get("md5Sha256");
        requireMatch(md5Sha256, sha256Pattern, "MD5 database digest");
        String sha1Sha256 = fields.get("sha1Sha256");
        requireMatch(sha1Sha256, sha256Pattern, "SHA-1 database digest");
        String sha256Sha256 = fields.get("sha256Sha256");
        requireMatch(sha256Sha256, sha256Pattern, "SHA-256 database digest");
        String md5Canary = fields.get("md5Canary");
        requireMatch(md5Canary, md5Pattern, "MD5 canary");
        String sha1Canary = fields.get("sha1Canary");
        requireMatch(sha1Canary, sha1Pattern, "SHA-1 canary");
        String sha256Canary = fields.get("sha256Canary");
        requireMatch(sha256Canary, sha256Pattern, "SHA-256 canary");

        UpdateManifest manifest = new UpdateManifest(sequence, databaseDate, databaseEpochUtc,
                sourceRevision, md5Sha256, sha1Sha256, sha256Sha256, md5Canary, sha1Canary,
                sha256Canary);
        // Rebuilding from the parsed values catches input that passes the field checks but is not
        // in canonical form. For example, sequence=007 parses to 7 and is written back as
        // sequence=7, so the byte comparison fails; the same happens with +5.
        byte[] canonical = ("format=1\n"
                + "sequence=" + sequence + "\n"
                + "databaseDate=" + databaseDate + "\n"
                + "databaseEpochUtc=" + databaseEpochUtc + "\n"
                + "sourceRevision=" + sourceRevision + "\n"
                + "md5Sha256=" + md5Sha256 + "\n"
                + "sha1Sha256=" + sha1Sha256 + "\n"
                + "sha256Sha256=" + sha256Sha256 + "\n"
                + "md5Canary=" + md5Canary + "\n"
                + "sha1Canary=" + sha1Canary + "\n"
                + "sha256Canary=" + sha256Canary + "\n").getBytes(StandardCharsets.UTF_8);
        if (!Arrays.equals(bytes, canonical)) {
            throw new IOException("The update manifest is not canonical");
        }
        return manifest;
    }

    public static void requireMatch(String value, Pattern expected, String field)
            throws IOException {
        // A null value, from an absent field, is rejected before any matching.
        if (value == null || !expected.matcher(value).matches()) {
            throw new IOException("The update " + field + " is invalid");
        }
    }

    public static long parsePositiveLong(String text, String field) throws IOException {
        try {
            // A null text, an overflowing value or a non-digit makes parseLong throw
            // NumberFormatException, which ends in the catch below.
            long value = Long.parseLong(text);
            if (value <= 0) {
                // Zero and negative values go through the same catch, so every failure gets one
                // message with the cause attached.
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException error) {
            throw new IOException("The update " + field + " is invalid", error);
        }
    }
}
