/*
 * Drives MainActivity's SoundEngineView through a fake microphone and through touch events. A
 * custom ShadowAudioRecord source feeds a sine wave, so the test can watch the 16 band levels
 * follow the frequency; a denied microphone switches the view to 14 noise bars. The customize
 * panel steps through VisualStyles.PRESETS and sets the colour slider and border. These choices
 * must survive a restart through TorteTor preferences, and Reset must clear them. A last test
 * checks tap, hold and drag gestures on the view. Screens come from SoundFixtures.startMainScreen
 * and are closed with finish, and changes that arrive later are waited for with Device.await.
 */
package com.tortetor.vox;

import com.tortetor.host.Device;
import static com.tortetor.host.Device.await;
import static com.tortetor.vox.SoundFixtures.finish;
import static com.tortetor.host.Device.idle;
import static com.tortetor.vox.SoundFixtures.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortetor.host.Backend;
import com.tortetor.host.GlHost;
import com.tortetor.ui.ColorSlider;
import com.tortetor.utils.TorteTor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VisualiserTest {
    @Rule
    public final Backend backend = new Backend();

    /** The microphone hears a sine of this frequency at half of full scale (0 Hz: silence); counts the reads. */
    private static void microphoneHears(double frequency, AtomicInteger reads) {
        // A one-element array lets the anonymous source carry the phase across reads, since a
        // captured local double cannot be reassigned inside it.
        double[] phase = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Writes 16-bit little-endian PCM, two bytes per sample with the low byte first.
                // The condition i + 1 < end stops before a lone trailing byte when sizeInBytes is
                // odd.
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    // Half of Short.MAX_VALUE puts the peak near 16383. At frequency 0, sin stays
                    // at 0, so every sample is silence.
                    short sample = (short) (0.5 * Short.MAX_VALUE * Math.sin(phase[0]));
                    // Phase step per sample at 44100 Hz; for example, 5000 Hz advances
                    // 2π·5000/44100 ≈ 0.712 radians per sample.
                    phase[0] += 2 * Math.PI * frequency / 44100.0;
                    audioData[i] = (byte) sample;
                    audioData[i + 1] = (byte) (sample >> 8);
                }
                reads.incrementAndGet();
                // The whole requested size is reported as read, so the recorder never sees a short
                // read.
                return sizeInBytes;
            }
        });
    }

    /**
     * The largest level, starting from 0, so an empty array or one with only negative levels gives
     * 0.
     */
    private static float highest(float[] levels) {
        float highest = 0;
        for (float level : levels) highest = Math.max(highest, level);
        return highest;
    }

    @Test
    public void theBandsFollowTheMicrophoneAndNoiseBarsRunWithoutIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AtomicInteger reads = new AtomicInteger();
        microphoneHears(0, reads);
        ActivityController<MainActivity> screen = startMainScreen();
        SoundEngineView view = screen.get().soundView;
        // Waiting for more than 20 reads gives the analysis time to settle on silence before the
        // levels are checked.
        await("the microphone is read", () -> reads.get() > 20);
        assertEquals(16, view.levels.length);
        assertTrue(Arrays.toString(view.levels), highest(view.levels) < 0.05f);

        // 16 bands over 0..22050 Hz: 5000 Hz lies in band 3.
        microphoneHears(5000, reads);
        // Each band spans 22050/16 ≈ 1378 Hz, so band 3 covers about 4134 to 5513 Hz and holds the
        // 5000 Hz tone.
        await("band 3 rises", () -> view.levels[3] > 0.8f);
        // A snapshot, because the view keeps rewriting its levels while the loop checks them.
        float[] levels = view.levels.clone();
        for (int band = 0; band < 16; band++) {
            if (band != 3) assertTrue(Arrays.toString(levels), levels[band] < 0.2f);
        }
        finish(screen);

        // Without the microphone the noise bars run: 14 random bars, the low ones rising.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> noMicrophone = startMainScreen();
        SoundEngineView noiseView = noMicrophone.get().soundView;
        // The wait needs both the switch to 14 bars and some bar rising, since the bars start low.
        await("noise bars rise", () -> noiseView.levels.length == 14 && highest(noiseView.levels) > 0.05f);
        finish(noMicrophone);
    }

    /** The view in the tree under root that shows this text. */
    private static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The renderer's private style field is read by reflection to show that the renderer, and not
     * only the view, got the new preset.
     */
    private static VisualStyles.Style drawnStyle(SoundEngineView view) {
        return ReflectionHelpers.getField(view.renderer, "style");
    }

    @Test
    public void customizingChangesTheVisualiserAndIsKept() throws Exception {
        ActivityController<MainActivity> screen = startMainScreen();
        MainActivity activity = screen.get();
        SoundEngineView view = activity.soundView;
        activity.findViewById(R.id.menu).findViewById(R.id.menuCustomize).performClick();
        View panel = activity.findViewById(R.id.layoutControl);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Next moves from preset 0 to preset 1 and stores index 1 under "voxStyle".
        withText(panel, "Next").performClick();
        assertEquals(VisualStyles.PRESETS[1], view.style);
        assertEquals(VisualStyles.PRESETS[1], drawnStyle(view));
        assertEquals(1, TorteTor.getIntPref("voxStyle", -1));
        withText(panel, "Previous").performClick();
        // Two steps back from 1 reach 0 and then wrap to preset 3.
        withText(panel, "Previous").performClick();
        assertEquals("the styles wrap around", VisualStyles.PRESETS[3], view.style);
        assertEquals(3, TorteTor.getIntPref("voxStyle", -1));
        assertEquals(TorteTor.getLocalizedString(activity, "StyleNeon"), ((TextView) activity.findViewById(R.id.styleDescription)).getText().toString());

        ColorSlider colors = activity.findViewById(R.id.colorSlider);
        int plain = view.color;
        // Half the slider range is stored as the fraction 0.5 under "color". The stop-tracking
        // callback is fired by hand because setProgress alone does not end a touch.
        colors.setProgress(colors.getMax() / 2);
        shadowOf(colors).getOnSeekBarChangeListener().onStopTrackingTouch(colors);
        assertEquals(colors.getSelectedColor(), view.color);
        assertNotEquals(plain, view.color);
        assertEquals(0.5f, TorteTor.getFloat("color", 0), 0.01f);

        // The border button turns the background off and stores false under "border".
        activity.findViewById(R.id.border).performClick();
        assertFalse(view.showBackground);
        assertFalse(TorteTor.getBoolean("border", true));
        // Draws one frame with the changed style and background before the screen closes.
        GlHost.drawFrame(activity);
        finish(screen);

        // The next start shows the kept style and border; reset brings back the plain visualiser.
        ActivityController<MainActivity> again = startMainScreen();
        MainActivity next = again.get();
        assertEquals(VisualStyles.PRESETS[3], next.soundView.style);
        assertFalse(next.soundView.showBackground);
        withText(next.findViewById(R.id.layoutControl), "Reset").performClick();
        assertEquals(VisualStyles.PRESETS[0], next.soundView.style);
        assertTrue(next.soundView.showBackground);
        // Reset also moves the slider back to 0 and writes the defaults to the preferences checked
        // below.
        assertEquals(0, ((ColorSlider) next.findViewById(R.id.colorSlider)).getProgress());
        assertEquals(0, TorteTor.getIntPref("voxStyle", -1));
        assertEquals(0f, TorteTor.getFloat("color", -1), 0);
        assertTrue(TorteTor.getBoolean("border", false));
        finish(again);
    }

    /**
     * A single-pointer event at x with a fixed y of 400. idle() runs the posted work, so the view
     * has handled the event before the next step.
     */
    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 400, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A finger put down at fromX and lifted at toX at once; then its 200 ms hold timer runs out. */
    private static void swipe(View view, float fromX, float toX) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, fromX);
        touch(view, MotionEvent.ACTION_UP, toX);
        // The 250 ms sleep outlasts the 200 ms hold timer, so the next touch starts with no timer
        // pending.
        Thread.sleep(250);
    }

    @Test
    public void aTapTogglesTheMixerAHoldMutesAndADragChangesTheStyleWhileCustomizing() throws Exception {
        ActivityController<MainActivity> screen = startMainScreen();
        MainActivity activity = screen.get();
        View view = activity.soundView;
        View mixer = activity.findViewById(R.id.mixerpanel);

        // Down and up at the same point is a tap, which shows the mixer; a second tap hides it
        // again.
        swipe(view, 500, 500);
        assertEquals(View.VISIBLE, mixer.getVisibility());
        swipe(view, 500, 500);
        assertEquals(View.GONE, mixer.getVisibility());

        // Held past 200 ms: muted until the finger lifts.
        touch(view, MotionEvent.ACTION_DOWN, 500);
        // The hold timer fires on its own schedule, so the test polls for the mute instead of
        // checking at once.
        await("the hold mutes", () -> activity.muted);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.muteIndicator).getVisibility());
        touch(view, MotionEvent.ACTION_UP, 500);
        assertFalse(activity.muted);
        // A hold does not count as a tap, so lifting the finger leaves the mixer hidden.
        assertEquals(View.GONE, mixer.getVisibility());

        // A drag changes nothing until the customize panel is open; then left is next, right previous.
        swipe(view, 500, 300);
        // With the panel closed, a 200-pixel drag to the left leaves the style at preset 0.
        assertEquals(VisualStyles.PRESETS[0], activity.soundView.style);
        activity.setLayoutOpen(true);
        // A drag left from 500 to 300 steps to the next preset (0 to 1); the drag right from 300
        // to 500 below steps back to 0.
        swipe(view, 500, 300);
        assertEquals(VisualStyles.PRESETS[1], activity.soundView.style);
        swipe(view, 300, 500);
        assertEquals(VisualStyles.PRESETS[0], activity.soundView.style);
        // Each swipe lifts the finger at once, before the 200 ms hold timer runs out, so none of
        // them mutes.
        assertFalse(activity.muted);
        finish(screen);
    }
}
