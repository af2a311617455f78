/*
 * Builds the language picker list and holds the app-wide language state in shared companion
 * fields. initLanguages must run first: it marks which bundled languages match the codes from
 * getLanguages(), marks some of them free based on the device locales, and resolves
 * defaultLanguage and currentLanguage from the saved "languageCode". The adapter then filters and
 * sorts those entries once, when it is constructed. Each row shows a flag and a checkmark or lock.
 * A tap either opens the purchase popup or saves the chosen code and updates currentLanguage.
 */
package app.language

import androidx.core.content.ContextCompat
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.LocaleList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.resources.ids.DrawableIds
import app.resources.ids.LayoutIds
import app.resources.ids.ViewIds
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.settings.LanguageActivity
import java.util.Locale

/**
 * List adapter for the language picker. The row order is fixed at construction, so a later change
 * to isSupported, isFree or currentLanguage only updates the row icons, not the order.
 */
class LanguageAdapter(private val context: Context) : BaseAdapter() {

    /**
     * Built from the same context that getView uses for drawables and that the click handler uses
     * to start activities.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Snapshot of the supported languages in display order, taken once in init. Positions passed
     * to getView index into this array, not into languages.
     */
    private val visibleLanguages: Array<Language>

    /**
     * Only entries that initLanguages marked supported get in, so constructing the adapter before
     * that call lists whatever the flags held then.
     */
    init {
        val listedLanguages = languages.filter { it.isSupported }.toMutableList()
        // Comparator order is: the current language first, then free before locked, then by
        // localized name. Example with current "de", free "en" and "fr", and locked "ja": German,
        // English, French, Japanese. When neither entry is current and both have the same free
        // state, names are compared with String.compareTo, which is case-sensitive.
        listedLanguages.sortWith { a, b ->
            when {
                currentLanguage.code == a.code -> -1 // a comes first
                currentLanguage.code == b.code -> 1  // b comes first
                a.isFree && !b.isFree -> -1           // a is free, b is not
                b.isFree && !a.isFree -> 1            // b is free, a is not
                else -> a.name.compareTo(b.name)      // alphabetical
            }
        }

        // Convert to Array<Language>
        visibleLanguages = listedLanguages.toTypedArray()
    }

    /**
     * One row per visible language.
     */
    override fun getCount(): Int = visibleLanguages.size

    override fun getItem(position: Int): Any = 0

    override fun getItemId(position: Int): Long = 0

    /**
     * All rows share one layout, so a single view type is reported.
     */
    override fun getViewTypeCount(): Int = 1

    /**
     * Builds a new row on every call and does not reuse convertView. Each row's listener captures
     * its position, so the listener reads visibleLanguages at that position when tapped.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Inflated with a null parent, so layout params from the row's root are not applied
        // against the list.
        val itemView = inflater.inflate(LayoutIds.languageListItem, null)

        val nameView = itemView.findViewById<TextView>(ViewIds.languageName)
        val flagView = itemView.findViewById<ImageView>(ViewIds.languageFlag)
        val statusView = itemView.findViewById<ImageView>(ViewIds.languageStatus)
        val defaultNameView = itemView.findViewById<TextView>(ViewIds.defaultLanguageName)

        nameView.text = visibleLanguages[position].name
        // Hidden by default and shown only for the "00" entry below.
        defaultNameView.visibility = View.GONE

        flagView.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                visibleLanguages[position].flag
            )
        )

        // The "00" entry shows the resolved default language's flag and name instead of its own.
        // This matches initLanguages, which maps a saved "00" to defaultLanguage.
        if (visibleLanguages[position].code == "00") {
            flagView.setImageDrawable(ContextCompat.getDrawable(context, defaultLanguage.flag))
            defaultNameView.text = defaultLanguage.name
            defaultNameView.visibility = View.VISIBLE
        }

        // The icon is picked in priority order: a checkmark for the current language, even if it
        // is locked. Otherwise, without a subscription, locked languages get a lock and free ones
        // get no icon. With a subscription, no icon is shown.
        if (currentLanguage.code == visibleLanguages[position].code) {
            statusView.visibility = View.VISIBLE
            statusView.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.checkmark))
        } else if (!com.tortetor.utils.TorteTor.isSubscribed()) {
            if (visibleLanguages[position].isFree) {
                statusView.visibility = View.GONE
            } else {
                statusView.visibility = View.VISIBLE
                statusView.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.lock))
            }
        } else {
            // Subscribers see no lock on any language.
            statusView.visibility = View.GONE
        }

        // A tap either leads to purchase or applies the selection.
        itemView.setOnClickListener {
            // A non-subscriber tapping a locked language only gets the purchase popup. The return
            // skips saving, so currentLanguage stays unchanged.
            if (!com.tortetor.utils.TorteTor.isSubscribed()) {
                if (!visibleLanguages[position].isFree) {
                    val intent = Intent(
                        context,
                        PurchasePopupActivity::class.java
                    )
                    // The title and description are looked up as localized strings by key and
                    // passed as extras for the popup to display.
                    intent.putExtra(
                        "title",
                        com.tortetor.utils.TorteTor.getLocalizedString(
                            context,
                            "DictionaryLanguageErrorTitle"
                        )
                    )
                    intent.putExtra(
                        "description",
                        com.tortetor.utils.TorteTor.getLocalizedString(
                            context,
                            "DictionaryLanguageErrorDescription"
                        )
                    )
                    // Asks the popup to use its dark appearance.
                    intent.putExtra("isDark", true)
                    context.startActivity(intent)

                    return@setOnClickListener
                }
            }

            // Persists the code so the next initLanguages call picks it up as currentLanguage.
            // Saving "00" makes later launches follow the device default instead of a fixed
            // language.
            com.tortetor.utils.TorteTor.saveString("languageCode", visibleLanguages[position].code)
            // Updates the shared field that getLanguage returns and that the row icons compare
            // against.
            currentLanguage = visibleLanguages[position]

            // Rebinds the rows so the checkmark moves to the new selection. The order is not
            // re-sorted.
            this.notifyDataSetChanged()

            // Closes the picker when it is hosted by a LanguageActivity. When the context is
            // anything else, the cast throws, the exception is swallowed, and the screen stays
            // open.
            try {
                (context as LanguageActivity).finish()
            } catch (_: Exception) {
            }
        }

        return itemView
    }

    /**
     * Process-wide language state shared by the adapter and by callers of getLanguage and
     * initLanguages.
     */
    companion object {
        /**
         * Bundled catalogue in a fixed order that sets the fallback default and the match order in
         * initLanguages. The names are localized once, through the application context, when the
         * companion is first accessed, so the application instance must exist by then. Several
         * entries share a flag or a Locale: "en" and "en_US" share Locale("en", "US"), and the
         * three Chinese entries share Locale("zh").
         */
        @JvmField
        val languages = arrayOf(
            Language(
                "en",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "English"),
                DrawableIds.flagEnglish,
                Locale("en", "US")
            ),
            Language(
                "en_UK",
                com.tortetor.utils.TorteTor.getLocalizedString(
                    com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext,
                    "English (UK)"
                ),
                DrawableIds.flagEnglish,
                Locale("en", "GB")
            ),
            Language(
                "en_AU",
                com.tortetor.utils.TorteTor.getLocalizedString(
                    com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext,
                    "English (AU/NZD)"
                ),
                DrawableIds.flagEnglishAu,
                Locale("en", "AU")
            ),
            Language(
                "en_US",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "English (US)"),
                DrawableIds.flagEnglishUs,
                Locale("en", "US")
            ),
            Language(
                "fr",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "French"),
                DrawableIds.flagFrench,
                Locale("fr")
            ),
            Language(
                "de",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "German"),
                DrawableIds.flagGerman,
                Locale("de")
            ),
            Language(
                "es",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Spanish"),
                DrawableIds.flagSpanish,
                Locale("es", "MX")
            ),
            Language(
                "ja",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Japanese"),
                DrawableIds.flagJapanese,
                Locale("ja")
            ),
            Language(
                "it",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Italian"),
                DrawableIds.flagItalian,
                Locale("it")
            ),
            Language(
                "zh",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Chinese"),
                DrawableIds.flagChinese,
                Locale("zh")
            ),
            Language(
                "zh-tw",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "ChineseTraditional"),
                DrawableIds.flagChinese,
                Locale("zh")
            ),
            Language(
                "zh-cn",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "ChineseSimplified"),
                DrawableIds.flagChinese,
                Locale("zh")
            ),
            Language(
                "nl",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Dutch"),
                DrawableIds.flagDutch,
                Locale("nl", "NL")
            ),
            Language(
                "pt",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Portuguese"),
                DrawableIds.flagPortuguese,
                Locale("pt", "PT")
            ),
            Language(
                "ru",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Russian"),
                DrawableIds.flagRussian,
                Locale("ru", "RU")
            ),
            Language(
                "ko",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Korean"),
                DrawableIds.flagKorean,
                Locale("ko")
            ),
            Language(
                "sv",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Swedish"),
                DrawableIds.flagSwedish,
                Locale("sv", "SE")
            ),
            Language(
                "nb",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Norweigian"),
                DrawableIds.flagNorwegian,
                Locale("nb", "NO")
            ),
            Language(
                "ar",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Arabic"),
                DrawableIds.flagArabic,
                Locale("ar", "EG")
            ),
            Language(
                "pl",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Polish"),
                DrawableIds.flagPolish,
                Locale("pl", "PL")
            ),
            Language(
                "da",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Danish"),
                DrawableIds.flagDanish,
                Locale("da", "DK")
            ),
            Language(
                "tr",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Turkish"),
                DrawableIds.flagTurkish,
                Locale("tr", "TR")
            ),
            Language(
                "he",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Hebrew"),
                DrawableIds.flagHebrew,
                Locale("he", "IL")
            ),
            Language(
                "hi",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Hindi"),
                DrawableIds.flagHindi,
                Locale("hi", "IN")
            ),
            Language(
                "id",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Indonesian"),
                DrawableIds.flagIndonesian,
                Locale("id", "ID")
            ),
            Language(
                "vi",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Vietnamese"),
                DrawableIds.flagVietnamese,
                Locale("vi", "VN")
            ),
            Language(
                "ms",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Malaysian"),
                DrawableIds.flagMalaysian,
                Locale("ms", "MY")
            ),
            Language(
                "cs",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Czech"),
                DrawableIds.flagCzech,
                Locale("cs", "CZ")
            ),
            Language(
                "tl",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Tagalog"),
                DrawableIds.flagTagalog,
                Locale("tl", "PH")
            ),
            Language(
                "fi",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Finnish"),
                DrawableIds.flagFinnish,
                Locale("fi", "FI")
            ),
            Language(
                "hr",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Croatian"),
                DrawableIds.flagCroatian,
                Locale("hr", "HR")
            ),
            Language(
                "el",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Greek"),
                DrawableIds.flagGreek,
                Locale("el", "GR")
            ),
            Language(
                "th",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Thai"),
                DrawableIds.flagThai,
                Locale("th", "TH")
            ),
            Language(
                "ro",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Romanian"),
                DrawableIds.flagRomanian,
                Locale("ro", "RO")
            ),
            Language(
                "hu",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Hungarian"),
                DrawableIds.flagHungarian,
                Locale("hu", "HU")
            ),
            Language(
                "fa",
                com.tortetor.utils.TorteTor.getLocalizedString(com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, "Persian"),
                DrawableIds.flagPersian,
                Locale("fa", "IR")
            ),
        )
        /**
         * Starts as the first catalogue entry and is replaced by initLanguages with the first free
         * match among the device locales, or with the first supported entry.
         */
        @JvmField
        var defaultLanguage: Language = languages[0]
        /**
         * Assigned the object that defaultLanguage held at class initialisation. Reassigning
         * defaultLanguage later does not change it, so initLanguages sets it explicitly.
         */
        @JvmField
        var currentLanguage: Language = defaultLanguage
        /**
         * Read from the system configuration once, when the companion is initialised, so this is
         * the device's locale list in preference order, not a per-app override.
         */
        private var deviceLocales: LocaleList = Resources.getSystem().getConfiguration().locales

        /**
         * Returns the localized string stored under the "LanguageCode" key for the given context.
         * It is separate from currentLanguage.
         */
        fun getLocalizedLanguageCode(context: Context): String {
            return com.tortetor.utils.TorteTor.getLocalizedString(context, "LanguageCode")
        }

        /**
         * The code of the language the app runs in: the one picked in the language list, else the
         * device's default that initLanguages found ("en" before it ran). Sent with new accounts and
         * posts.
         */
        @JvmStatic
        fun getLanguage(context: Context): String {
            return currentLanguage.code
        }

        /**
         * Run before building a LanguageAdapter. It sets isSupported and isFree on the shared
         * entries and then resolves both defaultLanguage and currentLanguage. Calling it again
         * only sets flags to true and never clears them.
         */
        @JvmStatic
        fun initLanguages() {
            try {
                // Codes are compared case-insensitively against the catalogue, and each entry
                // stops at its first match.
                val supportedLanguageCodes = com.tortetor.utils.TorteTor.getLanguages()

                for (i in languages.indices) {
                    for (j in supportedLanguageCodes.indices) {
                        if (languages[i].code.lowercase(Locale.ROOT) == supportedLanguageCodes[j]
                                .lowercase(Locale.ROOT)
                        ) {
                            languages[i].isSupported = true
                            break
                        }
                    }
                }

                // languageSet records whether a device locale has already set defaultLanguage.
                // lastValidId is the last device language id that unlocked entries. languagesAdded
                // counts the distinct language ids unlocked so far.
                var languageSet = false
                var lastValidId = ""
                var languagesAdded = 0
                // Walks the device locales in preference order, so earlier locales win the default
                // and the free slots.
                for (i in 0..<deviceLocales.size()) {
                    val languageId = deviceLocales.get(i).language.lowercase(Locale.ROOT)
                    val countryCode = deviceLocales.get(i).country.lowercase(Locale.ROOT)
                    deviceLocales.get(i).language.lowercase(Locale.ROOT)

                    Log.v("Languages", "Language detected on device: " + languageId)

                    for (j in languages.indices) {
                        if (languages[j].isSupported) {
                            languages[j].code.lowercase(Locale.ROOT)
                            // A substring match, so device language "en" matches "en", "en_UK",
                            // "en_AU" and "en_US", and "zh" matches all three Chinese entries.
                            if (languages[j].code.contains(languageId) || languageId == languages[j].code) {
                                // Without a subscription, at most two distinct device languages
                                // unlock entries. The lastValidId check lets every regional
                                // variant of an already-counted language through. Example with
                                // device locales en, fr, de: all English entries and French become
                                // free, while German hits the break and stays as it was.
                                if ((com.tortetor.utils.TorteTor.isSubscribed() || languagesAdded < 2 || languageId == lastValidId)
                                ) {
                                    // Marked free. The adapter sorts free entries higher and shows
                                    // them without a lock.
                                    languages[j].isFree = true

                                    // Make sure we add only different languages and not counties
                                    if (languageId != lastValidId) languagesAdded++

                                    // The first language we find on their device is likely their primary language
                                    if (!languageSet) {
                                        // The first matching entry in catalogue order for the
                                        // first device locale that qualifies becomes the default.
                                        // For a device with "en" first, this is the "en" entry,
                                        // not a regional one.
                                        defaultLanguage = languages[j]
                                        languageSet = true
                                    }

                                    // Remembered so the following regional variants of the same
                                    // language skip the counter.
                                    lastValidId = languageId
                                } else {
                                    // Leaves only the inner catalogue loop, so later device
                                    // locales are still checked.
                                    break
                                }
                            }
                        }
                    }
                }

                // No device locale matched a supported entry, so the first supported entry in
                // catalogue order is used. If none are supported, defaultLanguage keeps its
                // previous value.
                if (!languageSet) {
                    // Just pick first in our list as default
                    for (i in languages.indices) {
                        if (languages[i].isSupported) {
                            defaultLanguage = languages[i]
                            break
                        }
                    }
                }

                // At this point defaultLanguage is settled. The saved choice read next falls back
                // to its code when nothing is stored.
                Log.v("Languages", "Default language is: " + defaultLanguage.code)

                // Get user selected language code
                val languageCode = com.tortetor.utils.TorteTor.getString("languageCode", defaultLanguage.code)
                Log.v("Languages", "Current language code is: " + languageCode)

                // A stored "00" follows the device default. Any other code is searched by exact,
                // case-sensitive equality. The last equal entry wins, and a code with no match
                // leaves currentLanguage at its earlier value.
                if (languageCode == "00") {
                    currentLanguage = defaultLanguage
                } else {
                    for (i in languages.indices) {
                        if (languages[i].code == languageCode) {
                            currentLanguage = languages[i]
                        }
                    }
                }

                Log.v("Languages", "Current language is: " + currentLanguage.code)
            } catch (e: Exception) {
                // Any failure is reported rather than rethrown, so flags and fields set before the
                // failure stay in place.
                com.tortetor.utils.TorteTor.sendErrorReport(
                    com.tortetor.utils.TorteTor.getApplicationInstance().applicationContext, e, "Exception while initialising languages!"
                )
            }
        }
    }
}
