/*
 * Opens TutorialActivity at each of its six pages through the "page" intent extra and checks what
 * each one shows. Every page needs its title, a description prefix and a "Next" label. Pages 0 to
 * 3 must show a looping video, pages 4 and 5 a still image, and only the last page may request
 * permissions. After the walk the test sets the "hasShownTutorial" preference and checks that a
 * newly opened page finishes at once.
 */
package com.tortetor.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tortetor.utils.TorteTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;
import java.util.List;

/** What MainActivityTest's first-start walk leaves out: each page's media and texts, and its permission page. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    /**
     * Expected title and description start per page index. Descriptions are matched only by
     * prefix, so text after the prefix can change without failing the test.
     */
    private static final String[][] TEXTS = {
            {"TorteTor VOX", "Vox turns the room around you into sound"},
            {"How it works?", "Vox sweeps through radio snippets"},
            {"How is it used?", "Hold the phone still"},
            {"Debunking your evidence", "Play your recording back"},
            {"You're nearly ready", "Vox needs the camera and the microphone"},
            {"You're ready!", "Tap record to start"},
    };

    /**
     * Builds a new activity for the given index and runs it through create, start and resume with
     * setup(), so the assertions see the page after resume.
     */
    private static TutorialActivity page(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("page", index);
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    private static String text(TutorialActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void eachPageShowsItsMediaAndTextsTheLastAsksForThePermissionsAndOnceShownItStaysClosed() {
        // Six pages, one per row of TEXTS; a row added to TEXTS is not checked unless this bound
        // grows with it.
        for (int index = 0; index < 6; index++) {
            TutorialActivity page = page(index);
            assertEquals(TEXTS[index][0], text(page, R.id.tutorialTitle));
            assertTrue(text(page, R.id.tutorialDescription), text(page, R.id.tutorialDescription).startsWith(TEXTS[index][1]));
            assertEquals("Next", text(page, R.id.nextLabel));
            VideoView video = page.findViewById(R.id.videoPlayer);
            ImageView image = page.findViewById(R.id.imagePlayer);
            if (index < 4) {
                // The first four pages loop the tutorial video (a raw resource).
                assertEquals(View.GONE, image.getVisibility());
                ShadowVideoView player = shadowOf(video);
                // The expected URI joins the package scheme prefix and the integer id of
                // R.raw.hauntd.
                assertEquals("android.resource://com.tortetor.vox/" + R.raw.hauntd, player.getVideoURIString());
                MediaPlayer media = new MediaPlayer();
                // The shadow never prepares the video itself, so the prepared listener is fired by
                // hand with a fresh MediaPlayer. The page's listener must turn looping on for
                // whatever player it is given.
                player.getOnPreparedListener().onPrepared(media);
                assertTrue(media.isLooping());
                assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
                assertNotNull(page.reverbPlayer);
            } else {
                assertEquals(View.GONE, video.getVisibility());
                assertEquals(View.VISIBLE, image.getVisibility());
                assertNotNull(image.getDrawable());
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
            // Only index 5 asks; index 4 names the camera and microphone in its text but must not
            // request them yet.
            if (index < 5) {
                assertNull("page " + index + " asks for nothing", asked);
            } else {
                // containsAll lets the request carry further permissions besides these two.
                assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(
                        List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)));
            }
        }

        // Once it was shown, a page that is still opened closes at once.
        TorteTor.saveBoolean("hasShownTutorial", true);
        // The flag is read when a page opens, so the same page(0) that passed above now finishes
        // during setup.
        assertTrue(page(0).isFinishing());
    }
}
