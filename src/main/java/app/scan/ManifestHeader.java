/*
 * Copies the sequence number and database date from a parsed update manifest.
 */
package app.scan;

public final class ManifestHeader {
    public final long sequence;
    public final String databaseDate;

    public ManifestHeader(UpdateManifest manifest) {
        this.sequence = manifest.sequence;
        this.databaseDate = manifest.databaseDate;
    }
}
