/*
 * Drives the Library tab of BottomNavigationActivity under Robolectric on a 360 x 640 dp screen.
 * record writes tiny .mp4 files into the app's recordings folder with set modified times and gives
 * each one a 4 x 4 first frame. openLibrary starts the host and waits until the list has a row,
 * and the other helpers tap row buttons, toggle selection and answer the latest AlertDialog. The
 * tests cover the list's order and rows, thumbnails, playback, renaming, deleting, saving,
 * sharing, and the purchase offer that guards actions on several videos. Purchases are cleared
 * after each test.
 */
package com.tortetor.videolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.android.billingclient.api.BillingClient;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.billing.TestStore;
import com.tortetor.host.Device;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.ui.VideoViewSurfaceView;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.MainActivity;
import com.tortetor.vox.R;

import app.videolist.VideoListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The Library tab of the community host: the main screen's recordings, played, renamed, deleted, saved and shared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone's screen, where three rows show
public class LibraryTest {
    /**
     * The application context; record, the playback intents and the save test's content resolver
     * all use it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder that record writes into and the tests read back; the share test expects its files
     * under the file provider's recordings path.
     */
    private final File folder = new File(context.getFilesDir(), "recordings");
    /**
     * Set by openLibrary; a test that never calls it must not use the helpers that read host or
     * list.
     */
    private BottomNavigationActivity host;
    private ListView list;

    @After
    public void tearDown() {
        // Sets the billing client's test purchases to none, so a subscription made in one test
        // does not carry into the next.
        BillingClient.setPurchasesForTest();
    }

    /** A recording as the main screen leaves it, written at the given minute, whose first frame the device can take. */
    private File record(String name, int minute) throws Exception {
        // mkdirs does nothing when the folder already exists, so several recordings can be made in
        // a row.
        folder.mkdirs();
        File file = new File(folder, name + ".mp4");
        // The content is the name's bytes, so each file differs and the save test can compare the
        // gallery copy byte for byte.
        Files.write(file.toPath(), name.getBytes());
        // Times are whole minutes after a fixed base, so a higher minute means newer. Minute 3
        // lies 180,000 ms after the base and sorts above minute 2.
        file.setLastModified(1_700_000_000_000L + minute * 60_000L);
        // The frame the retriever gives for time 0 of this Uri; its width of 4 is what the
        // thumbnail checks look for.
        ShadowMediaMetadataRetriever.addFrame(context, Uri.fromFile(file), 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** Opens the community host with the intent that starts it (the main screen's Library button's, or a plain one). */
    private void openLibrary(Intent start) throws Exception {
        // start may be null, which starts the host with a plain intent.
        host = Robolectric.buildActivity(BottomNavigationActivity.class, start).setup().get();
        Device.idle();
        list = host.findViewById(R.id.videoList);
        // Any row counts, including the empty-list row, so this also returns when there are no
        // recordings.
        Device.await("the list loads", () -> list.getChildCount() > 0);
    }

    /**
     * Labels of the rows now laid out, top down. Rows without FileNameLabel, such as the
     * empty-list row, are skipped, and rows scrolled off screen are not seen.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.FileNameLabel);
            if (label != null) names.add(label.getText().toString());
        }
        return names;
    }

    /**
     * Clicks a view inside the laid-out row at that index, then idles so the click's effects have
     * run.
     */
    private void tap(int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
        Device.idle();
    }

    /** Taps a button of the bar that the select toggle shows. */
    private void action(int id) {
        host.findViewById(R.id.actionBar).findViewById(id).performClick();
        Device.idle();
    }

    /**
     * Toggles selection mode, then checks the given rows. With no rows it only toggles, which is
     * how the rename test leaves selection mode.
     */
    private void select(int... rows) {
        host.findViewById(R.id.selectButton).performClick();
        Device.idle();
        for (int row : rows) tap(row, R.id.checkButton);
    }

    /**
     * The AlertDialog shown last, or null when none has been shown.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns null when no dialog exists, so await can poll it before one appears.
     */
    private static String message() {
        return dialog() == null ? null : shadowOf(dialog()).getMessage().toString();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        Device.idle();
    }

    /**
     * Subscribes through a fresh TestStore with the monthly product id; the actions on several
     * videos need it.
     */
    private static void subscribe() throws Exception {
        new TestStore().subscribe("monthly_subscription_vox");
    }

    @Test
    public void listsTheRecordingsNewestFirstWithNameDateAndThumbnail() throws Exception {
        // Written out of order (minutes 1, 3 and 2), so the expected order comes from the modified
        // times and not from writing order or name.
        record("vox_old", 1);
        File newest = record("vox_new", 3);
        record("vox_mid", 2);
        // Marks the tutorial as shown and the disclaimer as accepted before MainActivity starts;
        // DisclaimerActivityTest shows that the second flag is what accepting saves.
        TorteTor.saveBoolean("hasShownTutorial", true);
        TorteTor.saveBoolean("disclaimerAccepted", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the activities MainActivity started on its own, so the next one read is the
        // Library button's.
        shadowOf(main.get()).clearNextStartedActivities();
        main.get().findViewById(R.id.libraryButton).performClick();
        main.pause(); // the host covers it, which ends its sound loops
        // The host is opened with exactly the intent the main screen started.
        openLibrary(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(Arrays.asList("vox_new", "vox_mid", "vox_old"), names());
        TextView date = list.getChildAt(0).findViewById(R.id.dateLabel);
        // The expected text is formatted from the same modified time in the default locale and
        // zone, so it matches whatever zone the run uses.
        assertEquals(new SimpleDateFormat("E, dd MMM yyyy, hh:mm aa").format(new Date(newest.lastModified())), date.getText().toString());
        ImageView icon = list.getChildAt(0).findViewById(R.id.PreviewIcon);
        Device.await("the thumbnail shows", () -> icon.getDrawable() != null);
        // Width 4 is the frame that record registered, so the thumbnail came from the retriever.
        assertEquals(4, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void withNoRecordingTheEmptyRowShows() throws Exception {
        openLibrary(null);
        // With no recordings the list holds one row, the empty message.
        assertEquals(1, list.getChildCount());
        assertEquals("No videos yet. Record one on the main screen.", ((TextView) list.getChildAt(0)).getText().toString());
        record("vox_a", 1); // a list read afterwards has it, and the empty row comes back as the row to reuse
        ((VideoListAdapter) list.getAdapter()).setVideos(TorteTor.getReadableVideosList(context));
        Device.idle();
        assertEquals(Arrays.asList("vox_a"), names());
    }

    @Test
    public void aLateThumbnailDoesNotShowOnARowReusedForAnotherVideo() throws Exception {
        File older = record("vox_a", 1);
        File newer = record("vox_b", 2);
        openLibrary(null);
        // Both thumbnails are first loaded into the image cache, keyed by file path.
        Device.await("both thumbnails are cached", () -> TorteTor.getInstance().imageCache.getBitmap(older.getPath()) != null
                && TorteTor.getInstance().imageCache.getBitmap(newer.getPath()) != null);
        // vox_a's entry is dropped and an 8 x 8 frame is registered for it, so its next load can
        // be told apart from the 4 x 4 one shown for vox_b.
        TorteTor.getInstance().imageCache.remove(older.getPath());
        ShadowMediaMetadataRetriever.addFrame(context, Uri.fromFile(older), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        // Position 1 is vox_a, the older video, since the list is newest first; a null convert
        // view builds a new row and starts its thumbnail load.
        View row = adapter.getView(1, null, list); // vox_a, whose thumbnail loads
        adapter.getView(0, row, list); // the row is reused for vox_b before it arrives
        Device.await("vox_a's thumbnail arrives", () -> TorteTor.getInstance().imageCache.getBitmap(older.getPath()) != null);
        ImageView icon = row.findViewById(R.id.PreviewIcon);
        // Still 4 px wide: the row shows vox_b's thumbnail, not the 8 px one of vox_a that arrived
        // after the row was reused.
        assertEquals(4, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theSeekBarFollowsThePlaybackAgainWhenTheUserReturnsToThePlayer() throws Exception {
        File video = record("vox_clip", 1);
        // For this path the player reports a 20,000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer made is collected, so the test can tell the first player from the one
        // made on return.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class,
                new Intent(context, PlaybackActivity.class).putExtra("path", video.getAbsolutePath())).setup();
        VideoViewSurfaceView surface = controller.get().findViewById(R.id.videoView);
        Set<SurfaceHolder.Callback> callbacks = shadowOf(surface).getFakeSurfaceHolder().getCallbacks();
        // The fake holder never creates a surface by itself; calling each callback plays the
        // window's part.
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(surface.getHolder());
        Device.await("the video plays", () -> players.size() == 1 && players.get(0).isPlaying());
        controller.pause().stop(); // the user leaves: the window takes the surface away, and gives it back on return
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceDestroyed(surface.getHolder());
        controller.restart().resume();
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(surface.getHolder());
        // A second player is expected: the one made when the surface came back.
        Device.await("the video plays again", () -> players.size() == 2 && players.get(1).isPlaying());
        // Three seconds of main-looper time pass, so playback advances and the bar's updates can
        // run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        SeekBar bar = controller.get().findViewById(R.id.seekBar);
        Device.await("the bar follows the playback", () -> bar.getProgress() > 0);
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingAVideoPlaysItWithPauseRewindSeekAndClose() throws Exception {
        File video = record("vox_clip", 1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openLibrary(null);
        // Clicks the first row, the only video, through the list's item click.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The started intent carries the file's absolute path under path.
        assertEquals(video.getAbsolutePath(), intent.getStringExtra("path"));

        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        PlaybackActivity player = controller.get();
        VideoViewSurfaceView surface = player.findViewById(R.id.videoView);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder()); // the window's part: the surface exists
        }
        SeekBar bar = player.findViewById(R.id.seekBar);
        // Once the player is prepared, the bar's maximum becomes the 20,000 ms duration.
        Device.await("the video is prepared", () -> bar.getMax() == 20_000);
        MediaPlayer media = players.get(0);
        assertTrue(media.isPlaying());

        Button play = player.findViewById(R.id.playButton);
        play.performClick();
        Device.idle();
        assertFalse(media.isPlaying());
        // Drawables are compared by constant state, since each getDrawable call returns a new
        // object for the same resource.
        assertSame(AppCompatResources.getDrawable(player, R.drawable.play).getConstantState(), play.getBackground().getConstantState());
        play.performClick();
        Device.idle();
        assertTrue(media.isPlaying());
        assertSame(AppCompatResources.getDrawable(player, R.drawable.pause).getConstantState(), play.getBackground().getConstantState());

        // 8 s of playback pass, and rewinding then lands near 3,000 ms: the rewind steps back
        // about 5 s (8,000 - 5,000), with 300 ms of slack.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        player.rewindButton(null);
        Device.idle();
        assertEquals(3_000, media.getCurrentPosition(), 300);

        // A user's drag is played out through the bar's own listener: start, progress 15,000,
        // stop. The player is expected to seek to the bar's position on the stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(15_000);
        drag.onStopTrackingTouch(bar);
        Device.idle();
        assertEquals(15_000, media.getCurrentPosition(), 300);

        player.cancelButton(null);
        assertTrue(player.isFinishing());
        // Takes the activity through to destroy before the test ends.
        controller.pause().stop().destroy();
    }

    @Test
    public void renamesOneVideoAndSeveralAtOnceWithCountersForTakenNames() throws Exception {
        record("vox_a", 1);
        record("vox_b", 2);
        record("vox_c", 3);
        openLibrary(null);
        // Selection mode with row 0 checked, then rename from the action bar.
        select(0);
        action(R.id.renameButton);
        answer(DialogInterface.BUTTON_POSITIVE); // OK on the name as it was renames nothing, here and on the row
        // With no rows, select only toggles selection mode off.
        select();
        tap(0, R.id.renameButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("vox_c", "vox_b", "vox_a"), names());
        tap(0, R.id.renameButton);
        // The dialog offers the current name without its .mp4 extension.
        EditText input = dialog().findViewById(R.id.renameInput);
        assertEquals("vox_c", input.getText().toString());
        input.setText("trip");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("trip", "vox_b", "vox_a"), names());

        // Row 1 is vox_b. It is given trip.mp4, a name already in use, so it becomes trip_0, and
        // the label shows no extension.
        tap(1, R.id.renameButton);
        ((EditText) dialog().findViewById(R.id.renameInput)).setText("trip.mp4");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("trip", "trip_0", "vox_a"), names());

        subscribe(); // several at once is a subscriber's
        // Rows 1 and 2, trip_0 and vox_a, are renamed together to day.
        select(1, 2);
        action(R.id.renameButton);
        ((EditText) dialog().findViewById(R.id.renameInput)).setText("day");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Names are numbered oldest first, and the files keep their modified times: vox_a (minute
        // 1) becomes day_1of2, trip_0 (minute 2) becomes day_2of2, and trip stays first at minute
        // 3.
        assertEquals(Arrays.asList("trip.mp4", "day_2of2.mp4", "day_1of2.mp4"), Arrays.asList(
                TorteTor.getReadableVideosList(context).stream().map(v -> v.name).toArray()));
        // Renaming moves the file, so the old name is gone from disk.
        assertFalse(new File(folder, "vox_a.mp4").exists());
    }

    @Test
    public void selectAllInSelectionModeChecksEveryVideoAndKeepsTheActionBar() throws Exception {
        record("vox_a", 1);
        record("vox_b", 2);
        openLibrary(null);
        select(0);
        ((LibraryFragment) host.getSupportFragmentManager().findFragmentById(R.id.navigationContainer)).updateSelectAll();
        Device.idle();
        assertEquals(View.VISIBLE, host.findViewById(R.id.actionBar).getVisibility());
        // Row 1, never tapped, shows its check button too, and both videos count as selected.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.checkButton).getVisibility());
        assertEquals(2, ((VideoListAdapter) list.getAdapter()).countSelected());
    }

    @Test
    public void deletesTheSelectedVideoAfterConfirmation() throws Exception {
        File old = record("vox_a", 1);
        record("vox_b", 2);
        openLibrary(null);
        // Row 1 is vox_a, the older recording.
        select(1);
        action(R.id.deleteButton);
        assertEquals("Delete the selected files?", shadowOf(dialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The list reloads after the delete, so the test waits for the new contents.
        Device.await("the list reloads", () -> names().equals(Arrays.asList("vox_b")));
        assertFalse(old.exists());
    }

    @Test
    public void savesOneAndSeveralToTheGalleryAndReportsWhatFailed() throws Exception {
        File older = record("vox_a", 1);
        File newer = record("vox_b", 2);
        Map<Integer, ByteArrayOutputStream> gallery = new HashMap<>();
        // Gallery entries 1 to 3 each get a buffer, made on first write. The checks expect the
        // single save in entry 1 and the one file the bulk save writes in entry 2.
        for (int id = 1; id <= 3; id++) {
            int entry = id;
            shadowOf(context.getContentResolver()).registerOutputStreamSupplier(
                    Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)),
                    () -> gallery.computeIfAbsent(entry, key -> new ByteArrayOutputStream()));
        }
        openLibrary(null);
        // Row 0 is vox_b, the newer video; its bytes must arrive in gallery entry 1.
        tap(0, R.id.SaveButton);
        Device.await(() -> "Saved to the gallery.".equals(message()));
        assertArrayEquals(Files.readAllBytes(newer.toPath()), gallery.get(1).toByteArray());

        older.delete(); // gone since the list was read
        // The row still lists vox_a, so the save is attempted and reports failure.
        tap(1, R.id.SaveButton);
        Device.await(() -> "The video could not be saved.".equals(message()));

        subscribe();
        // Both rows are selected: vox_a fails again and only vox_b is written, so the message
        // counts one failure.
        select(0, 1);
        action(R.id.saveButton);
        Device.await(() -> "1 files could not be saved.".equals(message()));
        assertArrayEquals(Files.readAllBytes(newer.toPath()), gallery.get(2).toByteArray());
    }

    @Test
    public void sharesOneAndSeveralAsContentUrisOfTheFileProvider() throws Exception {
        record("vox_a", 1);
        record("vox_b", 2);
        openLibrary(null);
        tap(0, R.id.ShareButton);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content Uri under the app's file provider authority and recordings path, not a file
        // Uri.
        assertEquals("content://com.tortetor.vox.fileprovider/recordings/vox_b.mp4", uri.toString());

        subscribe();
        select(0, 1);
        // With a subscription, both selected files go out in one SEND_MULTIPLE, newest first as
        // the list shows them.
        action(R.id.shareButton);
        send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(uri, Uri.parse("content://com.tortetor.vox.fileprovider/recordings/vox_a.mp4")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aFreeUserIsOfferedThePurchaseForBulkActionsUntilTheStoreReportsOne() throws Exception {
        record("vox_a", 1);
        record("vox_b", 2);
        // The store is made without a subscription, so the user is a free user.
        TestStore store = new TestStore();
        openLibrary(null);
        select(0, 1);
        action(R.id.deleteButton);
        // The bulk delete shows the offer instead of the confirmation.
        assertEquals("Editing several videos at once is a premium feature. Subscribe to unlock it.", message());
        // OK opens PurchasePopupActivity; no subscription comes of it, and both files stay.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PurchasePopupActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TorteTor.isSubscribed());
        assertEquals(2, folder.list().length);

        store.subscribe("monthly_subscription_vox");
        // The selection survived the offer, so the delete button acts on both rows without
        // selecting them again.
        action(R.id.deleteButton);
        assertEquals("Delete the selected files?", shadowOf(dialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The deletion is awaited by polling the folder until it is empty.
        Device.await("both are deleted", () -> folder.list().length == 0);
    }
}
