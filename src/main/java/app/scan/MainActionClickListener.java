/*
 * Runs one of two main-screen actions chosen by kind. Kind 0 copies the held value, an activation
 * ID, to the clipboard and confirms with a toast. Any other kind switches the app's UI language to
 * the held value and recreates the activity.
 */
package app.scan;

import android.app.LocaleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.view.View;
import android.widget.Toast;

import com.fendeno.shield.MainActivity;

public final class MainActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String value;

    public MainActionClickListener(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ClipboardManager clipboard = (ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if(clipboard!=null) clipboard.setPrimaryClip(ClipData.newPlainText(
                        UiTranslator.translate(activity, "Shield activation ID"), value));
                Toast.makeText(activity, UiTranslator.translate(activity, "Activation ID copied"),
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                // Choosing the language already in use returns early, so the activity is not
                // recreated for nothing.
                if (value.equals(ThreatDbUpdater.currentLanguage(activity))) return;
                if(!(("en".equals(value) || "es".equals(value)))) throw new IllegalArgumentException("Unsupported language");
                // From Android 13 the per-app locale is set through LocaleManager, and older
                // releases store the tag under ui_language. If LocaleManager is unavailable
                // nothing is stored, yet the activity still recreates.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                    LocaleManager manager=activity.getSystemService(LocaleManager.class);
                    if(manager!=null)manager.setApplicationLocales(LocaleList.forLanguageTags(value));
                }else activity.getSharedPreferences("shield_preferences",Context.MODE_PRIVATE)
                        .edit().putString("ui_language",value).apply();
                activity.recreate();
                break;
        }
    }
}
