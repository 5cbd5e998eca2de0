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
        return HashCode.fromBytes(a).toString();
    }
}
