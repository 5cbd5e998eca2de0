/*
 * Holds a score and a reasons object. The list constructor wraps the given list in an unmodifiable
 * view, so later changes to that list still show through.
 */
package app.scan;

import java.util.ArrayList;
import java.util.Collections;

public final class ScoreResult {
    public final int score;
    public final Object reasons;

    public ScoreResult(String fileUriText, int sizeInBytes) {
        this.score = sizeInBytes;
        this.reasons = fileUriText;
    }

    public ScoreResult(int score, ArrayList reasons) {
        this.score = score;
        this.reasons = Collections.unmodifiableList(reasons);
    }
}
