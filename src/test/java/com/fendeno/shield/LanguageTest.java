/*
 * Tests the in-app language switch and the Spanish string catalogue under Robolectric. Tapping a
 * language button recreates MainActivity, so lifecycle callbacks registered on the application
 * record the newest instance, and switchTo waits for its dashboard. resetLanguage unregisters the
 * callbacks, clears the app locales and drops UiTranslator's static catalogue, so later tests
 * start in English. The catalogue test checks that each source string and its Spanish display
 * string share the same placeholders.
 */
package com.fendeno.shield;

import android.app.Activity;
import android.app.Application;
import android.app.LocaleManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;

import com.fendeno.shield.direct.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.UiTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The activity Android creates last: recreate() replaces the tapped one with a new instance. */
    private MainActivity latest;
    /**
     * Only onActivityCreated does anything; the other callbacks are required by the interface.
     */
    private final Application.ActivityLifecycleCallbacks created = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle state) { latest = (MainActivity) activity; }
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    /**
     * UiTranslator.catalog is static, so it is cleared here or the next test would reuse Spanish
     * text.
     */
    @After public void resetLanguage() {
        app.unregisterActivityLifecycleCallbacks(created);
        app.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.getEmptyLocaleList());
        UiTranslator.catalog = null;
    }

    /** Taps a language button and waits until the recreated activity shows its dashboard. */
    private MainActivity switchTo(MainActivity activity, String button) throws InterruptedException {
        ShieldTestSupport.click(activity, button);
        // latest is read straight after the click, so the new instance must already exist by then;
        // the assertion checks that the tapped activity was destroyed and replaced.
        MainActivity recreated = latest;
        assertTrue(activity.isDestroyed() && recreated != activity);
        // The new instance builds its dashboard asynchronously; screenState 2 marks it as shown.
        ShieldTestSupport.await(() -> recreated.screenState == 2);
        return recreated;
    }

    @Test public void espanolButtonSwitchesTheAppToSpanishAndEnglishSwitchesBack() throws Exception {
        ShieldTestSupport.sharedStorage();
        // Registered before launch, so the callbacks also see the first activity and every
        // recreated one.
        app.registerActivityLifecycleCallbacks(created);
        MainActivity spanish = switchTo(ShieldTestSupport.launch(), "Español");
        List<String> dashboard = ShieldTestSupport.texts(spanish.getWindow().getDecorView());
        assertTrue(dashboard.toString(), dashboard.containsAll(List.of("Analiza tu teléfono", "Análisis inteligente",
                "27 de septiembre de 2026 (integrada y verificada)", "Revisión de origen: e54777a1",
                "Limpiar datos temporales del análisis", "Historial")));
        // Checking that the English label is gone proves the dashboard was translated, not merely
        // extended with Spanish text.
        assertFalse(dashboard.contains("Smart Scan"));

        ShieldTestSupport.click(spanish, "Historial");
        // The history button moves to screen state 5 within the same activity; no recreation is
        // needed.
        assertEquals(5, spanish.screenState);
        assertTrue(ShieldTestSupport.texts(spanish.getWindow().getDecorView())
                .containsAll(List.of("Historial de análisis", "Todavía no hay análisis", "Atrás", "Borrar datos locales de análisis")));

        ShieldTestSupport.click(spanish, "Atrás");
        // Going back first returns to the dashboard, where the language buttons are shown.
        MainActivity english = switchTo(spanish, "English");
        assertTrue(ShieldTestSupport.texts(english.getWindow().getDecorView())
                .containsAll(List.of("Scan your phone", "Smart Scan", "Clean temporary scan data")));
    }

    /**
     * Copies the current configuration with the locale set to "es", so the arrays resolve to their
     * Spanish versions. The two arrays are paired by index and must be the same length.
     */
    @Test public void everyCatalogEntryHasASpanishEntryWithTheSamePlaceholders() {
        Configuration spanish = new Configuration(app.getResources().getConfiguration());
        spanish.setLocale(new Locale("es"));
        Resources resources = app.createConfigurationContext(spanish).getResources();
        String[] sources = resources.getStringArray(R.array.ui_catalog_source);
        String[] displays = resources.getStringArray(R.array.ui_catalog_display);
        assertEquals(sources.length, displays.length);
        // The source string is the failure message, so a broken entry names itself.
        for (int i = 0; i < sources.length; i++) assertEquals(sources[i], placeholders(sources[i]), placeholders(displays[i]));
    }

    /**
     * Sorting makes the order of placeholders free to differ between languages, while the count
     * and the values must still match.
     */
    private static List<String> placeholders(String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = UiTranslator.PLACEHOLDER_PATTERN.matcher(text);
        while (matcher.find()) found.add(matcher.group());
        Collections.sort(found);
        return found;
    }
}
