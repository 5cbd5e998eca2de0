/*
 * Holds one placeholder translation entry: the compiled source regex, the display template, and
 * the placeholder numbers listed in capture-group order.
 */
package app.scan;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class CatalogPattern {
   public final String display;
   public final Pattern pattern;
   public final ArrayList placeholders;

   public CatalogPattern(Pattern pattern, String display, ArrayList placeholders) {
      this.pattern = pattern;
      this.display = display;
      this.placeholders = placeholders;
   }
}
