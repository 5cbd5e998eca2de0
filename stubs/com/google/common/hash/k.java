// Small stand-in for a minified Guava-internal name (a US-ASCII string funnel) that no registry
// serves; only the members the project's code uses are present.
package com.google.common.hash;

import java.nio.charset.StandardCharsets;

public final class k implements j {
    private static final long serialVersionUID = 0L;

    @Override
    public void funnel(CharSequence from, PrimitiveSink into) {
        into.putString(from, StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return "Funnels.stringFunnel(US-ASCII)";
    }
}
