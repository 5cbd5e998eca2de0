/*
 * Maps a finding's severity rank to a level. Ranks 0, 1 and 2 map to themselves, and any other
 * rank, including a negative one, maps to 3.
 */
package app.scan;

import java.util.function.ToIntFunction;

public final class RiskLevelMapper implements ToIntFunction {
    @Override
    public final int applyAsInt(Object value) {
        int severityRank = ScanModes.rank(((ScanFinding) value).severity);
        if (severityRank == 0) return 0;
        if (severityRank == 1) return 1;
        return severityRank != 2 ? 3 : 2;
    }
}
