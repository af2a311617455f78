/*
 * Base activity that picks in-app tips and cross-promotions, builds tip cards, controls
 * orientation locking and a fading overlay, and runs a once-only routine on resume. resetTips and
 * onAppResumed draw nothing themselves. They only write a pending message into preferences under
 * hasGlobalMessage and the global* string keys. addTip and addImageTip build cards from values and
 * listeners the caller passes in. Orientation state is read from the system setting in onResume
 * and then flipped by toggleOrientationLock. The overlay state lives in shaderVisible, which
 * toggleShader, hideShaderView and setShader share.
 */
package com.tortetor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import androidx.core.content.ContextCompat;

import com.tortetor.billing.BillingManager;
import com.tortetor.billing.PurchasePopupActivity;

/**
 * Subclasses inherit the onResume orientation rule, so an override must call super.onResume to
 * keep it.
 */
public abstract class BaseTipActivity extends android.app.Activity {
    /**
     * Whether the activity last requested SCREEN_ORIENTATION_LOCKED; onResume resets it from the
     * system setting and toggleOrientationLock flips it.
     */
    Boolean orientationLocked = false;
    /**
     * Copy of the system auto-rotate setting, refreshed on every onResume; while false,
     * toggleOrientationLock does nothing.
     */
    boolean autoRotateEnabled = false;
    /**
     * Intended overlay state; it is flipped only when a view tagged "shader" is found, and it is
     * checked again after the fade-out delay to decide whether to hide the view.
     */
    boolean shaderVisible = false;
    /**
     * onAppResumed returns at once while this is true.
     */
    public boolean versionChecked = false;
    /**
     * When true, resetTips returns before it touches the tip counter.
     */
    boolean tipsDisabled = false;
    /**
     * Once true, resetTips returns at once, so each activity instance considers at most one tip.
     */
    public boolean tipShown = false;

    /**
     * The tap helpers below ignore the tapped view and only call the listener, so a null listener
     * fails with a NullPointerException only once the view is tapped.
     */
    private static void onPrimaryTapped(PrimaryListener listener, View v) {
        listener.onAction();
    }

    private static void onSecondaryTapped(PrimaryListener listener, View v) {
        listener.onAction();
    }

    private static void onDismissTapped(SecondaryListener listener, View v) {
        listener.onAction();
    }

    private static void onDismissTappedSimple(SecondaryListener listener, View v) {
        listener.onAction();
    }

    private static void onPrimaryTappedSimple(PrimaryListener listener, View v) {
        listener.onAction();
    }

    /**
     * Callback for a card's main action; addImageTip wires it to both the attached image and the
     * action button.
     */
    public interface PrimaryListener {
        void onAction();
    }

    /**
     * Callback for a card's dismiss button; it has the same shape as PrimaryListener, so one
     * lambda fits either.
     */
    public interface SecondaryListener {
        void onAction();
    }

    /**
     * Wraps PermissionUtils.requestMissingPermissions so it can be passed as the showTitledDialog
     * callback in onAppResumed.
     */
    private void requestPermissionsIfNeeded() {
        PermissionUtils.requestMissingPermissions(this);
    }

    /**
     * Picks at most one suggestion and stores it as the pending message. Suggestions are tried in
     * a fixed order and the first one that qualifies wins.
     */
    public void resetTips() {
        // While a stored message is still pending nothing happens, and the counter below does not
        // advance either.
        if(TorteTor.getBoolean("hasGlobalMessage", false)) {
            return;
        }
        if(tipsDisabled) {
            return;
        }
        if(tipShown) {
            return;
        }
        // The stored value is read before it is incremented, so only calls that read 0, 8, 16 and
        // so on go further. Example: the first call reads 0, saves 1 and continues; the next seven
        // read 1 to 7 and return.
        int tipCounter = TorteTor.getIntPref("tipCounter", 0);
        TorteTor.saveInt("tipCounter", tipCounter + 1);
        if(tipCounter % 8 != 0) {
            return;
        }
        // tipIndex gates several suggestions and defaults to 0; where a branch saves lastTipShown,
        // it writes back the value it just read.
        int tipIndex = TorteTor.getIntPref("lastTipShown", 0);
        // Set before any suggestion is chosen, so this instance stops trying even when every block
        // falls through without storing a message.
        tipShown = true;

        // Every suggestion block sets its shared flag as soon as it is entered, before the
        // tipIndex or installed-package test. A suggestion skipped for those reasons is therefore
        // still marked as shown and never retried.
        boolean hasShownTiktok = TorteTor.getSharedBoolean("shownTikTokSuggestion", false);
        // Skipped entirely for the "sls" variant, and its flag is not set in that case.
        if (!hasShownTiktok && !TorteTor.appVariant.equals("sls")) {
            TorteTor.setBoolForAllApps("shownTikTokSuggestion", true);

            // With tipIndex above 2 this block stores nothing and control falls through. Otherwise
            // the first of the two checked packages that is installed decides the message, and if
            // neither is installed control also falls through.
            if(tipIndex > 2) {
            } else if(TorteTor.isPackageInstalled("com.ss.android.ugc.trill", getPackageManager())) {
                // Tiktok is installed! Use their app now
                TorteTor.saveBoolean("hasGlobalMessage", true);
                TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "RecordingForTikTok"));
                TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "OtherPlatformNewFeature"));
                TorteTor.saveString("globalIcon", "tiktok");
                TorteTor.saveString("globalImageURL", "");
                TorteTor.saveString("globalTapAction", "layout");
                return;
            } else if (TorteTor.isPackageInstalled("com.instagram.android", getPackageManager())) {
                // Instagram is instaled! Use their app now
                TorteTor.saveBoolean("hasGlobalMessage", true);
                TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "RecordingForInstaReels"));
                TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "OtherPlatformNewFeature"));
                TorteTor.saveString("globalIcon", "instareels");
                TorteTor.saveString("globalImageURL", "");
                TorteTor.saveString("globalTapAction", "layout");
                return;
            }
        }

        // Applies only when tipIndex is 0 or below, which is the default, so this block wins
        // whenever the block above fell through.
        boolean shownYouTubeSuggestion = TorteTor.getSharedBoolean("shownYouTubeSuggestion", false);
        if (!shownYouTubeSuggestion) {
            TorteTor.setBoolForAllApps("shownYouTubeSuggestion", true);
            if (tipIndex <= 0) {
                TorteTor.saveInt("lastTipShown", tipIndex);
                TorteTor.saveBoolean("hasGlobalMessage", true);
                TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "youtubeNotificationTitle"));
                TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "youtubeNotificationAction"));
                TorteTor.saveString("globalIcon", "youtubeicon");
                TorteTor.saveString("globalTapAction", "youtube");
                TorteTor.saveString("globalImageURL", "");
                return;
            }
        }

        // This block and the next two run only for the "vox" variant, each with its own gate: <=
        // 4, <= 0, and exactly 5. Example with tipIndex 0 and no flags set: the video block wins
        // first, then headphones, then voice detection on later runs that pass the counter. The
        // battery tip is marked shown but skipped because 0 != 5.
        boolean shownHeadphonesSuggestion = TorteTor.getSharedBoolean("shownHeadphonesSuggestion", false);
        if (!shownHeadphonesSuggestion && TorteTor.appVariant.equals("vox")) {
            TorteTor.setBoolForAllApps("shownHeadphonesSuggestion", true);
            if(tipIndex <= 4) {
                TorteTor.saveBoolean("hasGlobalMessage", true);
                TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "UsefulTip"));
                TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "NewFeatureHeadphones"));
                TorteTor.saveString("globalIcon", "baseline_headphones_24");
                TorteTor.saveString("globalTapAction", "");
                TorteTor.saveString("globalImageURL", "");
                return;
            }
        }

        boolean showVoxVoiceDetectionTip = TorteTor.getSharedBoolean("showVoxVoiceDetectionTip", false);
        if(!showVoxVoiceDetectionTip && TorteTor.appVariant.equals("vox")) {
            TorteTor.setBoolForAllApps("showVoxVoiceDetectionTip", true);
            if(tipIndex <= 0) {
                TorteTor.saveBoolean("hasGlobalMessage", true);
                TorteTor.saveString("globalIcon", "baseline_record_voice_over_24");
                TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "UsefulTip"));
                TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "VoiceDetectionTip"));
                TorteTor.saveString("globalTapAction", "settings");
                TorteTor.saveString("globalImageURL", "");
                return;
            }
        }

        boolean showVoxVoiceBatteryTip = TorteTor.getSharedBoolean("showVoxVoiceBatteryTip", false);

        if(!showVoxVoiceBatteryTip && TorteTor.appVariant.equals("vox")) {
            TorteTor.setBoolForAllApps("showVoxVoiceBatteryTip", true);
            if (tipIndex == 5) {
                TorteTor.saveInt("lastTipShown", tipIndex);
                TorteTor.saveBoolean("hasGlobalMessage", true);
                TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "UsefulTip"));
                TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "PreserveBatteryTip"));
                TorteTor.saveString("globalIcon", "ic_baseline_battery_charging_full_24");
                TorteTor.saveString("globalTapAction", "settings");
                TorteTor.saveString("globalImageURL", "");
                return;
            }
        }

        // This "sls"-only tip uses hasSuggestedSLSFalsePositives as its flag, a key separate from
        // shownSLSSuggestion below.
        boolean hasShownSLSOption = TorteTor.getSharedBoolean("hasSuggestedSLSFalsePositives", false);

        if(!hasShownSLSOption && TorteTor.appVariant.equals("sls")) {
            TorteTor.setBoolForAllApps("hasSuggestedSLSFalsePositives", true);
            if(tipIndex <= 2) {
                TorteTor.saveInt("lastTipShown", tipIndex);
                TorteTor.saveBoolean("hasGlobalMessage", true);
                TorteTor.saveString("globalIcon", "ic_baseline_saved_search_24");
                TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "UsefulTip"));
                TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "DebunkTipSLS"));
                TorteTor.saveString("globalTapAction", "");
                TorteTor.saveString("globalImageURL", "");
                return;
            }
        }

        // Cross-promotion blocks: in the promoted app's own variant the flag is only set. In other
        // variants the message is stored only if that app's package is missing; if it is
        // installed, control falls through to the next block in the same call.
        boolean shownORIGINALSuggestion = TorteTor.getSharedBoolean("shownORIGINALSuggestion", false);
        if (!shownORIGINALSuggestion) {
            if(TorteTor.appVariant.equals("original")) {
                TorteTor.setBoolForAllApps("shownORIGINALSuggestion", true);
            } else {
                TorteTor.setBoolForAllApps("shownORIGINALSuggestion", true);
                if (TorteTor.isPackageInstalled("com.example.firstapp", getPackageManager()) == false) {
                    TorteTor.saveBoolean("hasGlobalMessage", true);
                    TorteTor.saveString("globalIcon", "ic_baseline_star_outline_24");
                    TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "WeHaveMoreApps"));
                    TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "OriginalRecommendation"));
                    TorteTor.saveString("globalTapAction", "link:https://apps.example/app-one");
                    TorteTor.saveString("globalImageURL", "");
                    return;
                }
            }
        }

        boolean shownSLSSuggestion = TorteTor.getSharedBoolean("shownSLSSuggestion", false);
        if (!shownSLSSuggestion) {
            if(TorteTor.appVariant.equals("sls")) {
                TorteTor.setBoolForAllApps("shownSLSSuggestion", true);
            } else {
                TorteTor.setBoolForAllApps("shownSLSSuggestion", true);
                if (TorteTor.isPackageInstalled("com.example.secondapp", getPackageManager()) == false) {
                    TorteTor.saveBoolean("hasGlobalMessage", true);
                    TorteTor.saveString("globalIcon", "ic_baseline_star_outline_24");
                    TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "WeHaveMoreApps"));
                    TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "SLSRecommendation"));
                    TorteTor.saveString("globalTapAction", "link:https://apps.example/app-two");
                    TorteTor.saveString("globalImageURL", "");
                    return;
                }
            }
        }

        boolean shownVOXSuggestion = TorteTor.getSharedBoolean("shownVOXSuggestion", false);
        if (!shownVOXSuggestion) {
            if(TorteTor.appVariant.equals("vox")) {
                TorteTor.setBoolForAllApps("shownVOXSuggestion", true);
            } else {
                TorteTor.setBoolForAllApps("shownVOXSuggestion", true);
                if (TorteTor.isPackageInstalled("com.tortetor.vox", getPackageManager()) == false) {
                    TorteTor.saveBoolean("hasGlobalMessage", true);
                    TorteTor.saveString("globalIcon", "ic_baseline_star_outline_24");
                    TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "WeHaveMoreApps"));
                    TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "VOXRecommendation"));
                    TorteTor.saveString("globalTapAction", "link:https://apps.example/app-three");
                    TorteTor.saveString("globalImageURL", "");
                    return;
                }
            }
        }

        // If this last block stores nothing, the call ends with tipShown true and no message
        // saved.
        boolean shownSEERSuggestion = TorteTor.getSharedBoolean("shownSEERSuggestion", false);
        if (!shownSEERSuggestion) {
            if(TorteTor.appVariant.equals("seer")) {
                TorteTor.setBoolForAllApps("shownSEERSuggestion", true);
            } else {
                TorteTor.setBoolForAllApps("shownSEERSuggestion", true);
                if (TorteTor.isPackageInstalled("com.tortetor.seer", getPackageManager()) == false) {
                    TorteTor.saveBoolean("hasGlobalMessage", true);
                    TorteTor.saveString("globalIcon", "ic_baseline_star_outline_24");
                    TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "WeHaveMoreApps"));
                    TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "SEERRecommendation"));
                    TorteTor.saveString("globalTapAction", "link:https://apps.example/app-four");
                    TorteTor.saveString("globalImageURL", "");
                    return;
                }
            }
        }
    }

    /**
     * Builds an image card and appends it to prefCards. The icon falls back to
     * DrawableIds.defaultIcon when loading ic throws. The attachment stays hidden unless imgURL is
     * non-empty and its fetch succeeds.
     */
    public void addImageTip(Context ctx, LinearLayout prefCards, int ic, String titleText, String messageText, String imgURL, PrimaryListener onTap, SecondaryListener onDismiss) {
        Drawable iconDrawable = ContextCompat.getDrawable(this, DrawableIds.defaultIcon);
        try {
            iconDrawable = ContextCompat.getDrawable(this, ic);
        } catch (Exception e) {

        }
        // attachToRoot is false, so the card gets prefCards' layout params but joins it only
        // through the addView at the end.
        View card = LayoutInflater.from(ctx).inflate(LayoutIds.imageCard, prefCards, false);
        // Clips children, the attachment image included, to the card's outline.
        card.setClipToOutline(true);
        ImageView bullet = card.findViewById(ViewIds.cardIcon);
        bullet.setImageDrawable(iconDrawable);
        TextView title = card.findViewById(ViewIds.cardTitle);
        title.setText(titleText);
        TextView description = card.findViewById(ViewIds.cardDescription);
        description.setText(messageText);
        ImageView attachment = card.findViewById(ViewIds.cardImage);
        if(imgURL != null && !imgURL.equals("")) {
            // Each callback wraps its view change in runOnUiThread, so the views are touched only
            // on the main thread whichever thread reports the fetch.
            TorteTor.fetchBitmapAsync(imgURL, new TorteTor.ImageLoadCallback() {
                @Override
                public void onStart() {
                    // Keeps the image hidden while the fetch runs; only onSuccess makes it
                    // visible.
                    runOnUiThread(() -> {
                        attachment.setVisibility(View.GONE);
                    });
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    runOnUiThread(() -> {
                        attachment.setImageBitmap(bitmap);
                        attachment.setVisibility(View.VISIBLE);
                    });
                }

                @Override
                public void onError(int errorCode) {
                    runOnUiThread(() -> {
                        attachment.setVisibility(View.GONE);
                    });
                }
            });
        } else {
            attachment.setVisibility(View.GONE);
        }
        // The image and the action button both fire onTap; only the dismiss button fires
        // onDismiss.
        attachment.setOnClickListener(v -> BaseTipActivity.onPrimaryTapped(onTap, v));
        View action = card.findViewById(ViewIds.cardAction);
        action.setOnClickListener(v -> BaseTipActivity.onSecondaryTapped(onTap, v));
        View dismiss = card.findViewById(ViewIds.cardDismiss);
        dismiss.setOnClickListener(v -> BaseTipActivity.onDismissTapped(onDismiss, v));
        // Cards are appended, so repeated calls stack them in call order.
        prefCards.addView(card);
    }

    /**
     * Plain card without an attachment: message becomes the title and learnMore the description.
     * message must be non-null because of toUpperCase. ic has no fallback here, so an unknown
     * resource id throws from getDrawable.
     */
    public void addTip(Context ctx, LinearLayout specialPanel, int ic, String message, String learnMore, PrimaryListener ifMainBtnTapped, SecondaryListener ifDismissTapped) {
        View card = LayoutInflater.from(ctx).inflate(LayoutIds.card, specialPanel, false);
        // Case-insensitive match: a title such as "Debug build" becomes "DEBUG BUILD" and so gets
        // the debug background.
        if(message.toUpperCase().contains("DEBUG")) {
            View cardPanel = card.findViewById(ViewIds.cardPanel);
            cardPanel.setBackground(ContextCompat.getDrawable(this, DrawableIds.debugBackground));
        }
        ImageView bullet = card.findViewById(ViewIds.cardIcon);
        bullet.setImageDrawable(ContextCompat.getDrawable(this, ic));
        TextView title = card.findViewById(ViewIds.cardTitle);
        title.setText(message);
        TextView description = card.findViewById(ViewIds.cardDescription);
        description.setText(learnMore);
        View action = card.findViewById(ViewIds.cardAction);
        action.setOnClickListener(v -> BaseTipActivity.onPrimaryTappedSimple(ifMainBtnTapped, v));
        View dismiss = card.findViewById(ViewIds.cardDismiss);
        dismiss.setOnClickListener(v -> BaseTipActivity.onDismissTappedSimple(ifDismissTapped, v));
        specialPanel.addView(card);
    }

    /**
     * toggleShader searches from this root, so the tagged overlay can sit anywhere in the window
     * and not only inside the content layout.
     */
    public View getRootContentView() {
        return findViewById(android.R.id.content).getRootView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the system auto-rotate setting on every resume, treating a missing value as 0
        // (off), so a change made while the activity was away takes effect.
        this.autoRotateEnabled = (Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
        // orientationLocked is reset to match the setting, which discards any toggle made before
        // the activity paused.
        if(!this.autoRotateEnabled) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            this.orientationLocked = true;
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            this.orientationLocked = false;
        }
    }

    /**
     * Opens PurchasePopupActivity with the title and description as extras and isDark always true;
     * no result is requested.
     */
    public void showPurchasePopup(String featureName, String featureDescription) {
        Intent purchasePopupIntent = new Intent(this, PurchasePopupActivity.class);
        purchasePopupIntent.putExtra("title", featureName);
        purchasePopupIntent.putExtra("description", featureDescription);
        purchasePopupIntent.putExtra("isDark", true);
        startActivity(purchasePopupIntent);
    }

    /**
     * Runs two routines: a purchase restore after the installed version code rises, then either
     * the map message or a one-time notification-permission prompt.
     */
    public void onAppResumed() {
        // Version Check
        if(versionChecked) {
            return;
        }
        // Stays 0 if the package lookup throws. From API 28 the long version code is cast to int,
        // which keeps only its low 32 bits.
        int versionNumber = 0;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                versionNumber = (int) (getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode());
            } else {
                versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
        } catch (Exception e) {

        }
        // Defaulting to the current version means a first run stores nothing and skips the
        // restore. Example: stored 41 with 42 installed saves 42 and restores once; on the next
        // call 42 < 42 is false.
        int anonymousVersionNumber = TorteTor.getIntPref("latestRestore", versionNumber);
        if(anonymousVersionNumber < versionNumber) {
            TorteTor.saveInt("latestRestore", versionNumber);
            // The listener ignores both outcomes and latestRestore is already saved, so a failed
            // restore is not retried for this version.
            BillingManager.restorePurchases(new BillingManager.BillingListener() {
                @Override
                public void onRestored() {

                }

                @Override
                public void onFailure(int errorCode) {

                }
            }, false, true);
        }

        // In-App Message
        if(TorteTor.getSharedBoolean("hasShownMaps", false) == false) {
            // Because of the else-if, the permission step waits for a later call that runs after
            // this flag is set.
            TorteTor.setBoolForAllApps("hasShownMaps", true);
            TorteTor.saveBoolean("hasGlobalMessage", true);
            TorteTor.saveString("globalTapAction", "map");
            TorteTor.saveString("globalIcon", "ic_earth_americas_regular");
            TorteTor.saveString("globalImageURL", "");
            TorteTor.saveString("globalAction", TorteTor.getLocalizedString(this, "MapFeatureIntro"));
            TorteTor.saveString("globalMessage", TorteTor.getLocalizedString(this, "NewFeature"));
        } else if (TorteTor.getBoolean("hasRequestedAllPermissionsJune2023", false) == false) {
            // The flag is saved even when the permission is already granted, so this prompt is
            // considered only once.
            TorteTor.saveBoolean("hasRequestedAllPermissionsJune2023", true);
            // Below API 33 hasNotificationPermission returns true, so no dialog appears on those
            // versions.
            if(PermissionUtils.hasNotificationPermission(this) == false) {
                TorteTor.showTitledDialog(this, "PermissionsErrorTitle", "PushNotificationsRequest", () -> {
                    requestPermissionsIfNeeded();
                });
            }
        }
    }

    /**
     * Switches between locking the current orientation and following the sensor; the choice lasts
     * until the next onResume resets it from the system setting.
     */
    public void toggleOrientationLock() {
        if(autoRotateEnabled == false) { return; } // Accelerometer disabled. Can't lock this way.
        this.orientationLocked = !this.orientationLocked;
        if(this.orientationLocked) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Fades the view tagged "shader" between hidden and alpha 0.9 over 200 ms. If no such view
     * exists, shaderVisible stays unchanged.
     */
    public void toggleShader() {
        View parentView = getRootContentView();
        if(parentView == null) {
            return;
        }
        View shaderPanel = parentView.findViewWithTag("shader");
        if(shaderPanel != null) {
            shaderVisible = !shaderVisible;
            if(!shaderVisible) {
                shaderPanel.animate().alpha(0f).setDuration(200);
                // GONE is applied only after the 200 ms fade, posted on the main looper, so the
                // view does not vanish in the middle of the animation.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> hideShaderView(shaderPanel), 200);
            } else {
                // Starts from alpha 0 so a view that was GONE fades in instead of appearing at its
                // old alpha.
                shaderPanel.setAlpha(0f);
                shaderPanel.setVisibility(View.VISIBLE);
                shaderPanel.animate().alpha(0.9f).setDuration(200);
            }
        }
    }

    /**
     * Checks shaderVisible again when it runs. If the overlay was toggled back on within the 200
     * ms delay, the pending hide is skipped and the view stays visible.
     */
    private void hideShaderView(View viewToHide) {
        if(!shaderVisible) {
            viewToHide.setVisibility(View.GONE);
        }
    }

    /**
     * Reaches the requested state with at most one toggle; repeating a call with the same value
     * does nothing.
     */
    public void setShader(boolean active) {
        if(shaderVisible == active) {
            return;
        } else {
            toggleShader();
        }
    }
}
