/*
 * Plain JUnit tests of rules in app.scan that need no Android: how ActivationUtils.verifyLicence
 * refuses activation codes, how UpdateManifest.parse accepts only one exact byte layout, and how
 * ScanSummary and groupFindings count and group findings. Each refusal is checked by its exact
 * message, so rewording a message in the app breaks these tests. Manifest variants replace one
 * line of the MANIFEST array, so every other field stays valid and only the rule under test can
 * fail.
 */
package com.fendeno.shield;

import app.scan.ActivationException;
import app.scan.ActivationUtils;
import app.scan.FindingList;
import app.scan.Indicator;
import app.scan.ScanFinding;
import app.scan.ScanSummary;
import app.scan.UpdateManifest;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** Rules that need no Android: activation-code refusals, the update manifest, summary counts. */
public class RulesTest {
    /**
     * 32 uppercase hex characters; the same value in lowercase is refused as an invalid
     * installation ID.
     */
    private static final String ID = "0123456789ABCDEF0123456789ABCDEF";
    /**
     * A signature part long enough to pass the shape checks; cutting it to 299 characters makes it
     * fail them.
     */
    private static final String SIGNATURE = "A".repeat(342);
    /**
     * 64-character hex fingerprints; their case is varied below to show that counting and grouping
     * ignore case.
     */
    private static final String SPY = "2f3bc9ebe8c249f0416f5b0367f34b4b8f6aaa7d351dc5b4912fe2558491b6b7";
    private static final String PUBLISHED = "4355a46b19d348dc2f57c046f8ef63d4538ebb936000f3c9ee954a27460dd865";
    private static final String EMPTY = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    /**
     * Passes a fixed clock value, so the outcome never depends on the current time.
     */
    private static String refusal(String token, String installationId) {
        return assertThrows(ActivationException.class,
                () -> ActivationUtils.verifyLicence(token, installationId, 1_800_000_000L)).getMessage();
    }

    /** Everything checkable without the official private key; the payload rules sit behind the signature. */
    @Test public void activationCodeRefusalsBeforeAndAtTheSignature() {
        String missing = "The activation code is missing or too long.";
        String shape = "Paste the complete RS1 activation code.";
        String unsigned = "This code is not signed by Example Labs.";
        String code = "RS1.dj0x." + SIGNATURE;
        assertEquals(missing, refusal(null, ID));
        // Padding the code with spaces to 8193 characters goes one past the cap.
        assertEquals(missing, refusal(code + " ".repeat(8193 - code.length()), ID));
        // Exactly 8192 characters pass the cap; the line breaks and spaces are stripped.
        assertEquals(unsigned, refusal("RS1.dj0x.\n" + SIGNATURE + " ".repeat(8192 - code.length() - 1), ID));
        // Only an uppercase installation ID is accepted.
        assertEquals("This installation's activation ID is invalid.", refusal(code, ID.toLowerCase()));
        // Each of the following breaks one shape rule: too few parts, an extra part, the wrong
        // prefix, an empty payload, "=" padding and a short signature.
        assertEquals(shape, refusal("RS1.dj0x", ID));
        assertEquals(shape, refusal(code + ".", ID));
        assertEquals(shape, refusal("RS2.dj0x." + SIGNATURE, ID));
        assertEquals(shape, refusal("RS1.." + SIGNATURE, ID));
        assertEquals(shape, refusal("RS1.dj0x." + SIGNATURE.substring(2) + "==", ID));
        assertEquals(shape, refusal("RS1.dj0x." + SIGNATURE.substring(0, 299), ID));
        // A payload of a single base64url character cannot form even one byte, so it fails after
        // the shape checks.
        assertEquals("The activation code could not be verified.", refusal("RS1.A." + SIGNATURE, ID));
        // 2731 base64url characters decode to 2048 bytes, 2732 to 2049: the cap is 2048.
        assertEquals(unsigned, refusal("RS1." + "A".repeat(2731) + "." + SIGNATURE, ID));
        assertEquals("The official licence key is unavailable.",
                refusal("RS1." + "A".repeat(2732) + "." + SIGNATURE, ID));
    }

    /**
     * The canonical manifest, one field per line in this order; manifest() replaces lines by their
     * index in this array.
     */
    private static final String[] MANIFEST = {"format=1", "sequence=2026100101", "databaseDate=1 October 2026",
            "databaseEpochUtc=1790812800000", "sourceRevision=e54777a1", "md5Sha256=" + "a".repeat(64),
            "sha1Sha256=" + "b".repeat(64), "sha256Sha256=" + "c".repeat(64), "md5Canary=" + "d".repeat(32),
            "sha1Canary=" + "e".repeat(40), "sha256Canary=" + "f".repeat(64)};

    private static String manifest(int line, String text) {
        // Cloning keeps the shared array untouched between calls.
        String[] lines = MANIFEST.clone();
        lines[line] = text;
        // Joined with "\n" and ended with one more "\n", which is the only layout parse accepts.
        return String.join("\n", lines) + "\n";
    }

    private static String manifestRefusal(String text) {
        return manifestRefusal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String manifestRefusal(byte[] bytes) {
        return assertThrows(IOException.class, () -> UpdateManifest.parse(bytes)).getMessage();
    }

    /**
     * The canonical bytes parse into typed fields. Then every change to those bytes is refused:
     * the size, the final newline, number formatting, line endings, field order, the "=" separator
     * and UTF-8 validity.
     */
    @Test public void manifestIsAcceptedOnlyInItsCanonicalBytes() throws IOException {
        String canonical = manifest(0, "format=1");
        UpdateManifest parsed = UpdateManifest.parse(canonical.getBytes(StandardCharsets.UTF_8));
        assertEquals(2026100101L, parsed.sequence);
        assertEquals("1 October 2026", parsed.databaseDate);
        assertEquals("f".repeat(64), parsed.sha256Canary);
        String notCanonical = "The update manifest is not canonical";
        assertEquals("The update manifest has an invalid size", manifestRefusal((byte[]) null));
        // 16 * 1024 + 1 = 16385 bytes, one past the size limit; null gets the same message.
        assertEquals("The update manifest has an invalid size", manifestRefusal(new byte[16 * 1024 + 1]));
        // Dropping the final newline or adding a second one both make the manifest non-canonical.
        assertEquals(notCanonical, manifestRefusal(canonical.substring(0, canonical.length() - 1)));
        assertEquals(notCanonical, manifestRefusal(canonical + "\n"));
        // A leading zero is refused even though the number's value is unchanged.
        assertEquals(notCanonical, manifestRefusal(manifest(1, "sequence=02026100101")));
        // Line ends of "\r\n" leave "1\r" as the format.
        assertEquals("This database update format is not supported", manifestRefusal(canonical.replace("\n", "\r\n")));
        // Swapping the lines at indexes 2 and 3 keeps every field but changes their order, which
        // is reported as unexpected fields.
        String swapped = canonical.replace(MANIFEST[2] + "\n" + MANIFEST[3], MANIFEST[3] + "\n" + MANIFEST[2]);
        assertEquals("The update manifest contains unexpected fields", manifestRefusal(swapped));
        // A line without "=" and a line with two "=" signs are both malformed.
        assertEquals("The update manifest contains a malformed field", manifestRefusal(manifest(1, "sequence")));
        assertEquals("The update manifest contains a malformed field", manifestRefusal(manifest(2, "databaseDate=a=b")));
        String marked = manifest(2, "databaseDate=1 October 2026?");
        byte[] badUtf8 = marked.getBytes(StandardCharsets.UTF_8);
        // Everything before "?" is ASCII, so the character index equals the byte index; 0xC3 opens
        // a two-byte UTF-8 sequence, but the next byte is "\n", so decoding fails.
        badUtf8[marked.indexOf('?')] = (byte) 0xC3;
        assertEquals("The update manifest is not valid UTF-8", manifestRefusal(badUtf8));
    }

    /**
     * A 64-character date is accepted. Each row of the table then gives a line index, a
     * replacement line and the field name that the refusal message must contain.
     */
    @Test public void manifestFieldsFollowTheirPatterns() throws IOException {
        assertEquals("x".repeat(64), UpdateManifest.parse(
                manifest(2, "databaseDate=" + "x".repeat(64)).getBytes(StandardCharsets.UTF_8)).databaseDate);
        // A value of 20 nines is too big for a long, whose maximum has 19 digits; a sequence of 0
        // is refused too.
        String[][] refusals = {{"1", "sequence=0", "sequence"}, {"1", "sequence=99999999999999999999", "sequence"},
                {"3", "databaseEpochUtc=-1", "database date"}, {"2", "databaseDate=", "database date"},
                {"2", "databaseDate=" + "x".repeat(65), "database date"}, {"2", "databaseDate=1 octubre 2026 é", "database date"},
                {"4", "sourceRevision=e547/7a1", "source revision"}, {"5", "md5Sha256=" + "A".repeat(64), "MD5 database digest"},
                {"6", "sha1Sha256=" + "b".repeat(40), "SHA-1 database digest"}, {"7", "sha256Sha256=" + "g".repeat(64), "SHA-256 database digest"},
                {"8", "md5Canary=" + "d".repeat(40), "MD5 canary"}, {"9", "sha1Canary=" + "e".repeat(32), "SHA-1 canary"},
                {"10", "sha256Canary=" + "f".repeat(40), "SHA-256 canary"}};
        for (String[] refusal : refusals) {
            // The replacement line is used as the assertion message, so a failure shows which row
            // broke.
            assertEquals(refusal[1], "The update " + refusal[2] + " is invalid",
                    manifestRefusal(manifest(Integer.parseInt(refusal[0]), refusal[1])));
        }
    }

    private static ScanFinding finding(int severity, int category, String sha256, int verdict, Indicator indicator) {
        return new ScanFinding(severity, category, "/sdcard/Download/x.apk", "title", List.of(), "x.apk",
                sha256, verdict, indicator);
    }

    /**
     * Thirteen findings are summarised and grouped. Exact and possible matches on the same
     * fingerprint are counted once whatever their case, findings without a fingerprint each stand
     * alone, and severities feed separate counts.
     */
    @Test public void summaryCountsAndGroupsFindingsOncePerFingerprint() {
        Indicator spy = new Indicator(SPY, "Échap", "SURVEILLANCE", "1TopSpy", "https://example.org/samples.csv");
        ScanFinding exact = finding(1, 2, SPY.toUpperCase(), 3, spy);
        ScanFinding sameExact = finding(1, 2, SPY, 3, spy);
        ScanFinding possible = finding(1, 2, SPY, 2, null);
        ScanFinding samePossible = finding(1, 2, SPY.toUpperCase(), 2, null);
        ScanFinding appMatch = finding(1, 1, SPY, 3, spy);
        ScanFinding unnamed = finding(1, 2, null, 2, null);
        ScanFinding emptyExact = finding(1, 2, EMPTY, 3, new Indicator(EMPTY, "ESET", "THREAT", "x", "r"));
        ScanFinding published = finding(1, 2, PUBLISHED.toUpperCase(), 2, null);
        ScanFinding high = finding(2, 1, null, 1, null);
        ScanFinding review = finding(3, 3, null, 1, null);
        List<ScanFinding> all = Arrays.asList(exact, possible, sameExact, appMatch, published, samePossible,
                unnamed, unnamed, emptyExact, high, review, review, finding(4, 3, null, 1, null));
        // ScanSummary keeps 12 of the 13 findings; markerFiles comes out as 5 here and as 1 with
        // the arguments of the second summary below.
        ScanSummary summary = new ScanSummary(0, 1, 5, 9, 0, 0, true, false, all, 0, 4);
        assertEquals(all.size() - 1, summary.findings.size());
        assertEquals(5, summary.markerFiles);
        assertEquals(1, new ScanSummary(0, 1, 0, 0, 0, 0, true, false, all, 0, -3).markerFiles);
        // Exact: SPY once (the app and the file share it). Unconfirmed: SPY, two unnamed, the empty hash.
        assertEquals(1, summary.countDistinctFlagged(true));
        assertEquals(4, summary.countDistinctFlagged(false));
        // countHigh finds the single severity-2 finding, and countReview the two severity-3
        // findings; the severity-4 one is in neither count.
        assertEquals(1, summary.countHigh());
        assertEquals(2, summary.countReview());

        // Groups keep the order of their first member. Findings are joined only when their
        // fingerprint matches regardless of case and their category and verdict match, so appMatch
        // stays on its own and each finding without a fingerprint forms its own group.
        List<List<ScanFinding>> groups = new ArrayList<>();
        for (FindingList group : ActivationUtils.groupFindings(all)) groups.add(group.findings);
        assertEquals(Arrays.asList(List.of(exact, sameExact), List.of(possible, samePossible), List.of(appMatch),
                List.of(unnamed), List.of(unnamed), List.of(emptyExact), List.of(high), List.of(review),
                List.of(review), List.of(all.get(12))), groups);
    }
}
