/*
 * Accepts only file names ending in ".json", case-sensitively, and ignores the directory.
 */
package app.scan;

import java.io.File;
import java.io.FilenameFilter;

public final class JsonFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File directory, String name) {
        return name.endsWith(".json");
    }
}
