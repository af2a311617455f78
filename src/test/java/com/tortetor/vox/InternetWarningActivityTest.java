/*
 * Robolectric tests of InternetWarningActivity, the screen that tells the user the radio can't
 * play because data is used up or the device is offline. Each test sets up a user and usage,
 * starts the activity and compares the visible wording that shown() collects against the expected
 * text. A test makes the user a subscriber through the TestStore rule, and it presets data usage
 * and the dataLimit setting through TorteTor. Clicks go through click(), which runs the main
 * looper's due tasks; delayed work such as the one-second retry needs the looper clock moved on.
 * The last test checks the byte counting of TorteTor.postRequest against an in-process backend.
 */
package com.tortetor.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortetor.backend.BackendServer;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.billing.TestStore;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class InternetWarningActivityTest {
    /**
     * Each test gets its own store; subscribe(productId) makes the user a paying subscriber, and
     * tests that never call it run as the free version.
     */
    @Rule
    public final TestStore store = new TestStore();

    /**
     * Runs before every test: resets RadioStationManager and reloads the stored usage with
     * loadDataUsage, the same call the last test uses to pick up a changed usage date.
     */
    @Before
    public void setUp() throws Exception {
        RadioStationManager.reset();
        TorteTor.getInstance().loadDataUsage();
    }

    /**
     * setup() drives the activity through create, start and resume, so the views checked
     * afterwards are the ones the user first sees.
     */
    private static InternetWarningActivity start() {
        return Robolectric.buildActivity(InternetWarningActivity.class).setup().get();
    }

    /** What the user sees: the texts of the visible labels and buttons, and whether the slider shows. */
    private static String shown(InternetWarningActivity activity) {
        // Each visible label or button adds its text plus " | ", hidden ones add nothing, and
        // "slider" comes last when the options view shows; with the primary button hidden the
        // result reads "title | message | Try Again | slider".
        StringBuilder all = new StringBuilder();
        for (int id : new int[]{R.id.titleLabel, R.id.messageLabel, R.id.primaryButton, R.id.secondaryButton}) {
            TextView view = activity.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) all.append(view.getText()).append(" | ");
        }
        return all.append(activity.findViewById(R.id.optionsView).getVisibility() == View.VISIBLE ? "slider" : "").toString();
    }

    private static void setOnline() {
        // Gives the active network the INTERNET capability through Robolectric's shadows, so a
        // connectivity check through ConnectivityManager now finds an internet-capable network.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private static void click(InternetWarningActivity activity, int id) {
        // idle() runs every main-looper task that is due now; tasks delayed into the future still
        // wait for idleFor.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSliderSavesTheLimitAndShowsInfinityAtTheTop() throws Exception {
        // 30 MB used (30 × 1048576 bytes) lies above 25, so the 25MB label reflects the default
        // value shown before any limit is saved, not the usage.
        store.subscribe("monthly_subscription_vox");
        TorteTor.addDataUsage(30L * 1048576);
        InternetWarningActivity activity = start();
        SeekBar slider = activity.findViewById(R.id.dataLimitSeekBar);
        TextView label = activity.findViewById(R.id.dataLimitLabel);
        assertEquals("25 MB until one is chosen", "25MB", label.getText().toString());

        // Progress 46 shows ∞ and saves 51, and progress 0 saves 5; both points fit a saved limit
        // of progress + 5 MB, with 51 standing for no limit.
        slider.setProgress(46);
        assertEquals("∞MB", label.getText().toString());
        assertEquals(51, TorteTor.getIntPref("dataLimit", 0));
        slider.setProgress(0);
        assertEquals("5MB", label.getText().toString());
        assertEquals(5, TorteTor.getIntPref("dataLimit", 0));

        // A stored 60, above 51, still opens with ∞ and the slider at 46, so a limit past the top
        // value is shown at the top position.
        TorteTor.saveInt("dataLimit", 60);
        InternetWarningActivity again = start();
        assertEquals("∞MB", ((TextView) again.findViewById(R.id.dataLimitLabel)).getText().toString());
        assertEquals(46, ((SeekBar) again.findViewById(R.id.dataLimitSeekBar)).getProgress());
    }

    @Test
    public void freeDataUsedUpOffersTheUpgrade() {
        // 6 MB used by a free user is past the 5 MB quoted in the message, so the screen offers
        // Upgrade and No Thanks with no slider.
        TorteTor.addDataUsage(6L * 1048576);
        InternetWarningActivity activity = start();
        assertEquals("Data limit exceeded | You have used the 5 MB of radio data included in the free version."
                + " Upgrade to keep listening. | Upgrade | No Thanks | ", shown(activity));

        // Upgrade opens the purchase popup titled "Work Offline" but leaves this screen open; only
        // No Thanks finishes it.
        click(activity, R.id.primaryButton);
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Work Offline", popup.getStringExtra("title"));
        assertFalse(activity.isFinishing());
        click(activity, R.id.secondaryButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSubscriberOverTheLimitSeesTheErrorAndTheSlider() throws Exception {
        // A limit of 10 MB against 11 MB used trips the subscriber's own limit: the primary button
        // is hidden, so the visible Try Again is the secondary button.
        store.subscribe("annual_subscription_vox");
        TorteTor.saveInt("dataLimit", 10);
        TorteTor.addDataUsage(11L * 1048576);
        InternetWarningActivity activity = start();
        assertEquals("Data limit exceeded | The radio has used the data limit you set. Raise the limit below to keep"
                + " listening. | Try Again | slider", shown(activity));
        click(activity, R.id.secondaryButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnlimitedSubscriberPastFiftyOneMegabytesSeesNoLimitError() throws Exception {
        // A saved limit of 51, the slider's ∞ value, lets 60 MB of usage through with no limit
        // error; with no network set up, the offline screen shows instead.
        store.subscribe("annual_subscription_vox");
        TorteTor.saveInt("dataLimit", 51);
        TorteTor.addDataUsage(60L * 1048576);
        assertTrue(shown(start()).startsWith("No Internet Connection"));
    }

    @Test
    public void offlineWithTooFewCachedSoundsRetriesOrExits() throws Exception {
        // A subscriber who is offline with no sounds saved gets the cached-sounds wording rather
        // than the general offline message of the next test.
        store.subscribe("monthly_subscription_vox");
        InternetWarningActivity activity = start();
        assertEquals("No Internet Connection | You are offline, and fewer than 20 sounds are saved for offline use."
                + " Connect to the internet to save more. | Close | Try Again | ", shown(activity));

        // Retry while still offline: the spinner, then after a second the buttons again.
        click(activity, R.id.secondaryButton);
        // Right after the click only the spinner shows; one second of looper time later, still
        // offline, the spinner hides and the buttons return without finishing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.primaryButton).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.primaryButton).getVisibility());
        assertFalse(activity.isFinishing());

        click(activity, R.id.primaryButton);
        assertTrue("Close leaves the app", activity.isFinishing());
    }

    @Test
    public void offlineTheRetryFinishesOnceTheConnectionIsBack() {
        // With no subscription the offline screen uses its general message; a retry keeps the
        // screen open until setOnline provides a network, and the check a second later finishes
        // it.
        InternetWarningActivity activity = start();
        assertEquals("No Internet Connection | Vox needs an internet connection to tune the radio. Check your"
                + " connection and try again. | Close | Try Again | ", shown(activity));
        click(activity, R.id.secondaryButton);
        assertFalse(activity.isFinishing());
        setOnline();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());

        // A fresh screen confirms that Close finishes it too.
        InternetWarningActivity again = start();
        click(again, R.id.primaryButton);
        assertTrue(again.isFinishing());
    }

    @Test
    public void requestsCountTheBytesTheyMoveAndANewDayStartsAtZero() throws Exception {
        // The backend runs in-process and baseUrl sends TorteTor's requests to it; the finally
        // block stops it even when an assertion fails.
        BackendServer backend = BackendServer.start(TorteTor.validationSalt);
        TorteTor.baseUrl = backend.getBaseUrl();
        try {
            JSONObject report = new JSONObject().put("error", "test report");
            AtomicReference<JSONObject> reply = new AtomicReference<>();
            // Both callbacks fill reply, a failure with an empty object, so the polling loop below
            // ends either way.
            TorteTor.postRequest("/error", report, null, RuntimeEnvironment.getApplication(), new app.network.HttpRequest.ResponseListener() {
                @Override
                public void onSuccess(int code, JSONObject json) {
                    reply.set(json);
                }

                @Override
                public void onFailure(String message, int code, JSONObject json) {
                    reply.set(new JSONObject());
                }
            });
            // Polls up to 100 times with 50 ms between tries, about five seconds, idling the main
            // looper each time so a callback posted there can run.
            for (int i = 0; i < 100 && reply.get() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The expected count is the request body's length plus the reply's; a 25-character
            // report and a 30-character reply must leave 55 in both the free and the metered
            // counters.
            long moved = report.toString().length() + reply.get().toString().length();
            assertEquals(moved, TorteTor.getLongPref("freeDataUsageBytes", 0));
            assertEquals("the network is metered", moved, TorteTor.getLongPref("dataUsageBytes", 0));
        } finally {
            backend.stop();
        }

        // Backdating the stored usage date and reloading starts a new day: the free counter
        // returns to 0 and the date becomes today's UTC date.
        TorteTor.saveString("dataUsageDate", "2000-01-01");
        TorteTor.getInstance().loadDataUsage();
        assertEquals(0, TorteTor.getLongPref("freeDataUsageBytes", -1));
        assertEquals(TorteTor.getUtcDate(), TorteTor.getString("dataUsageDate", ""));
    }
}
