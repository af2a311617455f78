package app.language;

import java.util.Locale;

/**
 * One language the app can be switched to: its code ("en", "en_UK", "zh-tw", ...), its display
 * name, its flag drawable and its locale. LanguageAdapter.initLanguages marks it supported (the app
 * has content in it) and free (usable without a subscription).
 */
public class Language {
    private final String code;
    private final String name;
    private final int flag;
    public final Locale locale;
    private boolean supported = false;
    private boolean free = false;

    public Language(String code, String name, int flag, Locale locale) {
        this.code = code;
        this.name = name;
        this.flag = flag;
        this.locale = locale;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The flag drawable shown in the language list. */
    public int getFlag() {
        return flag;
    }

    /** The icon that stands for this language in the menu: its flag. */
    public int getIconRes() {
        return flag;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }
}
