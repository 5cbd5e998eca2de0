package app.scan;

/**
 * Digests of one complete read: lowercase hex MD5, SHA-1 and SHA-256, the bytes read and the
 * modification time seen before reading.
 */
public final class FileDigest {
    public final String md5;
    public final String sha1;
    public final String sha256;
    public final long size;
    public final long modified;

    public FileDigest(String md5, String sha1, String sha256, long size, long modified) {
        this.md5 = md5; this.sha1 = sha1; this.sha256 = sha256; this.size = size; this.modified = modified;
    }
}
