/*
 * Pads a view by the system-bar and display-cutout insets plus fixed extra amounts, keeping
 * content clear of bars and cutouts.
 */
package app.scan;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public InsetsPaddingListener(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Per side, padding is inset plus extra: a 24 px top bar with top 8 gives top padding 32.
        // The insets are returned unconsumed, so child views still receive them.
        Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(systemInsets.left + left, systemInsets.top + top, systemInsets.right + right, systemInsets.bottom + bottom);
        return insets;
    }
}
