/*
 * Robolectric tests of MainActivity, the app's camera, audio and prompt screen, run against the
 * in-process Backend rule. Most tests call start(), which sets the first-start flags, runs the
 * activity through resume, adds it to started, shows its GL surfaces and idles the looper;
 * tearDown then pauses each screen in that list. A test acts on views or calls the activity's
 * members directly, then reads the outcome from visible texts, the next started intent, stored
 * TorteTor settings or the requests the backend recorded. nextStarted and classOf turn queued
 * intents into classes, texts flattens visible text, and tapPrompt clicks a view inside one prompt
 * card.
 */
package com.tortetor.vox;

import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.addFrontCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tortetor.host.Backend;
import com.tortetor.billing.MerchActivity;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.host.GlHost;
import com.tortetor.settings.LanguageActivity;
import com.tortetor.ui.AboutActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.DisclaimerActivity;
import com.tortetor.utils.FBMessagingService;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Set;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The rule runs the backend for each test; tests read backend.server for its check-ins and
     * error reports and seed it with accounts and notifications.
     */
    @Rule
    public final Backend backend = new Backend();
    /** The main screens started, whose audio loops and cameras tearDown ends. */
    private static final java.util.List<MainActivity> started = new java.util.ArrayList<>();

    /**
     * Camera and microphone are granted before every test; a camera only exists once a test calls
     * addFrontCamera.
     */
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Pauses every screen started in the test, in start order, then empties the shared static list
     * so the next test starts with none.
     */
    @After
    public void tearDown() {
        for (MainActivity activity : started) activity.pauseAll();
        started.clear();
    }

    /** The main screen after the first-start flows, with its GL surfaces shown. */
    private static MainActivity start() {
        // These two flags skip the tutorial and disclaimer screens that MainActivity otherwise
        // starts on top, as the first test shows.
        TorteTor.saveBoolean("hasShownTutorial", true);
        TorteTor.saveBoolean("disclaimerAccepted", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is recorded before its surfaces are shown, so tearDown still pauses it if a
        // later step throws.
        started.add(activity);
        GlHost.showSurfaces(activity);
        idle();
        return activity;
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // A view counts only if its own visibility is VISIBLE, and a hidden group hides its whole
        // subtree; each text ends with a newline in the combined string.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static Class<?> nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Pops the next queued intent: null when none was started, Void.class for an intent with
        // no component, otherwise the class it names.
        return intent == null ? null : intent.getComponent() == null ? Void.class : classOf(intent);
    }

    private static Class<?> classOf(Intent intent) {
        // A class name that can't be loaded fails the test as an AssertionError, so callers need
        // not declare ClassNotFoundException.
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstStartWalksTheTutorialAndDisclaimerThenShowsTheMainScreen() throws Exception {
        // Built without the first-start flags, so MainActivity starts the tutorial on top of
        // itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(main.get());
        Intent tutorial = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TutorialActivity.class, classOf(tutorial));
        // Six tutorial pages: each onClick(null) must finish its page, and the inner loop skips
        // component-less intents until it finds the next page's intent or null; after the sixth
        // page it must be null.
        for (int page = 0; page < 6; page++) {
            TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
            screen.onClick(null);
            assertTrue(screen.isFinishing());
            do {
                tutorial = shadowOf(screen).getNextStartedActivity();
            } while (tutorial != null && tutorial.getComponent() == null); // the permission request
        }
        assertNull("the last page opens no further page", tutorial);
        assertTrue(TorteTor.getBoolean("hasShownTutorial", false));
        // Waits until the backend has recorded exactly one check-in; an exception while reading
        // counts as not yet.
        await(() -> {
            try {
                return backend.server.getCheckIns().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // A pause and resume makes MainActivity check its first-start state again; with the
        // tutorial flag now set it starts the disclaimer, and after accept() it starts nothing
        // more.
        main.pause().resume();
        Intent disclaimer = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class, classOf(disclaimer));
        DisclaimerActivity accept = Robolectric.buildActivity(DisclaimerActivity.class, disclaimer).setup().get();
        accept.accept(null);
        assertTrue(accept.isFinishing());

        main.pause().resume();
        assertNull("nothing covers the main screen any more", shadowOf(main.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btnToggleRecording).getVisibility());
    }

    @Test
    public void withNoCameraTheErrorPanelShowsItsMessage() {
        // No addFrontCamera call, so the device has no camera: the error panel shows the no-camera
        // text and the record toggle is gone.
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraErrorView).getVisibility());
        assertEquals("No camera was found on this device.",
                ((TextView) activity.findViewById(R.id.cameraErrorText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnToggleRecording).getVisibility());
    }

    @Test
    public void withACameraThePreviewSessionOpens() throws Exception {
        // With a front camera added, the test waits for a capture session, then checks that no
        // failure was flagged and the error panel is hidden.
        addFrontCamera();
        MainActivity activity = start();
        await(() -> activity.captureSession != null);
        assertFalse(activity.cameraFailed);
        assertEquals(View.GONE, activity.findViewById(R.id.cameraErrorView).getVisibility());
    }

    @Test
    public void withNoMessagingTokenFromGooglesServersNoneIsKept() throws Exception {
        start();
        // The token task must complete unsuccessfully here; idle() lets the activity's own
        // listener run before pushToken is checked to be still empty.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        await("the token request ends", token::isComplete);
        idle();
        assertFalse("no token comes to this machine", token.isSuccessful());
        assertEquals("", TorteTor.getString("pushToken", ""));
    }

    @Test
    public void eachMenuItemDoesItsJob() throws Exception {
        MainActivity activity = start();
        View menu = activity.findViewById(R.id.menu);
        // The toggle opens the menu and mainMenuButton closes it again before the items are
        // clicked.
        activity.findViewById(app.resources.ids.ViewIds.menuToggleButton).performClick();
        assertTrue(activity.menu.isOpen());
        activity.findViewById(R.id.mainMenuButton).performClick();
        assertFalse(activity.menu.isOpen());

        // The current videoOn value, defaulting to true, is read first, so the test asserts only
        // that the camera item flips it, whichever way it starts.
        boolean videoOn = TorteTor.getBoolean("videoOn", true);
        menu.findViewById(R.id.menuCamera).performClick();
        assertNotEquals(videoOn, TorteTor.getBoolean("videoOn", true));
        assertFalse(activity.flashOn);
        menu.findViewById(R.id.menuFlash).performClick();
        assertTrue(activity.flashOn);
        menu.findViewById(R.id.menuMute).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.muteIndicator).getVisibility());
        menu.findViewById(R.id.menuCustomize).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutControl).getVisibility());
        menu.findViewById(R.id.menuMixer).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mixerpanel).getVisibility());

        // Each remaining item starts a screen; nextStarted pops that intent from the queue, so
        // each assertion sees only the screen just opened.
        menu.findViewById(R.id.menuLayout).performClick();
        assertEquals(VideoLayoutActivity.class, nextStarted(activity));
        menu.findViewById(R.id.menuLanguage).performClick();
        assertEquals(LanguageActivity.class, nextStarted(activity));
        menu.findViewById(R.id.menuMerch).performClick();
        assertEquals(MerchActivity.class, nextStarted(activity));
        menu.findViewById(R.id.menuSettings).performClick();
        assertEquals(SettingsActivity.class, nextStarted(activity));
        menu.findViewById(R.id.menuAbout).performClick();
        assertEquals(AboutActivity.class, nextStarted(activity));
    }

    @Test
    public void anAppsTitleInTheSwitcherOpensThatApp() {
        MainActivity activity = start();
        // With the menu expanded, the loop clicks each row titled "TorteTor SLS", and the started
        // intent must name that app in its app extra.
        activity.menu.expand();
        ViewGroup apps = activity.findViewById(R.id.appList);
        for (int i = 0; i < apps.getChildCount(); i++) {
            TextView title = apps.getChildAt(i).findViewById(R.id.appTitle);
            if (title != null && title.getText().toString().equals("TorteTor SLS")) title.performClick();
        }
        assertEquals("example.ghosttubesls", shadowOf(activity).getNextStartedActivity().getStringExtra("app"));
    }

    @Test
    public void promptsShowWhenTheirConditionsHoldAndTheirTapsAndClosesWork() throws Exception {
        // Presets a recommended video, a recommended link and a global message whose tap action is
        // settings, plus appLaunches of 1 and the map intro marked as shown for all apps.
        TorteTor.saveBoolean("hasRecommendedVideo", true);
        TorteTor.saveString("recommendedVideoId", "abc123");
        TorteTor.saveString("recommendedVideoMessage", "Watch this");
        TorteTor.saveBoolean("hasRecommendedLink", true);
        TorteTor.saveString("recommendedLinkUrl", "https://example.org/news");
        TorteTor.saveString("recommendedLinkMessage", "Read the news");
        TorteTor.saveBoolean("hasGlobalMessage", true);
        TorteTor.saveString("globalMessage", "Hello everyone");
        TorteTor.saveString("globalTapAction", "settings");
        TorteTor.saveInt("appLaunches", 1);
        TorteTor.setBoolForAllApps("hasShownMaps", true); // the map intro was shown on an earlier run
        addFrontCamera();

        MainActivity activity = start();
        View prompts = activity.findViewById(R.id.promptsLayout);
        // The volume turned down: the settings observer has the screen check it again.
        android.media.AudioManager audio = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 1 and updateVolumeState is called directly, then the test waits
        // for the low-volume prompt.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 1, 0);
        activity.updateVolumeState();
        await(() -> texts(prompts).contains("Your volume is low"));
        // Raises the offline prompt, whose text includes "Sounds cannot be generated while
        // offline."; all four prompts must then show together.
        activity.showInternetPrompt("CheckInternetConnection", "SoundsCannotBeGenerated");
        idle();
        String shown = texts(prompts);
        assertTrue(shown, shown.contains("Watch this") && shown.contains("Read the news")
                && shown.contains("Hello everyone") && shown.contains("Sounds cannot be generated while offline."));

        // A tap on the volume prompt turns the volume up, and the prompt goes.
        tapPrompt(prompts, "Your volume is low", R.id.promptButton);
        await(() -> !texts(prompts).contains("Your volume is low"));
        assertEquals(audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        // The video prompt opens a YouTube watch URL built from the stored id abc123, closing the
        // link prompt starts nothing, the offline prompt opens InternetWarningActivity, and the
        // global message's card action opens settings.
        tapPrompt(prompts, "Watch this", R.id.promptButton);
        assertEquals("http://www.youtube.com/watch?v=abc123", shadowOf(activity).getNextStartedActivity().getDataString());
        tapPrompt(prompts, "Read the news", R.id.promptClose);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapPrompt(prompts, "Sounds cannot be generated while offline.", R.id.promptButton);
        assertEquals(InternetWarningActivity.class, nextStarted(activity));
        tapPrompt(prompts, "Hello everyone", R.id.cardAction);
        assertEquals(SettingsActivity.class, nextStarted(activity));
        // Afterwards none of the four prompts remain, and the stored video and link flags are both
        // cleared.
        shown = texts(prompts);
        assertFalse(shown, shown.contains("Watch this") || shown.contains("Read the news")
                || shown.contains("Sounds cannot be generated") || shown.contains("Hello everyone"));
        assertFalse(TorteTor.getBoolean("hasRecommendedVideo", true) || TorteTor.getBoolean("hasRecommendedLink", true));
    }

    /** Finds the prompt that shows text and clicks its view with the given id. */
    private static void tapPrompt(View prompts, String text, int id) {
        // Only direct children of the prompts layout are searched, and the first whose texts
        // contain the given text is used.
        ViewGroup layout = (ViewGroup) prompts;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View prompt = layout.getChildAt(i);
            if (texts(prompt).contains(text)) {
                View target = prompt.findViewById(id);
                // The card action may carry the id from ViewIds rather than R.id, so that id is
                // tried as well before the view is required to exist.
                if (target == null && id == R.id.cardAction) target = prompt.findViewById(app.resources.ids.ViewIds.cardAction);
                assertNotNull("no view " + id + " in the prompt " + text, target);
                target.performClick();
                idle();
                return;
            }
        }
        // Reached only when no prompt matched; the message lists every visible text to show what
        // was there.
        throw new AssertionError("no prompt shows " + text + " in " + texts(prompts));
    }

    @Test
    public void theInboxShowsThePushedCountAndOpensTheNotifications() throws Exception {
        // The backend holds an account with one notification and userId points at it; the pushed
        // intent reports 3, and the prompt must show that pushed count rather than the backend's
        // one.
        String account = backend.server.addAccount("ann@example.org", "secret", "Ann");
        backend.server.addNotification(account, new JSONObject().put("title", "New comment"));
        TorteTor.saveString("userId", account);
        addFrontCamera();
        MainActivity activity = start();

        Intent push = new Intent().putExtra("inbox", "3");
        FBMessagingService.handleIntent(push, activity);
        idle();
        View prompts = activity.findViewById(R.id.promptsLayout);
        assertTrue(texts(prompts), texts(prompts).contains("You have 3 new notifications"));

        // Tapping the card action opens BottomNavigationActivity with notifications set to true,
        // resets the shared inbox count to 0 for all apps and removes the prompt.
        tapPrompt(prompts, "You have 3 new notifications", app.resources.ids.ViewIds.cardAction);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BottomNavigationActivity.class, classOf(opened));
        assertTrue(opened.getBooleanExtra("notifications", false));
        assertEquals(0, TorteTor.getIntForAllApps("inbox", -1));
        assertFalse(texts(prompts).contains("new notifications"));
    }

    @Test
    public void sendErrorReportPostsTheReportToTheBackend() throws Exception {
        // With no camera the send-error button is visible; a click shows Sending... at once, then
        // the test waits for Report Sent! and checks that the first report the backend received
        // says "No camera detected".
        MainActivity activity = start();
        TextView send = activity.findViewById(R.id.sendError);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        assertEquals("Sending...", send.getText().toString());
        await(() -> send.getText().toString().equals("Report Sent!"));
        JSONObject report = backend.server.getErrorReports().get(0);
        assertEquals("No camera detected", report.getString("error"));
    }

    @Test
    public void aStopAndAStartAtOnceLeaveTheMicrophoneRecording() throws Exception {
        MainActivity activity = start();
        // Stop and start run back to back; the test waits until the first recorder is released,
        // then pauses 100 ms so any work left over from the stop has had time to act before the
        // new recorder must be present and recording.
        AudioRecord first = activity._audioRecord;
        assertNotNull(first);
        activity.stopAudioRecord();
        activity.startAudioRecord();
        await("the stopped recorder is released", () -> first.getState() == AudioRecord.STATE_UNINITIALIZED);
        Thread.sleep(100);
        assertNotNull(activity._audioRecord);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, activity._audioRecord.getRecordingState());
        activity.stopAudioRecord();
    }

    @Test
    public void aResumeReleasesTheNoiseTrackItReplaces() {
        // Built through a controller rather than start() so the same screen can be paused and
        // resumed; the flags are set by hand for the same reason start() sets them.
        TorteTor.saveBoolean("hasShownTutorial", true);
        TorteTor.saveBoolean("disclaimerAccepted", true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(screen.get());
        AudioTrack first = screen.get().audioTrack;
        assertNotNull(first);
        // After pause and resume the screen must hold a new AudioTrack, and the old one must be
        // released, which leaves it in STATE_UNINITIALIZED.
        screen.pause().resume();
        assertNotSame(first, screen.get().audioTrack);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
    }

    @Test
    public void aTouchDownLeavesNoTimerThreadBehind() throws Exception {
        MainActivity activity = start();
        // Threads alive before the touch are recorded; the test then waits until no new thread has
        // ScheduledThreadPoolExecutor in its stack, so the tap timer's thread must end on its own.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity.onTouchDown(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.tapPending = false; // the finger is lifted within the 200 ms
        await("the tap timer's thread ends", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(
                e -> !before.contains(e.getKey()) && Arrays.toString(e.getValue()).contains("ScheduledThreadPoolExecutor")));
    }

    @Test
    public void freeTierGatesStayClosed() throws Exception {
        // A free user: FLAG_SECURE must be set on the window, nextStyle sets proLocked, and
        // toggling recording opens the purchase popup instead, leaving recording off and voxStyle
        // at 0.
        MainActivity activity = start();
        assertTrue("screenshots are blocked for a free user",
                (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        activity.nextStyle(null);
        assertTrue(activity.proLocked);
        activity.clickToggleRecording(null);
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class, classOf(popup));
        assertEquals("Customizable Visualiser", popup.getStringExtra("title"));
        assertFalse(org.robolectric.util.ReflectionHelpers.<Boolean>getField(activity, "recording"));
        assertEquals(0, TorteTor.getIntPref("voxStyle", -1));

        // Today's ten free minutes used up: the next start shows the limit overlay, which opens the popup.
        TorteTor.saveString("lastLimitDate", TorteTor.getUtcDate());
        // 600 seconds is exactly ten minutes, and lastLimitDate holds today's UTC date so the
        // stored seconds apply to today.
        TorteTor.saveInt("currentUsageSeconds", 10 * 60);
        MainActivity later = start();
        assertTrue(later.limitReached);
        View overlay = later.findViewById(R.id.limitOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(PurchasePopupActivity.class, nextStarted(later));
    }
}
