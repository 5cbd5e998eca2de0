/*
 * Holds five final strings for one indicator: its sha256 value plus source, kind, label and
 * reference, all set by the constructor.
 */
package app.scan;

public final class Indicator {
    public final String sha256;
    public final String source;
    public final String kind;
    public final String label;
    public final String reference;

    
    public Indicator(String sha256, String source, String kind, String label, String reference) { this.sha256 = sha256; this.source = source; this.kind = kind; this.label = label; this.reference = reference; }
}
