/*
 * Checks the settings screen under Robolectric by clicking its resolution buttons, mute switch and
 * reset, then reading back what TorteTor stored and which button is selected. A free user's 1080P
 * choice starts the purchase popup and keeps the old choice. A subscriber's 1080P choice first
 * passes a performance warning dialog, which is shown only until it is answered Yes. The last test
 * round-trips the resolution labels through VideoResolution.fromLabel, including its fallback.
 */
package com.tortetor.vox;

import static com.tortetor.host.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.billing.TestStore;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.SettingsActivity.VideoResolution;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @After
    public void tearDown() {
        // Called with no purchases after every test, so a subscription set up in one test does not
        // carry into the next.
        BillingClient.setPurchasesForTest();
    }

    /**
     * The description text under the resolution buttons; tests compare it after each click.
     */
    private static String description(SettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtVideoResolutionDescrip)).getText().toString();
    }

    @Test
    public void buttonsSaveTheirChoicesAndTheDataMessageShows() throws Exception {
        // A store with no subscription: 1080P stays locked here, unlike the subscriber test that
        // calls subscribe on its store.
        new TestStore();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Nothing has been saved yet in this test, so 720P being selected comes from the screen's
        // default.
        assertTrue("720P is chosen until something is saved", activity.findViewById(R.id.btn720p).isSelected());

        activity.findViewById(R.id.btn540p).performClick();
        assertEquals("540P", TorteTor.getString("videoResolution", ""));
        assertEquals("540p: smaller files, best for older phones.", description(activity));
        assertTrue(activity.findViewById(R.id.btn540p).isSelected());
        // A freshly opened screen shows no description text even though 540P is now saved; the
        // text only follows a click.
        assertEquals("reopened, no other choice's text shows", "", description(Robolectric.setupActivity(SettingsActivity.class)));

        // A free user's 1080P opens the purchase popup and keeps the choice as it was.
        activity.findViewById(R.id.btn1080p).performClick();
        // The popup is checked through the intent the activity started, before the stored choice
        // is read again.
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
        // The locked click must not overwrite the saved value, so the earlier 540P is still stored
        // and still selected.
        assertEquals("540P", TorteTor.getString("videoResolution", ""));
        assertTrue(activity.findViewById(R.id.btn540p).isSelected());

        activity.findViewById(R.id.btn720p).performClick();
        assertEquals("720P", TorteTor.getString("videoResolution", ""));
        assertEquals("720p: the balance of quality and size.", description(activity));

        SwitchCompat mute = activity.findViewById(R.id.muteToggle);
        // Reading with a fallback of true after the click makes the false result come from the
        // saved value, not from a missing key.
        assertTrue("muting while speaking is on by default", mute.isChecked());
        mute.performClick();
        assertFalse(TorteTor.getBoolean("muteWhenSpeaking", true));

        activity.findViewById(R.id.btn540p).performClick();
        ((SeekBar) activity.findViewById(R.id.volSlider)).setProgress(35);
        // Called directly with a null view, as the reset button's handler; the 540P choice and a
        // volume of 35 are set first so the reset has something to undo.
        activity.resetAllSettings(null);
        assertEquals("720P", TorteTor.getString("videoResolution", ""));
        assertTrue(activity.findViewById(R.id.btn720p).isSelected());
        // The volume slider goes from 35 back to 20.
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.volSlider)).getProgress());
        // Reset restores resolution and volume but not the mute choice, which stays off.
        assertFalse("reset leaves the mute setting", TorteTor.getBoolean("muteWhenSpeaking", true));

        activity.showDataMessage(null);
        // The dialog is checked only after the main looper has run.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Why is data required?", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Vox streams short radio snippets"));
    }

    @Test
    public void aSubscriberGets1080PAfterTheOneTimePerformanceWarning() throws Exception {
        new TestStore().subscribe("monthly_subscription_vox");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        activity.findViewById(R.id.btn1080p).performClick();
        // The warning is the first response to a subscriber's 1080P click; nothing is saved until
        // it is answered.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Performance Warning", shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Nothing was saved earlier in this test, so the stored value reads back as the empty
        // fallback after No.
        assertEquals("No keeps the choice", "", TorteTor.getString("videoResolution", ""));

        activity.findViewById(R.id.btn1080p).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1080P", TorteTor.getString("videoResolution", ""));
        assertEquals("1080p: full HD video, bigger files.", description(activity));
        assertTrue(activity.findViewById(R.id.btn1080p).isSelected());
        // A subscriber is never sent to the purchase popup, even though 1080P was clicked twice.
        assertNull("no purchase popup for a subscriber", shadowOf(activity).getNextStartedActivity());

        // Once answered Yes, the warning is not shown again.
        activity.findViewById(R.id.btn720p).performClick();
        // Clearing the shadow's latest dialog makes the null check below prove that no new warning
        // was shown.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btn1080p).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1080P", TorteTor.getString("videoResolution", ""));
    }

    @Test
    public void resolutionLabelsReadBackIgnoringCaseAndFallBackTo720P() {
        for (VideoResolution resolution : VideoResolution.values()) {
            // Each constant's toString label must read back as the same constant.
            assertEquals(resolution, VideoResolution.fromLabel(resolution.toString()));
        }
        // Lower-case labels read back the same as upper-case ones.
        assertEquals(VideoResolution.HD_1080P, VideoResolution.fromLabel("1080p"));
        assertEquals(VideoResolution.LOW_540P, VideoResolution.fromLabel("540p"));
        // A label that names no constant gives HD_720P rather than null or an exception.
        assertEquals(VideoResolution.HD_720P, VideoResolution.fromLabel("4K"));
    }
}
