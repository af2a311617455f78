package support;

/**
 * The app's configuration handed to TorteTor and BillingManager when the main screen starts.
 * Credentials are placeholders here: no key is shipped with this source, so whatever checks them
 * (billing, sign-in) finds none.
 */
public abstract class AppKeys {
    /** Billing credentials (placeholders). */
    public static String billingKey = "";
    public static String billingSecret = "";

    /** The client credentials the app identifies itself with (placeholders). */
    public static String clientId = "";
    public static String clientSecret = "";

    /** Ids of the locations the app stars for everyone; none are configured here. */
    public static String[] starredLocations = new String[0];

    /**
     * The codes of the languages the app has content for; LanguageAdapter lists only these. Codes
     * match LanguageAdapter's entries without regard to case.
     */
    public static String[] languages = new String[] {
            "en", "en_UK", "en_AU", "en_US", "fr", "de", "es", "ja", "it", "zh", "zh-tw", "zh-cn",
            "nl", "pt", "ru", "ko", "sv", "nb", "ar", "pl", "da", "tr", "he", "hi", "id", "vi",
            "ms", "cs", "tl", "fi", "hr", "el", "th", "ro", "hu", "fa"
    };
}
