/*
 * A Robolectric test plays a post's video in PostPlaybackActivity against the backend's server,
 * then checks the playback controls, liking, and the two ways the screen closes. click() finds a
 * view by its text in the window and clicks the first match. likedAtTheBackend() reads the post's
 * is_liked for an account from the server. Both screens are built from the same intent the post
 * view would send, which carries a Post built from the server's answer.
 */
package com.tortetor.community;

import static com.tortetor.host.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import app.comments.Post;

import com.tortetor.host.Backend;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PostPlaybackActivityTest {
    @Rule
    public final Backend backend = new Backend();

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // get(0) fails the test when no view carries the text.
        found.get(0).performClick();
    }

    private boolean likedAtTheBackend(String postId, String accountId) {
        try {
            // The JSONException becomes unchecked, so the check can run inside await's lambda.
            return backend.server.getPost(postId, accountId).getBoolean("is_liked");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aPostsVideoPlaysPausesSeeksAndTheScreenLikesCommentsAndCloses() throws Exception {
        String ann = backend.logIn("ann@example.com", "secret", "Ann");
        String postId = backend.server.putPost(new JSONObject().put("text", "The mill at night"), ann);
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.hauntd)) {
            backend.server.putVideo(postId, in.readAllBytes()); // a clip of 1 s
        }
        // As the post's view opens it for a post with has_video.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostPlaybackActivity.class)
                .putExtra("post", new Post(backend.server.getPost(postId, ann)));
        ActivityController<PostPlaybackActivity> controller = Robolectric.buildActivity(PostPlaybackActivity.class, intent).setup();
        PostPlaybackActivity screen = controller.get();
        // The player's item is the post's video URL under the base URL, "/post/<id>/video".
        assertEquals(TorteTor.baseUrl + "/post/" + postId + "/video", screen.player.getCurrentMediaItem().localConfiguration.uri.toString());
        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        // The poll moves the seek bar (in seconds) as the video plays; then the spinner and the bars go.
        await("played to the end", () -> {
            // Each poll advances the main looper by 100 ms so the screen's periodic updates run;
            // for the clip, the end shows as max 1 and progress 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return seekBar.getMax() == 1 && seekBar.getProgress() == 1;
        });
        assertFalse(screen.findViewById(R.id.loadingSpinner).isShown());
        assertFalse(screen.findViewById(R.id.overlayBar).isShown());
        // A tap on the player brings the overlay and the controls back.
        screen.findViewById(R.id.playerView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.findViewById(R.id.overlayBar).isShown() && screen.findViewById(R.id.controlsBar).isShown());

        // The play button toggles playWhenReady: the first click pauses and the second plays.
        screen.findViewById(R.id.playButton).performClick();
        assertFalse(screen.player.getPlayWhenReady());
        screen.findViewById(R.id.playButton).performClick();
        assertTrue(screen.player.getPlayWhenReady());
        // The seek happens between start and stop of tracking, as a drag would, and moves the
        // player to 0 ms.
        screen.onStartTrackingTouch(seekBar);
        seekBar.setProgress(0);
        screen.onStopTrackingTouch(seekBar);
        assertEquals(0, screen.player.getCurrentPosition());

        screen.findViewById(R.id.likeButton).performClick();
        await("liked", () -> likedAtTheBackend(postId, ann));
        // An unlike that the backend refuses (the session has ended) is taken back.
        TorteTor.logoutWithError();
        screen.findViewById(R.id.likeButton).performClick();
        // The unlike shows at once in the screen's post, before the backend answers; the refusal
        // then sets isLiked back.
        assertFalse(screen.post.isLiked);
        await("taken back", () -> screen.post.isLiked);

        // "Comment" finishes the screen and returns the post in the result intent, still liked.
        click(screen, "Comment");
        assertTrue(screen.isFinishing());
        Post returned = shadowOf(screen).getResultIntent().getParcelableExtra("post");
        assertEquals(postId, returned.postId);
        assertTrue(returned.isLiked);
        // The first screen is destroyed before a second one is built from the same intent.
        controller.destroy();

        PostPlaybackActivity other = Robolectric.buildActivity(PostPlaybackActivity.class, intent).setup().get();
        // "Close" also finishes the screen.
        click(other, "Close");
        assertTrue(other.isFinishing());
    }
}
