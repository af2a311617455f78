/*
 * Holds int layout resource identifiers in public static fields, so other code can refer to a
 * layout through this class. The first block is fixed integer literals. The later blocks copy
 * values from R.layout of the imported app R class when the class is initialized. No field is
 * final, so each one is a mutable global: an assignment from anywhere changes what every later
 * reader sees. For the same reason none is a compile-time constant, and none can be used as a
 * switch case label.
 */
package app.resources.ids;

import com.tortetor.vox.R;

/**
 * Abstract and with no declared constructor, the class cannot be created with new and exists only
 * to carry its static fields.
 */
public abstract class LayoutIds {
    // layout ids:
    public static int layout7f0d001c = 2131558428;

    /**
     * Written in hexadecimal, 2131558429 is 7f0d001d and the 2131558428 above is 7f0d001c, the
     * same digits as the field names. The base 7f0d0000 is 2131558400, so 2131558400 plus 0x1d
     * (29) gives 2131558429; converting a number seen at run time to hex finds its field.
     */
    public static int layout7f0d001d = 2131558429;

    public static int layout7f0d001e = 2131558430;

    /**
     * The literals rise but skip values that have no field: 2131558430 is followed by 2131558432,
     * so 7f0d001f has no entry. Any missing layout must be added here with its literal typed by
     * hand, because nothing in this block reads R.
     */
    public static int layout7f0d0020 = 2131558432;

    public static int layout7f0d0022 = 2131558434;

    public static int layout7f0d0024 = 2131558436;

    public static int layout7f0d0025 = 2131558437;

    public static int layout7f0d0026 = 2131558438;

    public static int layout7f0d0027 = 2131558439;

    public static int layout7f0d0028 = 2131558440;

    public static int layout7f0d0029 = 2131558441;

    public static int layout7f0d002b = 2131558443;

    public static int layout7f0d002d = 2131558445;

    public static int layout7f0d002e = 2131558446;

    public static int layout7f0d002f = 2131558447;

    public static int layout7f0d0030 = 2131558448;

    public static int layout7f0d0031 = 2131558449;

    public static int layout7f0d0032 = 2131558450;

    public static int layout7f0d0033 = 2131558451;

    public static int layout7f0d0034 = 2131558452;

    public static int layout7f0d0035 = 2131558453;

    public static int layout7f0d0036 = 2131558454;

    public static int layout7f0d0037 = 2131558455;

    public static int layout7f0d0038 = 2131558456;

    public static int layout7f0d0039 = 2131558457;

    /**
     * Two wider steps occur around here: 2131558457 (0x39) to 2131558460 (0x3c), then 2131558460
     * to 2131558467 (0x43), a step of 7.
     */
    public static int layout7f0d003c = 2131558460;

    public static int layout7f0d0043 = 2131558467;

    public static int layout7f0d0044 = 2131558468;

    public static int layout7f0d0045 = 2131558469;

    public static int layout7f0d0046 = 2131558470;

    public static int layout7f0d0047 = 2131558471;

    public static int layout7f0d0048 = 2131558472;

    public static int layout7f0d0049 = 2131558473;

    public static int layout7f0d004a = 2131558474;

    public static int layout7f0d004b = 2131558475;

    public static int layout7f0d004c = 2131558476;

    public static int layout7f0d004d = 2131558477;

    public static int layout7f0d004e = 2131558478;

    public static int layout7f0d004f = 2131558479;

    public static int layout7f0d0050 = 2131558480;

    public static int layout7f0d0051 = 2131558481;

    public static int layout7f0d0052 = 2131558482;

    public static int layout7f0d0053 = 2131558483;

    public static int layout7f0d0054 = 2131558484;

    public static int layout7f0d0055 = 2131558485;

    public static int layout7f0d0056 = 2131558486;

    public static int layout7f0d0057 = 2131558487;

    public static int layout7f0d0058 = 2131558488;

    public static int layout7f0d0059 = 2131558489;

    public static int layout7f0d005a = 2131558490;

    public static int layout7f0d005b = 2131558491;

    public static int layout7f0d005e = 2131558494;

    public static int layout7f0d005f = 2131558495;

    public static int layout7f0d0060 = 2131558496;

    /**
     * From 2131558496 (0x60) the list jumps 17 to 2131558513 (0x71).
     */
    public static int layout7f0d0071 = 2131558513;

    public static int layout7f0d0072 = 2131558514;

    public static int layout7f0d0081 = 2131558529;

    public static int layout7f0d0082 = 2131558530;

    public static int layout7f0d0083 = 2131558531;

    public static int layout7f0d0085 = 2131558533;

    public static int layout7f0d0086 = 2131558534;

    public static int layout7f0d0087 = 2131558535;

    public static int layout7f0d0088 = 2131558536;

    public static int layout7f0d0089 = 2131558537;

    public static int layout7f0d008b = 2131558539;

    public static int layout7f0d008c = 2131558540;

    public static int layout7f0d008d = 2131558541;

    public static int layout7f0d008e = 2131558542;

    public static int layout7f0d008f = 2131558543;

    public static int layout7f0d0093 = 2131558547;

    public static int layout7f0d0094 = 2131558548;

    public static int layout7f0d0096 = 2131558550;

    public static int layout7f0d0097 = 2131558551;

    public static int layout7f0d0098 = 2131558552;

    /**
     * A step of 20, from 2131558552 (0x98) to 2131558572 (0xac).
     */
    public static int layout7f0d00ac = 2131558572;

    /**
     * Worked example: 0xd1 is 209, and 2131558400 plus 209 gives the 2131558609 here, 37 above the
     * previous field.
     */
    public static int layout7f0d00d1 = 2131558609;

    public static int layout7f0d00d3 = 2131558611;

    public static int layout7f0d00e0 = 2131558624;

    public static int layout7f0d00e1 = 2131558625;

    public static int layout7f0d00e2 = 2131558626;

    public static int layout7f0d00e3 = 2131558627;

    public static int layout7f0d00e5 = 2131558629;

    public static int layout7f0d00e6 = 2131558630;

    public static int layout7f0d00e7 = 2131558631;

    public static int layout7f0d00e8 = 2131558632;

    public static int layout7f0d00e9 = 2131558633;

    public static int layout7f0d00ea = 2131558634;

    public static int layout7f0d00f2 = 2131558642;

    public static int layout7f0d00f3 = 2131558643;

    public static int layout7f0d00f4 = 2131558644;

    public static int layout7f0d00f6 = 2131558646;

    public static int layout7f0d00f7 = 2131558647;

    public static int layout7f0d00f9 = 2131558649;

    public static int layout7f0d00fa = 2131558650;

    public static int layout7f0d00fc = 2131558652;

    public static int layout7f0d00fd = 2131558653;

    /**
     * 2131558654 (0x7f0d00fe) is the last literal. These literals stay as written if the build
     * renumbers its resources; only the R-backed fields below follow a new numbering.
     */
    public static int layout7f0d00fe = 2131558654;

    // named layouts, set from R:
    public static int activityMerch = R.layout.activity_merch;
    /**
     * From activityMerch on, each value is read from R.layout in textual order during static
     * initialization, when the class is first used. Because the fields are not final, every later
     * use is a field read, not an inlined constant.
     */
    public static int activityPurchasePopup = R.layout.activity_purchase_popup;
    public static int activityShopifyPurchase = R.layout.activity_shopify_purchase;
    public static int shopifyRecipient = R.layout.shopify_recipient;
    public static int halloweenView = R.layout.halloween_view;
    public static int gtMenu = R.layout.gt_menu;
    public static int menuAppRow = R.layout.menu_app_row;
    public static int menuButton = R.layout.menu_button;
    public static int menuHeaderButton = R.layout.menu_header_button;
    public static int card = R.layout.card;
    public static int imageCard = R.layout.image_card;
    public static int languageListItem = R.layout.language_list_item;
    public static int activityLanguage = R.layout.activity_language;
    public static int activityAbout = R.layout.activity_about;
    public static int activityAttributions = R.layout.activity_attributions;
    public static int activityPermissions = R.layout.activity_permissions;
    public static int activityDisclaimer = R.layout.activity_disclaimer;
    public static int activityAppInstaller = R.layout.activity_app_installer;
    public static int activityBottomNavigation = R.layout.activity_bottom_navigation;
    public static int activityBundleSubscription = R.layout.activity_bundle_subscription;
    public static int search = R.layout.search;
    public static int fragmentLibrary = R.layout.fragment_library;
    public static int playbackActivity = R.layout.playback_activity;
    public static int activityPhotoEdit = R.layout.activity_photo_edit;
    public static int fragmentAccount = R.layout.fragment_account;
    public static int pushSettingsSheet = R.layout.push_settings_sheet;
    public static int fragmentSubscriptionFeatures = R.layout.fragment_subscription_features;
    public static int featureRow = R.layout.feature_row;
    public static int fragmentPage = R.layout.fragment_page;
    public static int rowPageField = R.layout.row_page_field;
    /**
     * Names here do not always repeat the resource names: layout_claim_business holds
     * R.layout.activity_claim_business, and postPlayback on the next line holds
     * R.layout.activity_post_playback. When tracing a layout file, search by the R name.
     */
    public static int layout_claim_business = R.layout.activity_claim_business;
    public static int postPlayback = R.layout.activity_post_playback;
    // CommentsFragment, CommentView, PostView, PostMediaActivity, NotificationView
    public static int fragmentComments = R.layout.fragment_comments;
    public static int rowError = R.layout.row_error;
    public static int rowLoading = R.layout.row_loading;
    public static int rowPost = R.layout.row_post;
    public static int rowComment = R.layout.row_comment;
    public static int rowEnd = R.layout.row_end;
    /**
     * comment_view, dialog_menu_general, dialog_admin_menu and dialog_menu_report keep the
     * underscore form of their resource names, unlike the camel-case fields around them.
     */
    public static int comment_view = R.layout.comment_view;
    public static int dialog_menu_general = R.layout.dialog_menu_general;
    public static int dialog_admin_menu = R.layout.dialog_admin_menu;
    public static int dialog_menu_report = R.layout.dialog_menu_report;
    public static int postMedia = R.layout.post_media;
    public static int notificationView = R.layout.notification_view;

    // search, map, location lists
    public static int fragmentMaps = R.layout.fragment_maps;
    public static int fragmentSearch = R.layout.fragment_search;
    public static int searchResultRow = R.layout.search_result_row;
    public static int searchLoadingRow = R.layout.search_loading_row;
    public static int searchQuotaRow = R.layout.search_quota_row;
    public static int searchLoginRow = R.layout.search_login_row;
    public static int fragmentLocations = R.layout.fragment_locations;
    public static int rowLocation = R.layout.row_location;

    // the Feed tab (FeedFragment)
    public static int fragmentFeed = R.layout.fragment_feed;
    /**
     * These item fields read feed_ layouts, not item_ ones: itemHeader holds R.layout.feed_header,
     * and the same pattern runs through itemSearch.
     */
    public static int itemHeader = R.layout.feed_header;
    public static int itemMessage = R.layout.feed_message;
    public static int itemLoading = R.layout.feed_loading;
    public static int itemFeature = R.layout.feed_feature;
    public static int itemLocations = R.layout.feed_locations;
    public static int itemButton = R.layout.feed_button;
    public static int itemSearch = R.layout.feed_search;
    /**
     * itemPost reads the same R.layout.row_post as rowPost, so both start with one value. Since
     * neither is final, reassigning one leaves the other unchanged.
     */
    public static int itemPost = R.layout.row_post;
    public static int itemAd = R.layout.feed_ad;
    /**
     * itemEmpty likewise shares R.layout.row_end with rowEnd.
     */
    public static int itemEmpty = R.layout.row_end;
}
