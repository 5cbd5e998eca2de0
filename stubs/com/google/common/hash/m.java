// Small stand-in for a minified Guava-internal name (the hex digit table) that no registry
// serves; only the members the project's code uses are present.
package com.google.common.hash;

public final class m {
    public static final char[] a = "0123456789abcdef".toCharArray();

    private m() {
    }
}
