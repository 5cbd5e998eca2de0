// Small stand-in for a minified Guava-internal name (the streaming Murmur3 x64-128 hasher state)
// that no registry serves; only the members the project's code uses are present.
package com.google.common.hash;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class t {
    private static final long C1 = 0x87c37b91114253d5L;
    private static final long C2 = 0x4cf5ad432745937fL;

    /** Pending input; room for one chunk plus up to 7 more bytes. */
    public final ByteBuffer a = ByteBuffer.allocate(16 + 7).order(ByteOrder.LITTLE_ENDIAN);
    /** Buffer size. */
    public final int b = 16;
    /** Chunk size. */
    public final int c = 16;
    /** h1 (seed 0). */
    public long d;
    /** h2 (seed 0). */
    public long e;
    /** Number of bytes processed so far. */
    public int f;

    /** Processes every full chunk in the buffer and keeps the rest. */
    public void a() {
        a.flip();
        while (a.remaining() >= c) {
            b(a);
        }
        a.compact();
    }

    /** Processes one 16-byte block read from the buffer. */
    public void b(ByteBuffer bb) {
        long k1 = bb.getLong();
        long k2 = bb.getLong();

        k1 *= C1;
        k1 = Long.rotateLeft(k1, 31);
        k1 *= C2;
        d ^= k1;
        d = Long.rotateLeft(d, 27);
        d += e;
        d = d * 5 + 0x52dce729;

        k2 *= C2;
        k2 = Long.rotateLeft(k2, 33);
        k2 *= C1;
        e ^= k2;
        e = Long.rotateLeft(e, 31);
        e += d;
        e = e * 5 + 0x38495ab5;

        f += 16;
    }
}
