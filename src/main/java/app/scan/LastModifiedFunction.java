/*
 * Maps each object, cast to File, to its last-modified timestamp; a non-File throws
 * ClassCastException.
 */
package app.scan;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object obj) {
        return ((File) obj).lastModified();
    }
}
