/*
 * Drives the main screen's sound path end to end under Robolectric: a magnetometer reading fires a
 * trigger, a station stream or a cached snippet is fetched from the local stream and backend
 * servers, and it is played through ReverbPlayer's effects. Fixtures from SoundFixtures build the
 * screen, send sensor readings, make WAV tones and record every MediaPlayer the app creates. The
 * tests also cover which sensor is chosen, mixer sliders for subscribers and free users, the mute
 * and speech checks before a snippet starts, and whether the helper threads end. Each test starts
 * a fresh stream server in setUp and stops it, along with the billing state, in tearDown.
 */
package com.tortetor.vox;

import com.tortetor.host.Device;
import static com.tortetor.vox.SoundFixtures.addSensor;
import static com.tortetor.host.Device.await;
import static com.tortetor.vox.SoundFixtures.cachePlayers;
import static com.tortetor.vox.SoundFixtures.finish;
import static com.tortetor.host.Device.idle;
import static com.tortetor.vox.SoundFixtures.path;
import static com.tortetor.vox.SoundFixtures.recordPlayers;
import static com.tortetor.vox.SoundFixtures.sendReading;
import static com.tortetor.vox.SoundFixtures.serveStations;
import static com.tortetor.vox.SoundFixtures.startMainScreen;
import static com.tortetor.vox.SoundFixtures.wavTone;
import static com.tortetor.vox.SoundFixtures.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.util.Base64;
import android.view.View;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.tortetor.host.Backend;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.streams.StreamServer;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import support.AppKeys;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * A JUnit rule; its server field is filled with the stations in setUp.
     */
    @Rule
    public final Backend backend = new Backend();
    private StreamServer streams;

    @Before
    public void setUp() throws Exception {
        // Started before serveStations, which needs its base URL to rewrite each station's url.
        streams = StreamServer.start();
        serveStations(streams, backend.server);
        // Granted before any screen starts, so the main screen can open its camera and microphone
        // paths without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Clears the billing key and secret that subscribe() sets, and the purchases, so a later
        // test starts as a free user.
        AppKeys.billingKey = "";
        AppKeys.billingSecret = "";
        BillingClient.setPurchasesForTest();
        streams.stop();
    }

    /** The main screen with the station list loaded and updated from the backend.server's check-in. */
    private ActivityController<MainActivity> startWithStations() throws Exception {
        ActivityController<MainActivity> screen = startMainScreen();
        // First waits for the twelve-station list to load, then forces a refresh; the second wait
        // passes only once station URLs point at the local stream server that serveStations
        // registered with the backend.
        await("stations load", () -> RadioStationManager.getInstance().stations.size() == 12);
        RadioStationManager.refreshStationList(true);
        await("stations update", () -> RadioStationManager.getStation(0).url.startsWith(streams.getBaseUrl()));
        return screen;
    }

    /** Counts the writes of the reverb tail's track, which keeps the audio alive once a snippet started. */
    private static AtomicInteger tailWrites() {
        // The listener sees every AudioTrack write in the process, not only the reverb tail's, so
        // a nonzero count only shows that some track was written.
        AtomicInteger writes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> writes.incrementAndGet());
        return writes;
    }

    @Test
    public void aTriggeringReadingPlaysAStationSnippetThroughTheEffectsAndCachesIt() throws Exception {
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        List<ShadowMediaPlayer> players = recordPlayers();
        AtomicInteger tail = tailWrites();
        ActivityController<MainActivity> screen = startWithStations();
        MainActivity activity = screen.get();
        // Zeroed before each reading the test expects to act on; it is zeroed again before the
        // muted reading.
        activity.lastSensorTrigger = 0;

        // A reading that misses the pattern (digits 1-3 of |B|'s fraction are "234") plays nothing.
        sendReading(magnetometer, 40.1234f, 0, 0);
        // |B| = 40.00040130...: digits 1-3 "004" trigger, source digit 3 picks a station, station digit 9.
        RadioStationManager.Station station = RadioStationManager.getSelectedStation(9);
        sendReading(magnetometer, 40.0004f, 0, 0);
        // Both a cache-folder player and at least one audio track write must appear before the
        // checks go on.
        await("a snippet plays", () -> cachePlayers(players).size() == 1 && tail.get() > 0);

        // The station's stream was fetched from the stream replacement (an aac stream's first 40 KB,
        // a playlist's whole segment), cached and played.
        String path = new URL(station.url).getPath();
        assertTrue(streams.getRequestedPaths().contains(path));
        // The first request to the stream server carries this user agent.
        assertEquals("VXPlayer", streams.getUserAgents().get(0));
        ShadowMediaPlayer player = cachePlayers(players).get(0);
        File played = new File(path(player.getDataSource()));
        // A 4 s tone at 8000 Hz, 16-bit mono is 64,000 data bytes, so a 40 KB result proves the
        // fetch was cut; a playlist segment of 2 s (32,044 bytes) is played whole, hence the
        // format check.
        if (station.format.equals("aac")) assertEquals(40, played.length() / 1024);
        assertEquals(1, RadioStationManager.getCachedCount());
        // The played file is the first entry of the station cache.
        assertEquals(played, RadioStationManager.getCachedFile(0));
        // ...through the current effects: the reverb at the mixer's echo and reverb levels (0.5 each),
        // from mix digit 1 (a start at 12% of the clip).
        assertEquals(150, activity.audioEffects.reverb.getReflectionsDelay());
        // The same 150 and 3850 come back in the free-user test, where both levels stay at 0.5.
        assertEquals(3850, activity.audioEffects.reverb.getDecayTime());
        await("the snippet ends", () -> player.getState() == ShadowMediaPlayer.State.END);
        // The duration comes from the played file's own header byte rate, so the 12% start holds
        // for cut and whole files alike, with 1 ms of slack.
        assertEquals(0.12 * SoundFixtures.wavDurationMs(played), player.getCurrentPositionRaw(), 1.0);

        // While muted nothing plays.
        int requests = streams.getRequestedPaths().size();
        // Muting goes through the menu button, as a user would.
        activity.findViewById(R.id.menu).findViewById(R.id.menuMute).performClick();
        idle();
        activity.lastSensorTrigger = 0;
        sendReading(magnetometer, 40.0007f, 0, 0);
        // Nothing can be awaited when nothing should happen, so the test sleeps, runs the looper,
        // and then checks that no new player or request appeared.
        Thread.sleep(500);
        idle();
        assertEquals(1, cachePlayers(players).size());
        assertEquals(requests, streams.getRequestedPaths().size());
        // The screen's audio, noise and render loops are stopped so they do not run on into the
        // next test.
        finish(screen);
    }

    @Test
    public void aTriggeredStationSoundPlaysAStationOfTheAppsLanguage() throws Exception {
        // Saved before the screen starts, so the station choice below sees Danish as the app's
        // language.
        TorteTor.saveString("languageCode", "da");
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        List<ShadowMediaPlayer> players = recordPlayers();
        ActivityController<MainActivity> screen = startWithStations();
        // Ten Polish stations, then ten Danish ones, on the asset's Polish and Danish streams.
        List<RadioStationManager.Station> stations = RadioStationManager.getInstance().stations;
        RadioStationManager.Station danish = null, polish = null;
        for (RadioStationManager.Station s : stations) {
            // Only the last Danish and last Polish station of the loaded list are kept as
            // templates.
            if (s.language.equals("da")) danish = s;
            if (s.language.equals("pl")) polish = s;
        }
        stations.clear();
        for (RadioStationManager.Station s : new RadioStationManager.Station[]{polish, danish}) {
            // Each copy gets its own id suffix, so the twenty entries differ only by id and
            // language.
            for (int i = 0; i < 10; i++) stations.add(new RadioStationManager.Station(s.name, s.language, s.frequency, s.band, s.url, s.id + "-" + i, s.format));
        }
        // Pausing and resuming runs the screen's resume handling again over the rebuilt list.
        screen.pause().resume();
        screen.get().lastSensorTrigger = 0;

        // |B| = 40.00040130...: a station, station digit 9 (the whole list's tenth is Polish).
        sendReading(magnetometer, 40.0004f, 0, 0);
        await("a snippet plays", () -> cachePlayers(players).size() == 1);
        // Index 9 of the whole list is Polish, yet the Danish stream is the one fetched, so the
        // pick is made among stations of the saved language.
        assertTrue(streams.getRequestedPaths().contains(new URL(danish.url).getPath()));
        assertFalse(streams.getRequestedPaths().contains(new URL(polish.url).getPath()));
        finish(screen);
    }

    @Test
    public void withCachedSnippetsATriggerPlaysOneFromTheCache() throws Exception {
        // 25 snippets cached by earlier runs, oldest first.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        for (int i = 0; i < 25; i++) {
            File snippet = new File(cache, "cached" + i + ".aac");
            // Each snippet gets its own pitch, so the files differ.
            writeFile(snippet, wavTone(8000, 300 + 10 * i, 2.0));
            // Modification times one second apart in ascending order make cached0 the oldest and
            // cached24 the newest.
            assertTrue(snippet.setLastModified(1_700_000_000_000L + i * 1000L));
        }
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        List<ShadowMediaPlayer> players = recordPlayers();
        // No stations are served here; startMainScreen does no station check-in, so only the cache
        // can supply the sound.
        ActivityController<MainActivity> screen = startMainScreen();
        screen.get().lastSensorTrigger = 0;

        // |B| = 40.00099943...: trigger "009", source digit 9 with 21..40 cached snippets takes the
        // cache, index digits "64" wrap to 64 % 25 = 14.
        sendReading(magnetometer, 40.001f, 0, 0);
        await("a cached snippet plays", () -> cachePlayers(players).size() == 1);
        // Index 14 maps to cached14, so the cache is indexed oldest first by modification time.
        assertEquals(new File(cache, "cached14.aac").getAbsolutePath(), path(cachePlayers(players).get(0).getDataSource()));
        // A cached snippet needs no network fetch.
        assertTrue(streams.getRequestedPaths().isEmpty());
        finish(screen);
    }

    @Test
    public void aStationThatCannotBeFetchedPlaysAndCachesNothing() throws Exception {
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        List<ShadowMediaPlayer> players = recordPlayers();
        ActivityController<MainActivity> screen = startWithStations();
        screen.get().lastSensorTrigger = 0;
        // |B| = 40.00070189...: trigger "007", a station, station digit 8; its stream is down.
        String path = new URL(RadioStationManager.getSelectedStation(8).url).getPath();
        // The station's stream answers 503 before the reading arrives.
        streams.fail(path, 503);
        // A playlist station is fetched through its segment, which lives next to the playlist in
        // the same folder, so the segment fails too.
        if (path.endsWith(".m3u8")) streams.fail(path.replace("playlist.m3u8", "segment1.aac"), 503);

        sendReading(magnetometer, 40.0007f, 0, 0);
        // Waiting for the request proves the fetch was tried; the short sleep and idle then let
        // the failure handling finish.
        await("the stream is asked", () -> streams.getRequestedPaths().contains(path));
        Thread.sleep(300);
        idle();
        assertEquals(0, RadioStationManager.getCachedCount());
        assertTrue(cachePlayers(players).isEmpty());
        // The failed fetch leaves no temp-named file behind in the cache folder.
        assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().list((dir, name) -> name.startsWith("temp")).length);
        finish(screen);
    }

    @Test
    public void aClipsReleaseTimerAndReverbTailThreadsEndWithTheirWork() throws Exception {
        // Registers the media info provider so the WAV clip below can be prepared; the returned
        // list is not needed.
        recordPlayers();
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.aac");
        writeFile(clip, wavTone(8000, 440, 1.0));
        // The thread that writes the reverb tail and the one that releases the player (not an earlier test's loop).
        Set<Thread> threads = new CopyOnWriteArraySet<>();
        // Threads alive before the play are left out, so a loop from an earlier test cannot be
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (!before.contains(Thread.currentThread())) threads.add(Thread.currentThread());
        });
        ReverbPlayer effects = new ReverbPlayer();
        // A room size of 0 is set before play; the play call's last argument here is 0.2.
        effects.setRoomSize(0f);
        effects.play(clip, 1f, 1f, 0f, 0.2f, new ReverbPlayer.PlaybackListener() {
            @Override
            public boolean canStart() {
                return true;
            }

            @Override
            public void onFinished() {
                // Records the thread that delivers the end of the clip, which counts as one of the
                // two expected threads.
                threads.add(Thread.currentThread());
            }

            @Override
            public void onPrepareFailed() {}
        });
        // Two distinct threads are expected: the tail writer seen by the track listener and the
        // one that calls onFinished.
        await("the clip is released and its tail plays", () -> threads.size() == 2);
        for (Thread thread : threads) {
            // Each thread gets up to 20 s to end by itself; a thread still alive after that fails
            // the test.
            thread.join(20000);
            assertFalse(thread.getName() + " ended", thread.isAlive());
        }
    }

    /** Slides the bar to this fraction and lets go, as a finger does. */
    private static void slide(SeekBar bar, float fraction) {
        bar.setProgress(Math.round(fraction * bar.getMax()));
        // setProgress alone does not run the release callback, so the test calls
        // onStopTrackingTouch itself.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /**
     * A subscriber: the store reports a monthly subscription signed with the test's own key, which
     * the app's configuration (AppKeys) names for this test only.
     */
    private static void subscribe() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A new key pair for each call; only its public half goes into AppKeys.
        KeyPair store = generator.generateKeyPair();
        AppKeys.billingKey = Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP);
        AppKeys.billingSecret = "test-secret";
        // The purchase is a JSON object for the monthly_subscription_vox product, acknowledged and
        // timestamped now.
        String json = new JSONObject().put("orderId", "GPA.0001").put("productId", "monthly_subscription_vox")
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 1)
                .put("purchaseToken", "token-1").put("acknowledged", true).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(store.getPrivate());
        // The signature covers exactly the JSON bytes the Purchase carries, made with the private
        // half of the key named in AppKeys.
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        BillingClient.setPurchasesForTest(new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
    }

    @Test
    public void eachMixerSliderChangesItsEffectAndIsKept() throws Exception {
        subscribe();
        ActivityController<MainActivity> screen = startMainScreen();
        MainActivity activity = screen.get();
        // The subscription must be recognised before the pro sliders are tried, or they would snap
        // back as in the free-user test.
        assertTrue(TorteTor.isPro());
        ReverbPlayer effects = activity.audioEffects;
        activity.findViewById(R.id.menu).findViewById(R.id.menuMixer).performClick();
        // The mixer panel is opened from the menu before any slider is moved.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mixerpanel).getVisibility());

        slide(activity.findViewById(R.id.noiseSeekBar), 0.8f);
        // White noise goes to the track in chunks of (50 + level * 60) ms: 4312 samples at 0.8.
        await("white noise plays", () -> activity.noiseChunk == 4312);
        assertTrue(activity.noiseThread.isAlive());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, activity.audioTrack.getPlayState());
        slide(activity.findViewById(R.id.echoSeekBar), 0.2f);
        // An echo level of 0.2 gives 60 ms here, against 150 ms at 0.5 in the other tests.
        assertEquals(60, effects.reverb.getReflectionsDelay());
        slide(activity.findViewById(R.id.reverbSeekBar), 1.0f);
        assertEquals(5100, effects.reverb.getDecayTime());
        // A full reverb slide gives a decay of 5100 and a reverb level of 2000.
        assertEquals(2000, effects.reverb.getReverbLevel());
        slide(activity.findViewById(R.id.distortionSeekBar), 1.0f);
        assertEquals(1.0f, activity.distortionLevel, 0.001f);
        // A subscriber's slides never start the purchase popup.
        assertNull("no purchase popup for a subscriber", shadowOf(activity).getNextStartedActivity());
        finish(screen);

        // The next start comes back with the kept levels.
        ActivityController<MainActivity> again = startMainScreen();
        MainActivity next = again.get();
        assertEquals(0.8f, TorteTor.getFloat("noise", 0), 0.01f);
        // The saved 0.8 comes back as progress 80, as saved 0.2, 1.0 and 1.0 give 20, 100 and 100.
        assertEquals(80, ((SeekBar) next.findViewById(R.id.noiseSeekBar)).getProgress());
        assertEquals(20, ((SeekBar) next.findViewById(R.id.echoSeekBar)).getProgress());
        assertEquals(100, ((SeekBar) next.findViewById(R.id.reverbSeekBar)).getProgress());
        assertEquals(100, ((SeekBar) next.findViewById(R.id.distortionSeekBar)).getProgress());
        // The restored echo level is applied to the reverb again, not only shown on its bar.
        assertEquals(60, next.audioEffects.reverb.getReflectionsDelay());
        finish(again);
    }

    @Test
    public void forAFreeUserTheProSlidersSnapBackAndOpenThePurchasePopup() throws Exception {
        ActivityController<MainActivity> screen = startMainScreen();
        MainActivity activity = screen.get();
        for (int id : new int[]{R.id.echoSeekBar, R.id.reverbSeekBar, R.id.distortionSeekBar}) {
            SeekBar bar = activity.findViewById(id);
            slide(bar, 1.0f);
            // Each pro bar returns to half its maximum, the same 0.5 level the fields below keep.
            assertEquals(bar.getMax() / 2, bar.getProgress());
            Intent popup = shadowOf(activity).getNextStartedActivity();
            assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
            // The popup is titled for the mixer controls, whichever pro bar was moved.
            assertEquals("Mixer Controls", popup.getStringExtra("title"));
        }
        assertEquals(0.5f, activity.echoLevel, 0);
        assertEquals(0.5f, activity.reverbLevel, 0);
        assertEquals(0.5f, activity.distortionLevel, 0);
        assertEquals(150, activity.audioEffects.reverb.getReflectionsDelay());
        // Asking with -1 as the fallback and getting -1 shows no echo level was saved.
        assertEquals(-1f, TorteTor.getFloat("echo", -1f), 0);
        // Noise is free.
        slide(activity.findViewById(R.id.noiseSeekBar), 0.5f);
        // Noise needs no subscription: its level is saved and no popup starts.
        assertEquals(0.5f, TorteTor.getFloat("noise", 0), 0.01f);
        assertNull(shadowOf(activity).getNextStartedActivity());
        finish(screen);
    }

    @Test
    public void theMagnetometerIsPreferredThenTheUncalibratedOneThenTheAccelerometer() {
        // No plain magnetometer is added, so the uncalibrated one must win over the accelerometer.
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor uncalibrated = addSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        ActivityController<MainActivity> screen = startMainScreen();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).hasListener(screen.get(), uncalibrated));
        assertFalse(shadowOf(sensors).hasListener(screen.get(), accelerometer));
        finish(screen);

        // Sensors added earlier stay on the device between the two screens; only the uncalibrated
        // one is removed.
        shadowOf(sensors).removeSensor(uncalibrated);
        ActivityController<MainActivity> next = startMainScreen();
        assertTrue(shadowOf(sensors).hasListener(next.get(), accelerometer));
        finish(next);
    }

    @Test
    public void aSnippetStartsOnlyWhileNeitherMutedNorSpeaking() throws Exception {
        List<ShadowMediaPlayer> players = recordPlayers();
        ActivityController<MainActivity> screen = startMainScreen();
        MainActivity activity = screen.get();
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.aac");
        writeFile(clip, wavTone(8000, 440, 2.0));
        MainActivityCallback callback = new MainActivityCallback(activity);

        activity.audioEffects.play(clip, 1f, 1f, 0f, 0.5f, callback);
        // The first play, with neither speech nor mute, starts its player.
        assertEquals(ShadowMediaPlayer.State.STARTED, cachePlayers(players).get(0).getState());
        // Speech as the audio loop starts it, kept from going quiet while the loop reads silence.
        activity.silentFrames = Integer.MIN_VALUE;
        activity.speechActive = true;
        activity.audioEffects.play(clip, 1f, 1f, 0f, 0.5f, callback);
        // Players 2 and 3 are the second and third cache-folder players the app creates; each is
        // released without starting.
        assertEquals(ShadowMediaPlayer.State.END, cachePlayers(players).get(1).getState());
        activity.speechActive = false;
        activity.muted = true;
        activity.audioEffects.play(clip, 1f, 1f, 0f, 0.5f, callback);
        // Speech is off again, so mute alone is what stops this third play.
        assertEquals(ShadowMediaPlayer.State.END, cachePlayers(players).get(2).getState());
        finish(screen);
    }
}
