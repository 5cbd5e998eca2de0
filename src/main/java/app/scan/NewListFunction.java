/*
 * Ignores its argument and returns a new empty ArrayList on every call.
 */
package app.scan;

import java.util.ArrayList;
import java.util.function.Function;

public final class NewListFunction implements Function {
    @Override
    public final Object apply(Object obj) {
        return new ArrayList();
    }
}
