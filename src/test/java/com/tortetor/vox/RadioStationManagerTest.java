/*
 * Tests the station list kept by the RadioStationManager singleton. They cover loading it from the
 * bundled asset and applying backend changes once the stored check-in date has passed, choosing
 * ten stations by language, following playlists through a local StreamServer to an audio file, and
 * trimming and handing out cached snippets. setUp resets the singleton before every test. The
 * helpers then read its shared stations and selectedStations lists, so each test builds its own
 * state from empty.
 */
package com.tortetor.vox;

import com.tortetor.host.Device;
import static com.tortetor.host.Device.await;
import static com.tortetor.vox.SoundFixtures.finish;
import static com.tortetor.host.Device.idle;
import static com.tortetor.vox.SoundFixtures.startMainScreen;
import static com.tortetor.vox.SoundFixtures.wavTone;
import static com.tortetor.vox.SoundFixtures.writeFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortetor.host.Backend;
import com.tortetor.streams.StreamServer;
import com.tortetor.utils.TorteTor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RadioStationManagerTest {
    /**
     * Gives each test a backend whose server the update test fills with station records and
     * changes.
     */
    @Rule
    public final Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so stations, selections and cache counts from an earlier test
        // cannot leak into this one.
        RadioStationManager.reset();
    }

    private static RadioStationManager stations() {
        return RadioStationManager.getInstance();
    }

    /**
     * Collapses to a set, so order is ignored. firstChosen compares this set's size with the
     * list's size to detect a station chosen twice.
     */
    private static Set<String> names(List<RadioStationManager.Station> list) {
        Set<String> names = new HashSet<>();
        for (RadioStationManager.Station station : list) names.add(station.name);
        return names;
    }

    /**
     * Returns the first station in the full list with that exact name, or null when there is none;
     * the update test uses null to check absence.
     */
    private static RadioStationManager.Station named(String name) {
        for (RadioStationManager.Station station : stations().stations) {
            if (station.name.equals(name)) return station;
        }
        return null;
    }

    /**
     * Builds one station record in the JSON shape the backend server and applyStationUpdates
     * accept. Only id, name and language vary, and the URL is derived from the id.
     */
    private static JSONObject station(String id, String name, String language) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("language", language).put("frequency", "100.0")
                .put("band", "FM").put("url", "http://127.0.0.1:1/radio/" + id + ".aac").put("format", "aac");
    }

    @Test
    public void theListLoadsFromTheAssetOnFirstStartAndUpdatesFromTheBackendOnceItsDateHasPassed() throws Exception {
        // German is stored as the app language so that the later start selects German stations
        // first.
        TorteTor.saveString("languageCode", "de");
        ActivityController<MainActivity> first = startMainScreen();
        // The asset holds 12 stations, and await polls until all of them are in the list.
        await("the asset's stations load", () -> stations().stations.size() == 12);
        assertTrue(names(stations().stations).contains("Harbour Static"));
        assertTrue("the decrypted list is kept", TorteTor.isRadioTunerAvailable());
        // After the asset load, lastBuildDictionary holds the current app version code.
        assertEquals(TorteTor.getAppVersionCode(), TorteTor.getString("lastBuildDictionary", ""));
        finish(first);

        // The backend.server has the asset's list; then it renames one station, removes another and adds a third.
        JSONArray asset = SoundFixtures.assetStations();
        // Seeds the server with the asset's own records, so the three changes below are the only
        // differences from the kept list.
        for (int i = 0; i < asset.length(); i++) backend.server.putStation(asset.getJSONObject(i));
        backend.server.putStation(station("1", "Harbour Static Night", "en"));
        backend.server.removeStation("12");
        // The version putStation returns for the last change is the one later expected in
        // stationListVersion.
        int version = backend.server.putStation(station("13", "Elbe Kurzwelle", "de"));
        // The check-in date has not come yet: nothing is asked (each station playback asks first).
        TorteTor.saveString("nextCheckInDateRadioStations", "2999-01-01 00:00:00");
        RadioStationManager.refreshStationList(false);
        // Sleeps and runs the looper so that any request started anyway would have landed before
        // the absence check.
        Thread.sleep(300);
        idle();
        assertNull(named("Elbe Kurzwelle"));
        // Once it has passed, the changes since the kept version are applied and kept.
        TorteTor.saveString("nextCheckInDateRadioStations", "2000-01-01 00:00:00");
        RadioStationManager.refreshStationList(false);
        await("the update lands", () -> named("Elbe Kurzwelle") != null);
        // The count stays 12: one station was removed, one was added and one was renamed in place.
        assertEquals(12, stations().stations.size());
        assertNull(named("Number Drift"));
        assertTrue(names(stations().stations).contains("Harbour Static Night"));
        assertEquals(String.valueOf(version), TorteTor.getString("stationListVersion", ""));
        // Both strings share the same timestamp format, so a lexical comparison shows the next
        // check-in date was moved past the current time.
        assertTrue(TorteTor.getString("nextCheckInDateRadioStations", "").compareTo(TorteTor.getUtcTimestamp()) > 0);

        // The next start reads the kept list and chooses the stations for the app's language
        // (German, then the language-free ones), filled up to ten with others.
        ActivityController<MainActivity> next = startMainScreen();
        assertEquals(12, stations().stations.size());
        List<RadioStationManager.Station> chosen = stations().selectedStations;
        // Twelve stations are kept, but the selection is cut to ten.
        assertEquals(10, chosen.size());
        // The first three are compared as a set because their order among themselves is not
        // checked.
        assertEquals(Set.of("Rheinwelle", "Elbe Kurzwelle", "Carrier Tone"), names(chosen.subList(0, 3)));
        finish(next);
    }

    /** Fills the manager with stations of these languages, one each, named after their language and number. */
    private static void load(String... languages) {
        // Resets first, so every load call starts from an empty list.
        RadioStationManager.reset();
        for (int i = 0; i < languages.length; i++) {
            // Each name is the language plus its index (for example "de1" is the German station at
            // position 1), so names stay unique even when languages repeat.
            stations().upsertStation(new RadioStationManager.Station(languages[i] + i, languages[i], "1", "FM", "http://127.0.0.1:1/" + i, String.valueOf(i), "aac"));
        }
    }

    /**
     * Every selection must hold exactly ten distinct stations; only the names of the first count
     * entries are returned, with order ignored.
     */
    private static Set<String> firstChosen(String language, int count) {
        stations().selectStationsByLanguage(language);
        assertEquals(10, stations().selectedStations.size());
        assertEquals("no station is chosen twice", 10, names(stations().selectedStations).size());
        return names(stations().selectedStations.subList(0, count));
    }

    @Test
    public void stationsAreChosenByLanguageWithTheirNeighboursAndFilledOrCutToTen() {
        // Thirteen stations are loaded, with German at positions 1, 9, 10 and 11; station "002" is
        // expected among the first picks of every language checked.
        load("en", "de", "00", "sv", "da", "nb", "pl", "cs", "nl", "de", "de", "de", "fr");
        // English has only en0 ahead of the rest.
        assertEquals(Set.of("en0"), firstChosen("en", 1));
        // Norwegian and Danish take each other's and Swedish stations.
        assertEquals(Set.of("nb5", "sv3", "da4", "002"), firstChosen("nb", 4));
        assertEquals(Set.of("da4", "sv3", "nb5", "002"), firstChosen("da", 4));
        // Czech takes Polish ones; Dutch takes at most three German ones.
        assertEquals(Set.of("cs7", "pl6", "002"), firstChosen("cs", 3));
        // Dutch picks three of the four German stations, and which three is left open, so only
        // their prefix is checked.
        stations().selectStationsByLanguage("nl");
        Set<String> dutch = names(stations().selectedStations.subList(0, 5));
        assertTrue(dutch.toString(), dutch.containsAll(Set.of("nl8", "002")));
        dutch.removeAll(Set.of("nl8", "002"));
        assertEquals(3, dutch.size());
        for (String name : dutch) assertTrue(name, name.startsWith("de"));

        // More than ten of a language are cut to ten of them.
        load("fr", "fr", "fr", "fr", "fr", "fr", "fr", "fr", "fr", "fr", "fr", "fr", "en");
        stations().selectStationsByLanguage("fr");
        assertEquals(10, stations().selectedStations.size());
        for (RadioStationManager.Station station : stations().selectedStations) assertEquals("fr", station.language);
    }

    /** The listener calls of the resolves so far. */
    private static final AtomicInteger outcomes = new AtomicInteger();

    /** Resolves url as the station playback does, waiting for the outcome: the file, or null on failure. */
    private static File resolve(String url, int amount) throws Exception {
        // The listener completes the future from whatever thread calls it, and get times out after
        // 20 seconds, so a listener that is never called fails the test instead of hanging it.
        CompletableFuture<File> outcome = new CompletableFuture<>();
        RadioStationManager.resolvePlaylist(RuntimeEnvironment.getApplication(), url, amount, new RadioStationManager.DownloadListener() {
            @Override
            public void onSuccess(File file) {
                outcomes.incrementAndGet();
                outcome.complete(file);
            }

            @Override
            public void onFailure() {
                outcomes.incrementAndGet();
                outcome.complete(null);
            }
        });
        return outcome.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void playlistsAreFollowedToTheirAudioSegment() throws Exception {
        StreamServer streams = StreamServer.start();
        try {
            byte[] segment = wavTone(8000, 500, 1.0);
            // A master playlist names a nested one, which names its segment, each relative to
            // itself; comment lines are skipped.
            streams.putPlaylist("/live/master.m3u8", "#EXTM3U", "#EXT-X-STREAM-INF:BANDWIDTH=64000", "low/chunks.m3u8");
            streams.putPlaylist("/live/low/chunks.m3u8", "#EXTM3U", "#EXTINF:1.0,", "part7.aac");
            streams.put("/live/low/part7.aac", "audio/aac", segment);
            File file = resolve(streams.getBaseUrl() + "/live/master.m3u8", 0);
            assertArrayEquals(segment, Files.readAllBytes(file.toPath()));
            // The segment is saved in the app's cache directory under a name ending in the
            // segment's extension.
            assertTrue(file.getName().endsWith(".aac"));
            assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), file.getParentFile());

            // A plain m3u naming an absolute mp3 URL.
            streams.putPlaylist("/radio/simple.m3u", streams.getBaseUrl() + "/radio/now.mp3");
            streams.put("/radio/now.mp3", "audio/mpeg", segment);
            File mp3 = resolve(streams.getBaseUrl() + "/radio/simple.m3u", 0);
            assertTrue(mp3.getName().endsWith(".mp3"));
            assertArrayEquals(segment, Files.readAllBytes(mp3.toPath()));

            // A playlist naming nothing playable, or one that is down, fails.
            streams.putPlaylist("/radio/empty.m3u8", "#EXTM3U");
            assertNull(resolve(streams.getBaseUrl() + "/radio/empty.m3u8", 0));
            streams.fail("/radio/down.m3u8", 500);
            // The counter is reset here, and the sleep after the resolve gives a second callback
            // time to arrive before the count is checked.
            outcomes.set(0);
            assertNull(resolve(streams.getBaseUrl() + "/radio/down.m3u8", 0));
            Thread.sleep(300);
            assertEquals("the failure is told once", 1, outcomes.get());
        } finally {
            streams.stop();
        }
    }

    @Test
    public void playlistLinesFromTheHostRootOrWithAQueryAreFollowed() throws Exception {
        StreamServer streams = StreamServer.start();
        try {
            byte[] segment = wavTone(8000, 500, 1.0);
            // A nested playlist and its segment named from the host's root, as URLs resolve them.
            streams.putPlaylist("/live/master.m3u8", "#EXTM3U", "/other/chunks.m3u8");
            streams.putPlaylist("/other/chunks.m3u8", "#EXTM3U", "/audio/part1.aac");
            streams.put("/audio/part1.aac", "audio/aac", segment);
            File file = resolve(streams.getBaseUrl() + "/live/master.m3u8", 0);
            assertArrayEquals(segment, Files.readAllBytes(file.toPath()));
            // A segment with a query, relative to the playlist's folder.
            streams.putPlaylist("/radio/list.m3u", "part2.aac?session=1");
            streams.put("/radio/part2.aac", "audio/aac", segment);
            File part = resolve(streams.getBaseUrl() + "/radio/list.m3u", 0);
            assertArrayEquals(segment, Files.readAllBytes(part.toPath()));
        } finally {
            streams.stop();
        }
    }

    @Test
    public void theCacheIsTrimmedOldestFirstAndEachSnippetIsHandedOutSixTimes() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        List<File> snippets = new ArrayList<>();
        // Creates 130 snippets whose modification times are one second apart, so snippet0 is the
        // oldest.
        for (int i = 0; i < 130; i++) {
            File snippet = new File(cache, "snippet" + i + ".aac");
            writeFile(snippet, new byte[]{1, 2, 3});
            assertTrue(snippet.setLastModified(1_700_000_000_000L + i * 1000L));
            snippets.add(snippet);
        }
        // notes.txt is not audio, so it is left out of the cached count of 130 and survives the
        // trim.
        writeFile(new File(cache, "notes.txt"), new byte[]{1});
        stations().scanCacheDir();
        assertEquals(130, RadioStationManager.getCachedCount());

        // Trimming to 100 deletes the 30 oldest, snippet0 to snippet29, and leaves snippet30 as
        // the oldest kept.
        RadioStationManager.trimCache();
        assertEquals(100, RadioStationManager.getCachedCount());
        assertFalse(snippets.get(29).exists());
        assertTrue(snippets.get(30).exists());
        assertEquals(snippets.get(30), RadioStationManager.getCachedFile(0));

        // Together with the call above, this makes six handouts of snippet30; the seventh call
        // returns null.
        for (int i = 1; i < 6; i++) assertEquals(snippets.get(30), RadioStationManager.getCachedFile(0));
        assertNull("a snippet is handed out six times at most", RadioStationManager.getCachedFile(0));
        assertTrue(new File(cache, "notes.txt").exists());

        // A station update deletes the cached audio, and the cache forgets it.
        stations().applyStationUpdates(new JSONArray().put(station("1", "Harbour Static", "en").put("isDeleted", "false")));
        assertFalse(snippets.get(31).exists());
        assertEquals(0, RadioStationManager.getCachedCount());
        assertNull(RadioStationManager.getCachedFile(1));
    }
}
