package startup;

import android.content.Context;

import app.language.LanguageAdapter;

/**
 * Runs first when the main screen is created, before it builds its menu: works out the supported,
 * free, default and current languages (LanguageAdapter.initLanguages) from TorteTor.getLanguages()
 * and the saved choice, so the menu and the radio stations start in the chosen language.
 */
public abstract class AppInitializer {
    public static void init(Context context) {
        LanguageAdapter.initLanguages();
    }
}
