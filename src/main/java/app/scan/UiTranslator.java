/*
 * Translates English UI text into Spanish from two parallel string arrays. The first Spanish call
 * builds a static catalog: plain entries go into an exact-match map, and entries with {n}
 * placeholders become regexes. A lookup tries the exact map first, then each pattern in catalog
 * order. Failing both, it splits off a bullet prefix, a "Preparing " prefix or newlines and
 * translates the parts. Text with no match is returned unchanged.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import com.fendeno.shield.direct.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UiTranslator {
   public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([0-9]+)\\}");
   public static ScanStore catalog;

   // Translates UI text when the app language is Spanish; the catalog is built lazily.
   public static String translate(Context context, String text) {
      if (context != null && text != null && "es".equals(ThreatDbUpdater.currentLanguage(context))) {
         ScanStore table;
         // The class lock makes concurrent first calls build the catalog once; if the arrays
         // differ in length, the exception leaves catalog null, so the next call tries again.
         synchronized (UiTranslator.class) {
            table = catalog;
            if (table == null) {
               Context localized = ThreatDbUpdater.withAppLanguage(context);
               String[] sources = localized.getResources().getStringArray(R.array.ui_catalog_source);
               String[] displays = localized.getResources().getStringArray(R.array.ui_catalog_display);
               if (sources.length != displays.length) {
                  throw new IllegalStateException("Incomplete language catalog");
               }

               table = new ScanStore();

               for (int index = 0; index < sources.length; index++) {
                  Matcher matcher = PLACEHOLDER_PATTERN.matcher(sources[index]);
                  if (matcher.find()) {
                     // Entries with {n} placeholders become regexes capturing each placeholder.
                     matcher.reset();
                     StringBuilder regex = new StringBuilder();
                     ArrayList placeholders = new ArrayList();
                     int end = 0;

                     while (matcher.find()) {
                        // Example: "Found {1} in {2}" becomes quoted "Found ", (.*?), quoted " in
                        // ", (.*?), and an empty quoted tail, with placeholders [1, 2].
                        regex.append(Pattern.quote(sources[index].substring(end, matcher.start())));
                        regex.append("(.*?)");
                        placeholders.add(matcher.group(1));
                        end = matcher.end();
                     }

                     regex.append(Pattern.quote(sources[index].substring(end)));
                     CatalogPattern entry = new CatalogPattern(Pattern.compile(regex.toString()), displays[index], placeholders);
                     ArrayList patterns = (ArrayList)table.reports;
                     patterns.add(entry);
                  } else {
                     ((HashMap)table.storage).put(sources[index], displays[index]);
                  }
               }

               catalog = table;
            }
         }

         String direct = (String)((HashMap)table.storage).get(text);
         if (direct != null) {
            return direct;
         }

         for (Object item : (ArrayList)table.reports) {
            CatalogPattern entry = (CatalogPattern)item;
            Matcher matcher = entry.pattern.matcher(text);
            // matches() needs the whole text, so the lazy groups still stretch to cover it; the
            // first matching pattern wins.
            if (matcher.matches()) {
               StringBuffer buffer = new StringBuffer();
               Matcher placeholderMatcher = PLACEHOLDER_PATTERN.matcher(entry.display);

               while (placeholderMatcher.find()) {
                  // Display placeholders map to groups by number, not by position: with
                  // placeholders [1, 2], {2} takes group 2. A number missing from the source stays
                  // as literal text.
                  int group = entry.placeholders.indexOf(placeholderMatcher.group(1)) + 1;
                  String replacement = placeholderMatcher.group();
                  if (group > 0) {
                     replacement = matcher.group(group);
                  }

                  // quoteReplacement keeps dollar signs and backslashes in captured text from
                  // being read as group references.
                  placeholderMatcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
               }

               placeholderMatcher.appendTail(buffer);
               return buffer.toString();
            }
         }

         if (text.startsWith("•  ")) {
            return "•  " + translate(context, text.substring(3));
         }

         if (text.startsWith("Preparing ")) {
            return translate(context, "Preparing ") + translate(context, text.substring(10));
         }

         if (text.contains("\n")) {
            // The -1 limit keeps trailing empty lines, so a final newline survives the join.
            String[] lines = text.split("\n", -1);

            for (int index = 0; index < lines.length; index++) {
               lines[index] = translate(context, lines[index]);
            }

            return TextUtils.join("\n", lines);
         }

         return text;
      } else {
         return text;
      }
   }
}
