/*
 * Opens RadioTunerActivity the way the main screen does, by setting the launchRadioTuner flag
 * after the station list is decrypted. It then checks that the tuner's track rows follow its five
 * sliders and that destroying the screen empties its adapter. rows lays out the list at a fixed
 * size so its rows exist as child views, and slide sets a bar and reports the end of a touch.
 */
package com.tortetor.vox;

import com.tortetor.host.Device;
import static com.tortetor.host.Device.await;
import static com.tortetor.vox.SoundFixtures.finish;
import static com.tortetor.host.Device.idle;
import static com.tortetor.vox.SoundFixtures.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.host.Backend;
import com.tortetor.utils.TorteTor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTunerActivityTest {
    @Rule
    public final Backend backend = new Backend();

    /** "name value" of each row the list shows. */
    private static List<String> rows(RecyclerView list) {
        // A RecyclerView has no child rows until it is measured and laid out, so this gives it a
        // fixed 1080 by 1200 pixel size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1200);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.trackName)).getText() + " " + ((TextView) row.findViewById(R.id.trackValue)).getText());
        }
        return rows;
    }

    private static void slide(SeekBar bar, float fraction) {
        // The fraction is turned into progress by rounding fraction times the bar's maximum.
        bar.setProgress(Math.round(fraction * bar.getMax()));
        // setProgress does not report a touch, so the listener's stop-tracking call is made by
        // hand, and the looper then runs.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    @Test
    public void theTunerOpensFromTheMainScreenListsItsTracksFollowsItsSlidersAndReleasesOnLeaving() throws Exception {
        // The main screen opens the tuner when asked to, once the station list is decrypted.
        ActivityController<MainActivity> main = startMainScreen();
        await("the station list is decrypted", TorteTor::isRadioTunerAvailable);
        TorteTor.saveBoolean("launchRadioTuner", true);
        // Pausing and resuming makes the main screen read the flag again; it then starts the tuner
        // and clears the flag.
        main.pause().resume();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RadioTunerActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(TorteTor.getBoolean("launchRadioTuner", true));
        finish(main);

        ActivityController<RadioTunerActivity> screen = Robolectric.buildActivity(RadioTunerActivity.class, opened).setup();
        RadioTunerActivity tuner = screen.get();
        RecyclerView list = tuner.findViewById(R.id.trackRecyclerView);
        assertEquals(List.of("Frequency 0.00", "Pitch 0.00", "Gain 1.00", "Tone 0.00", "Volume 1.00"), rows(list));

        slide(tuner.findViewById(R.id.frequencySeekBar), 0.25f);
        slide(tuner.findViewById(R.id.pitchSeekBar), 0.5f);
        slide(tuner.findViewById(R.id.gainSeekBar), 1.0f);
        slide(tuner.findViewById(R.id.toneSeekBar), 0.75f);
        slide(tuner.findViewById(R.id.volumeSeekBar), 0.0f);
        // The shown values are not the raw fractions: the full gain slider reads 1.10 and an empty
        // volume slider reads 0.80.
        assertEquals(List.of("Frequency 0.25", "Pitch 0.50", "Gain 1.10", "Tone 0.75", "Volume 0.80"), rows(list));

        screen.pause().stop().destroy();
        // Leaving the screen empties the tuner's adapter.
        assertEquals(0, tuner.adapter.getItemCount());
    }
}
