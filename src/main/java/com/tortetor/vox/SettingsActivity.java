/*
 * Settings screen that stores a video resolution label and a mute-while-speaking flag through
 * TorteTor's key-value helpers and mirrors them in the UI. Resolution buttons call
 * changeResolution, which saves the chosen label under "videoResolution" and updates the
 * description text. refreshResolutionButtons then rereads the stored label so exactly one of the
 * three buttons is highlighted. Choosing 1080P is gated: non-subscribers are sent to
 * PurchasePopupActivity, and subscribers get a warning dialog until they accept it once.
 */
package com.tortetor.vox;

import resources.LayoutIds;
import resources.ResourceIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.ui.LocalizedLabel;
import com.tortetor.utils.TorteTor;

public class SettingsActivity extends Activity {
    /**
     * Each constant's label is the string written to and read from storage, so toString and
     * fromLabel must stay in step.
     */
    public enum VideoResolution {
        HD_1080P("1080P"),
        HD_720P("720P"),
        LOW_540P("540P");

        private final String label;

        VideoResolution(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Matching ignores case, so "1080p" gives HD_1080P; any other label, such as "720p" or
         * "4K", falls back to HD_720P. A null label throws NullPointerException at the first
         * comparison.
         */
        public static VideoResolution fromLabel(String label) {

            if (label.equalsIgnoreCase("540P")) return LOW_540P;
            if (label.equalsIgnoreCase("1080P")) return HD_1080P;

            return HD_720P;
        }
    }

    public void closeButton(View view) {

        finish();
    }

    /**
     * Dispatches on the clicked view's id; a view matching none of the three ids only re-runs the
     * highlight refresh.
     */
    public void changeResolution(View view) {

        if (view.getId() == ResourceIds.btn540p) {

            TorteTor.saveString("videoResolution", VideoResolution.LOW_540P.toString());
            ((LocalizedLabel) findViewById(ResourceIds.txtVideoResolutionDescrip)).setLocalizedText("480pdescriptor");

        } else if (view.getId() == ResourceIds.btn720p) {

            TorteTor.saveString("videoResolution", VideoResolution.HD_720P.toString());
            ((LocalizedLabel) findViewById(ResourceIds.txtVideoResolutionDescrip)).setLocalizedText("720pdescriptor");

        } else if (view.getId() == ResourceIds.btn1080p) {

            // 540P and 720P need no subscription; only 1080P goes through this check.
            if (TorteTor.isSubscribed()) {

                // Check if user has seen high performance mode dialog
                boolean showDialog = !TorteTor.getBoolean("hasShownVideoResolutionWarning", false);

                // The flag is set only by confirmHdResolution, so pressing No leaves it false and
                // the dialog appears again on the next 1080P tap.
                if (showDialog) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(TorteTor.getLocalizedString(this, "Performance Warning"));
                    builder.setMessage(TorteTor.getLocalizedString(this, "Performance Warning Description"));

                    builder.setPositiveButton(TorteTor.getLocalizedString(this, "Yes"), (dialog, which) -> {

                        confirmHdResolution(dialog, which);
                    });

                    builder.setNegativeButton(TorteTor.getLocalizedString(this, "No"), (dialog, which) -> {

                        dismissDialog(dialog, which);
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Returning skips the refresh because nothing is saved yet;
                    // confirmHdResolution saves and refreshes once the user accepts.
                    return;

                } else {

                    TorteTor.saveString("videoResolution", VideoResolution.HD_1080P.toString());
                    ((LocalizedLabel) findViewById(ResourceIds.txtVideoResolutionDescrip)).setLocalizedText("1080pdescriptor");
                }

            } else {

                // Nothing is saved on this path, so the refresh below keeps the previously stored
                // choice highlighted.
                Intent intent = new Intent(this, PurchasePopupActivity.class);
                startActivity(intent);
            }
        }

        refreshResolutionButtons();
    }

    public void showDataMessage(View view) {

        TorteTor.showMessageDialog(this, "WhyDataRequired", "DataReason");
    }

    public void refreshResolutionButtons() {

        // With nothing stored yet, the 720P label is used, so a fresh install highlights the 720P
        // button.
        String currentResolution = TorteTor.getString("videoResolution", VideoResolution.HD_720P.toString());
        VideoResolution resolution = VideoResolution.fromLabel(currentResolution);

        ((Button) findViewById(ResourceIds.btn540p)).setTextColor(Color.BLACK);
        ((Button) findViewById(ResourceIds.btn720p)).setTextColor(Color.BLACK);
        ((Button) findViewById(ResourceIds.btn1080p)).setTextColor(Color.BLACK);

        // All three are reset first so that only the button picked by the switch below ends up
        // white and selected.
        findViewById(ResourceIds.btn540p).setSelected(false);
        findViewById(ResourceIds.btn720p).setSelected(false);
        findViewById(ResourceIds.btn1080p).setSelected(false);

        switch (resolution) {

            case LOW_540P:

                ((Button)findViewById(ResourceIds.btn540p)).setTextColor(Color.WHITE);
                findViewById(ResourceIds.btn540p).setSelected(true);
                break;
            case HD_720P:

                ((Button)findViewById(ResourceIds.btn720p)).setTextColor(Color.WHITE);
                findViewById(ResourceIds.btn720p).setSelected(true);
                break;
            case HD_1080P:

                ((Button)findViewById(ResourceIds.btn1080p)).setTextColor(Color.WHITE);
                findViewById(ResourceIds.btn1080p).setSelected(true);
                break;
        }
    }

    /**
     * Saves 1080P, marks the warning as seen so later taps skip the dialog, then refreshes the
     * buttons before closing the dialog.
     */
    private void confirmHdResolution(DialogInterface dialog, int which) {

        TorteTor.saveString("videoResolution", VideoResolution.HD_1080P.toString());
        TorteTor.saveBoolean("hasShownVideoResolutionWarning", true);

        ((LocalizedLabel) findViewById(ResourceIds.txtVideoResolutionDescrip)).setLocalizedText("1080pdescriptor");

        refreshResolutionButtons();
        dialog.dismiss();
    }

    /**
     * Static because it touches no activity state; the which argument is ignored.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {

        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_settings);

        // Must follow setContentView, otherwise findViewById would find no buttons to highlight.
        refreshResolutionButtons();

        // Setup mute toggle switch
        SwitchCompat muteSwitch = findViewById(ResourceIds.muteToggle);

        // Load saved value (default to true)
        boolean muteWhenSpeaking = TorteTor.getBoolean("muteWhenSpeaking", true);
        muteSwitch.setChecked(muteWhenSpeaking);

        // Save when toggled
        muteSwitch.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> {

            // Reads the state from the button itself, which matches the isChecked argument passed
            // to the listener.
            boolean muteSetting = button.isChecked();
            TorteTor.saveBoolean("muteWhenSpeaking", muteSetting);
        });
    }

    /**
     * No items are added, so the menu that is allowed to show is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Restores 720P and moves the volume slider to 20; the mute switch is left as it is.
     */
    public void resetAllSettings(View view) {

        TorteTor.saveString("videoResolution", VideoResolution.HD_720P.toString());
        ((LocalizedLabel) findViewById(ResourceIds.txtVideoResolutionDescrip)).setLocalizedText("720pdescriptor");

        refreshResolutionButtons();

        ((SeekBar)findViewById(ResourceIds.volSlider)).setProgress(20);
    }
}
