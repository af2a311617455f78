/*
 * Maps each drawable name that the code reads to its resource id from R, kept in an abstract
 * holder that has only static fields. Comments group the fields by the screens that read them. The
 * fields are plain static ints rather than final constants, so any value assigned at runtime is
 * what every later reader sees. Several names hold the same id, and reassigning one of them leaves
 * its aliases unchanged.
 */
package app.resources.ids;

import com.tortetor.vox.R;

/** Drawable resources by the names the code reads, each set from R. */
public abstract class DrawableIds {
    public static int logo = R.drawable.logo;
    // GTMenu
    public static int menuBackground = R.drawable.menu_background;
    public static int menuCloseIcon = R.drawable.menu_close;
    public static int menuOpenIcon = R.drawable.menu_open;
    /**
     * There is one app-icon field per variant, and each of the four holds a different drawable.
     */
    public static int originalAppIcon = R.drawable.app_icon_original;
    public static int slsAppIcon = R.drawable.app_icon_sls;
    public static int voxAppIcon = R.drawable.app_icon_vox;
    public static int seerAppIcon = R.drawable.app_icon_seer;

    // BaseTipActivity's cards
    public static int debugBackground = R.drawable.debug_background;
    public static int defaultIcon = R.drawable.default_icon;

    // AboutActivity
    public static int originalIcon = R.drawable.about_original;
    /**
     * The About screen's icons are drawables separate from the app icons above, though both sets
     * follow the same four variants.
     */
    public static int slsIcon = R.drawable.about_sls;
    public static int voxIcon = R.drawable.about_vox;
    public static int seerIcon = R.drawable.about_seer;

    // LanguageAdapter
    public static int checkmark = R.drawable.checkmark;
    /**
     * A Language stores its flag as a plain int drawable id, which is the kind of value each flag
     * field below holds.
     */
    public static int lock = R.drawable.lock;
    public static int flagArabic = R.drawable.flag_arabic;
    public static int flagChinese = R.drawable.flag_chinese;
    public static int flagCroatian = R.drawable.flag_croatian;
    public static int flagCzech = R.drawable.flag_czech;
    public static int flagDanish = R.drawable.flag_danish;
    public static int flagDutch = R.drawable.flag_dutch;
    public static int flagEnglish = R.drawable.flag_english;
    /**
     * The Australian and US English flags are their own drawables rather than flagEnglish, so each
     * English variant can show a different flag.
     */
    public static int flagEnglishAu = R.drawable.flag_english_au;
    public static int flagEnglishUs = R.drawable.flag_english_us;
    public static int flagFinnish = R.drawable.flag_finnish;
    public static int flagFrench = R.drawable.flag_french;
    public static int flagGerman = R.drawable.flag_german;
    public static int flagGreek = R.drawable.flag_greek;
    public static int flagHebrew = R.drawable.flag_hebrew;
    public static int flagHindi = R.drawable.flag_hindi;
    public static int flagHungarian = R.drawable.flag_hungarian;
    public static int flagIndonesian = R.drawable.flag_indonesian;
    public static int flagItalian = R.drawable.flag_italian;
    public static int flagJapanese = R.drawable.flag_japanese;
    public static int flagKorean = R.drawable.flag_korean;
    public static int flagMalaysian = R.drawable.flag_malaysian;
    public static int flagNorwegian = R.drawable.flag_norwegian;
    public static int flagPersian = R.drawable.flag_persian;
    public static int flagPolish = R.drawable.flag_polish;
    public static int flagPortuguese = R.drawable.flag_portuguese;
    public static int flagRomanian = R.drawable.flag_romanian;
    public static int flagRussian = R.drawable.flag_russian;
    public static int flagSpanish = R.drawable.flag_spanish;
    public static int flagSwedish = R.drawable.flag_swedish;
    public static int flagTagalog = R.drawable.flag_tagalog;
    public static int flagThai = R.drawable.flag_thai;
    public static int flagTurkish = R.drawable.flag_turkish;
    public static int flagVietnamese = R.drawable.flag_vietnamese;
    public static int seerBundleBanner = R.drawable.seer_bundle_banner;

    // PlaybackActivity
    public static int play = R.drawable.play;
    /**
     * These two fields and playIcon and pauseIcon below share R.drawable.play and
     * R.drawable.pause, so both player screens show the same images.
     */
    public static int pause = R.drawable.pause;
    public static int drag_circle = R.drawable.drag_circle;

    // PostPlaybackActivity
    public static int playIcon = R.drawable.play;
    public static int pauseIcon = R.drawable.pause;
    /**
     * unlikedPlayerIcon, unlikedIcon and likeIcon all hold R.drawable.icon_like, so the unliked
     * state and the like action look the same everywhere.
     */
    public static int unlikedPlayerIcon = R.drawable.icon_like;
    // CommentView, PostView, PostMediaActivity, NotificationView
    public static int likedIcon = R.drawable.icon_liked;
    public static int unlikedIcon = R.drawable.icon_like;
    public static int likeIcon = R.drawable.icon_like;
    /**
     * placeholderAvatar and avatarPlaceholder are two names for one drawable, and reading either
     * gives the same id.
     */
    public static int placeholderAvatar = R.drawable.icon_avatar_placeholder;
    public static int avatarPlaceholder = R.drawable.icon_avatar_placeholder;
    public static int followIcon = R.drawable.icon_follow;
    public static int followingIcon = R.drawable.icon_following;
    public static int giftIcon = R.drawable.icon_gift;
    public static int warningIcon = R.drawable.icon_warning;
    // search, map
    public static int markerDefault = R.drawable.marker_default;
    /**
     * The three map markers are distinct drawables, one for each marker state.
     */
    public static int markerStarred = R.drawable.marker_starred;
    public static int markerSelected = R.drawable.marker_selected;
    public static int profileIcon = R.drawable.profile_icon;
    public static int locationIcon = R.drawable.location_icon;
    // the Feed tab
    public static int endOfFeed = R.drawable.end_of_feed;
}
