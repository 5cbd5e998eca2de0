/*
 * Builds Android views in code with one shared dark palette: labels, primary and secondary
 * buttons, cards, list rows and spacers. Every builder converts its sizes from dp to pixels
 * through dp. Buttons and cards draw their shape with a GradientDrawable, and buttons wrap it in a
 * RippleDrawable for touch feedback. Several builders choose a text or stroke colour by comparing
 * the colour passed in against the palette constants. Most builders return a view for the caller
 * to place, while addListRow and addDivider add straight into the layout they are given.
 */
package app.scan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendeno.shield.MainActivity;

public abstract class ShieldUi {
    public static final int colorBackground = Color.rgb(5, 23, 16);
    public static final int colorSurface = Color.rgb(10, 33, 27);
    public static final int colorBorder = Color.rgb(24, 62, 49);
    public static final int colorAccent = Color.rgb(40, 234, 176);
    /**
     * colorBackgroundAlt has the same value as colorBackground, so any check against
     * colorBackground also matches it.
     */
    public static final int colorBackgroundAlt = Color.rgb(5, 23, 16);
    public static final int colorSurfaceAlt = Color.rgb(11, 35, 29);
    public static final int colorTextLight = Color.rgb(239, 250, 245);
    public static final int colorTextMuted = Color.rgb(173, 197, 186);
    public static final int colorDanger = Color.rgb(255, 129, 148);
    public static final int colorWarning = Color.rgb(246, 192, 107);
    public static final int colorCardFill = Color.rgb(13, 51, 39);
    public static final int colorDangerSurface = Color.rgb(54, 25, 35);
    public static final int colorWarningSurface = Color.rgb(52, 41, 23);
    public static final int colorTextSoft = Color.rgb(191, 219, 204);
    public static final int colorAccentBright = Color.rgb(112, 244, 188);
    public static final int colorStroke = Color.rgb(37, 76, 61);

    /**
     * Multiplies by the screen density and rounds to the nearest pixel. For example, at density
     * 2.75, 58 dp gives 159.5, which becomes 160 px.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Creates a TextView showing the translated text. */
    public static TextView createTextFromResource(Context context, String text,
                                           float size, int color, boolean bold) {
        // Unlike createText, which shows the string as given, this passes the text through
        // UiTranslator.translate first.
        return createText(context, UiTranslator.translate(context, text), size, color, bold);
    }

    public static TextView createText(Context context, String text, float size, int color, boolean bold) {
        TextView label = new TextView(context);
        label.setText(text);
        // The size is in sp, so it also follows the user's font scale.
        label.setTextSize(size);
        label.setTextColor(color);
        // Adds no extra spacing and sets a line height multiplier of 1.12.
        label.setLineSpacing(0f, 1.12f);
        label.setFontFeatureSettings("kern");
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return label;
    }

    public static Button createPrimaryButton(Context context, String text, int backgroundColor, int textColor) {
        Button button = new Button(context);
        button.setText(UiTranslator.translate(context, text));
        button.setTextSize(15);
        // Warning and danger fills always get dark colorBackground text. With
        // createPrimaryButton(ctx, t, colorWarning, colorTextLight), the text is colorBackground,
        // not light.
        int activeText = backgroundColor == colorWarning || backgroundColor == colorDanger
                ? colorBackground : textColor;
        // The first state set matches a disabled button, because a negative attribute means the
        // state is absent. The empty set catches every other state, so the order of the two
        // entries matters.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{colorTextMuted, activeText}));
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        // TextView and View each keep their own minimum, so both are set to hold a 58 dp floor,
        // and both widths are zeroed to drop the default minimum width.
        button.setMinHeight(dp(context, 58));
        button.setMinimumHeight(dp(context, 58));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(context, 18), dp(context, 10), dp(context, 18), dp(context, 10));
        // Clears any theme tint so the drawable's own colours show unchanged.
        button.setBackgroundTintList(null);
        float radius = dp(context, 17);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(backgroundColor);
        fill.setCornerRadius(radius);
        // For the accent colour, setColors replaces the solid fill from setColor with a three-stop
        // diagonal gradient and a brighter outline.
        if (backgroundColor == colorAccent) {
            fill.setColors(new int[]{Color.rgb(98, 250, 200), colorAccent, Color.rgb(14, 203, 143)});
            fill.setOrientation(GradientDrawable.Orientation.TL_BR);
            fill.setStroke(dp(context, 1), Color.rgb(114, 255, 211));
        } else {
            fill.setStroke(dp(context, 1), colorStroke);
        }
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x335FFFF0), fill, null));
        // Removing the state list animator turns off the default press elevation animation, so the
        // elevation set next stays fixed.
        button.setStateListAnimator(null);
        button.setElevation(dp(context, backgroundColor == colorAccent ? 3.0f : 0));
        return button;
    }

    /**
     * Places a GaugeIconDrawable at the start side, which is the right side in right-to-left
     * layouts, 8 dp from the text.
     */
    public static void setButtonIcon(MainActivity activity, Button button, int kind, int color) {
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new GaugeIconDrawable(activity, kind, color, 20), null, null, null);
        button.setCompoundDrawablePadding(dp(activity, 8));
    }

    public static Button createSecondaryButton(Context context, String text, int strokeColor) {
        Button button = new Button(context);
        button.setText(UiTranslator.translate(context, text));
        button.setTextSize(15);
        // Neutral stroke colours give light text. Any other colour is reused as the text colour.
        int activeText = strokeColor == colorSurface || strokeColor == colorBackground
                || strokeColor == colorBorder ? colorTextLight : strokeColor;
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{colorTextMuted, activeText}));
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 54));
        button.setMinimumHeight(dp(context, 54));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(context, 18), dp(context, 10), dp(context, 18), dp(context, 10));
        button.setBackgroundTintList(null);
        float radius = dp(context, 17);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(colorSurface);
        fill.setCornerRadius(radius);
        // The outline takes the passed colour only for danger or warning. colorAccent, for
        // example, gives accent text but a neutral colorStroke border.
        fill.setStroke(dp(context, 1), strokeColor == colorDanger || strokeColor == colorWarning
                ? strokeColor : colorStroke);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x2245F3B9), fill, null));
        button.setStateListAnimator(null);
        return button;
    }

    public static LinearLayout createCard(Context context, int fillColor) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 18), dp(context, 17), dp(context, 18), dp(context, 17));
        // -1 selects the default card colour.
        int finalFill = fillColor == -1 ? colorSurfaceAlt : fillColor;
        // In ARGB, -1 is opaque white, so white cannot be requested as a fill and becomes
        // colorSurfaceAlt instead.
        float radius = dp(context, 20);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(finalFill);
        fill.setCornerRadius(radius);
        // Danger and warning surfaces get a matching outline, and every other fill gets
        // colorStroke.
        int stroke = finalFill == colorDangerSurface ? 0xFF79424E
                : finalFill == colorWarningSurface ? 0xFF80643B : colorStroke;
        fill.setStroke(dp(context, 1), stroke);
        card.setBackground(fill);
        card.setElevation(dp(context, 1.0f));
        return card;
    }

    public static LinearLayout.LayoutParams cardLayoutParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 14 dp bottom margin spaces out cards stacked in a vertical LinearLayout.
        params.setMargins(0, 0, 0, dp(context, 14));
        return params;
    }

    /**
     * The row uses LinearLayout's default horizontal orientation: a 28 dp icon box, then a label
     * that takes up the rest of the width.
     */
    public static void addListRow(MainActivity activity, LinearLayout card, int icon, String text, int color) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(activity);
        // Light text gets an accent-coloured icon, and any other colour is shared by the icon and
        // the text.
        image.setImageDrawable(new GaugeIconDrawable(activity, icon,
                color == colorTextLight ? colorAccent : color, 27));
        // Screen readers skip the icon, so only the label text is announced.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                dp(activity, 28), dp(activity, 28));
        imageParams.setMarginEnd(dp(activity, 11));
        row.addView(image, imageParams);
        // Width 0 with weight 1 lets the label fill the space left after the icon and wrap onto
        // more lines. A height of -2 is WRAP_CONTENT.
        row.addView(createTextFromResource(activity, text, 17, color, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // -1 is MATCH_PARENT, so the row spans the card's width.
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    public static void addDivider(LinearLayout layout, Context context, int heightDp) {
        // The view has no background, so it adds empty vertical space of heightDp. Its width is 1
        // pixel, not 1 dp.
        View divider = new View(context);
        layout.addView(divider, new LinearLayout.LayoutParams(1, dp(context, heightDp)));
    }
}
