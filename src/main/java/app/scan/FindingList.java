/*
 * Wraps a copied, unmodifiable list of scan findings; later changes to the caller's list don't
 * show through.
 */
package app.scan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FindingList {
    public final List<ScanFinding> findings;
public FindingList(List findings) { this.findings = Collections.unmodifiableList(new ArrayList<>(findings)); }
}
