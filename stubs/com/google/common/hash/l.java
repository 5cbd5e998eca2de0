// Small stand-in for a minified Guava-internal name (a byte-array hash code) that no registry
// serves; only the members the project's code uses are present.
package com.google.common.hash;

public final class l {
    public final byte[] a;

    public l(byte[] bytes) {
        this.a = bytes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(2 * a.length);
        for (byte b : a) {
            sb.append(m.a[(b >> 4) & 0xf]).append(m.a[b & 0xf]);
        }
        return sb.toString();
    }
}
