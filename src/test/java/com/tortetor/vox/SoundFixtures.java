package com.tortetor.vox;

import static com.tortetor.host.Device.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tortetor.backend.BackendServer;
import com.tortetor.host.GlHost;
import com.tortetor.streams.StreamServer;
import com.tortetor.utils.TorteTor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the sound tests share: the main screen started as the app starts it, sensor readings,
 * audio made here (16-bit mono WAV tones), the stream replacement serving the stations of the
 * asset's list, and MediaPlayer's media info read from the WAV files it is handed.
 */
final class SoundFixtures {
    private SoundFixtures() {
    }

    /** The main screen after the first-start flows, with its GL surfaces shown. */
    static ActivityController<MainActivity> startMainScreen() {
        TorteTor.saveBoolean("hasShownTutorial", true);
        TorteTor.saveBoolean("disclaimerAccepted", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GlHost.showSurfaces(controller.get());
        idle();
        return controller;
    }

    /** Ends the screen so that its audio, noise and render loops stop. */
    static void finish(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
    }

    /** A sensor of this type on the device, as Robolectric's sensor shadows give it. */
    static Sensor addSensor(int type) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /** Hands the reading to the listeners registered for the sensor, as the device does. */
    static void sendReading(Sensor sensor, float x, float y, float z) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
    }

    /** A 16-bit mono WAV of a sine tone. */
    static byte[] wavTone(int sampleRate, double frequency, double seconds) {
        int samples = (int) (sampleRate * seconds);
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            data.putShort((short) (0.3 * Short.MAX_VALUE * Math.sin(2 * Math.PI * frequency * i / sampleRate)));
        }
        return data.array();
    }

    static void writeFile(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * The length in ms of a (possibly cut) WAV file: its bytes after the header at the header's
     * byte rate; -1 when the file is missing or no WAV.
     */
    static int wavDurationMs(File file) {
        if (!file.isFile() || file.length() < 44) return -1;
        byte[] header = new byte[44];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(header) != 44) return -1;
        } catch (IOException e) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return -1;
        int byteRate = buffer.getInt(28);
        return (int) ((file.length() - 44) * 1000 / byteRate);
    }

    /**
     * MediaPlayer under Robolectric plays media it knows: the media info of a file is read from
     * the file itself (a WAV's length); a file that is not a WAV has none, so preparing it fails.
     * Returns the players the app creates, in order.
     */
    static List<ShadowMediaPlayer> recordPlayers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int duration = wavDurationMs(new File(path(source)));
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The file path a player was given (null for none). */
    static String path(DataSource source) {
        return source == null ? null : ReflectionHelpers.getField(source, "dataSource");
    }

    /** The players among these that were handed a file of the app's cache folder. */
    static List<ShadowMediaPlayer> cachePlayers(List<ShadowMediaPlayer> players) {
        String cache = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
        List<ShadowMediaPlayer> playing = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            String path = path(player.getDataSource());
            if (path != null && path.startsWith(cache)) playing.add(player);
        }
        return playing;
    }

    /** The asset's station list, as the plain JSON the asset was made from. */
    static JSONArray assetStations() throws Exception {
        try (InputStream in = new FileInputStream("src/test/resources/stations-plain.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Serves every station of the asset's list from the stream replacement (a WAV tone for each
     * audio URL, a playlist naming a tone segment for each playlist URL), and puts the stations
     * into the backend replacement's list with the stream replacement's URLs: what a station
     * check-in hands the app.
     */
    static void serveStations(StreamServer streams, BackendServer backend) throws Exception {
        JSONArray stations = assetStations();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            String path = new URL(station.getString("url")).getPath();
            if (station.getString("format").equals("aac")) {
                streams.put(path, "audio/aac", wavTone(8000, 440 + 40 * i, 4.0));
            } else {
                String folder = path.substring(0, path.lastIndexOf('/'));
                streams.putPlaylist(path, "#EXTM3U", "#EXT-X-TARGETDURATION:2", "#EXTINF:2.0,", "segment1.aac");
                streams.put(folder + "/segment1.aac", "audio/aac", wavTone(8000, 440 + 40 * i, 2.0));
            }
            station.put("url", streams.getBaseUrl() + path);
            backend.putStation(station);
        }
    }
}
