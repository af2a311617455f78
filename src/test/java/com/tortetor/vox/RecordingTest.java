/*
 * Records video on MainActivity against a simulated host. A Microphone source supplies a steady
 * tone with device-like timing, and three shadows connect the camera preview to the video encoder:
 * each EGL swap on a window surface is passed to the codec that owns that surface, as one 4-byte
 * buffer. filming draws preview frames and runs the main looper until a condition holds. The tests
 * read the screen's private recorder state through reflection. setUp grants permissions and
 * registers the AAC encoder and microphone, and tearDown stops the screen and clears both
 * registrations.
 */
package com.tortetor.vox;

import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.addFrontCamera;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.tortetor.host.Backend;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.host.GlHost;
import com.tortetor.utils.TorteTor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The three nested shadows replace SurfaceTexture, MediaCodec and EGL14 for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingTest.CameraFrames.class, RecordingTest.EncoderInput.class, RecordingTest.EncoderEgl.class})
public class RecordingTest {
    @Rule
    public final Backend backend = new Backend();
    // One microphone per test instance; start() points it at the screen whose audio timestamp it
    // stamps.
    private final Microphone mic = new Microphone();
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Grants the two permissions that recording video with sound uses.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The device's AAC encoder takes a whole microphone read (2048 bytes) at a time.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(mic);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.get().pauseAll(); // ends the screen's audio loop and camera
        // Clears the codec and audio source so the next test registers its own.
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    /**
     * The host's microphone: a steady tone, read at the pace a device delivers it. The host's
     * AudioRecord keeps no clock (its getTimestamp leaves the stamp as it is), so each read stamps
     * the screen's AudioTimestamp with the time of its last frame, as a device's would; skip()
     * moves that clock on.
     */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /** One read: 1024 samples of a tone whose period (64 samples) divides it, so every read is the same. */
        static final byte[] CHUNK = new byte[2048];

        static {
            // Writes 16-bit little-endian samples into CHUNK.
            ByteBuffer samples = ByteBuffer.wrap(CHUNK).order(ByteOrder.LITTLE_ENDIAN);
            // An amplitude of 8000 with a 64-sample period gives exactly 16 periods in 1024
            // samples.
            for (int i = 0; i < 1024; i++) samples.putShort((short) (8000 * Math.sin(2 * Math.PI * i / 64)));
        }

        volatile MainActivity activity;
        /**
         * The clock starts when the microphone is created; stamps add skipped time and delivered
         * frames to it.
         */
        private final long start = System.nanoTime();
        /**
         * Counts the samples delivered so far, at two bytes each.
         */
        private long frames;
        private volatile long skipped;

        /**
         * Moves the stamped clock forward without delivering samples, for example 50 seconds to
         * reach the free limit.
         */
        void skip(long nanos) {
            skipped += nanos;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            try {
                // Sleeps for as long as the samples last at 44100 Hz: 2048 bytes is 1024 samples,
                // which is 23 ms after integer division.
                Thread.sleep(size / 2 * 1000L / 44100);
            } catch (InterruptedException e) {
                // An interrupted read delivers nothing.
                return 0;
            }
            // Copies CHUNK cyclically, so a read of any size continues the same tone.
            for (int i = 0; i < size; i++) data[offset + i] = CHUNK[i % CHUNK.length];
            frames += size / 2;
            // Reads the volatile field once, so both stamps go to the same screen.
            MainActivity screen = activity;
            if (screen != null) {
                screen.audioTimestamp.framePosition = frames;
                // For example, after 44100 frames the stamp is one second past start, plus any
                // skipped time.
                screen.audioTimestamp.nanoTime = start + skipped + frames * 1_000_000_000L / 44100;
            }
            return size;
        }
    }

    /** The camera's part: each frame the preview latches carries the time it was latched. */
    @Implements(SurfaceTexture.class)
    public static class CameraFrames extends ShadowSurfaceTexture {
        private long timestamp;

        @Implementation
        protected void updateTexImage() {
            // Records when the frame was latched; getTimestamp below returns it.
            timestamp = System.nanoTime();
        }

        @Implementation
        protected long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * The device's video encoder: its input surface takes each frame that EGL swaps onto it, and
     * signalEndOfInputStream ends its output with an empty END_OF_STREAM buffer.
     */
    @Implements(MediaCodec.class)
    public static class EncoderInput extends ShadowMediaCodec {
        /**
         * Maps each encoder input surface to its codec, so an EGL swap onto that surface can find
         * where to queue the frame.
         */
        static final Map<Surface, MediaCodec> inputs = new ConcurrentHashMap<>();

        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(false));
            inputs.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // Waits without limit for a free input buffer, then queues it empty with the
            // END_OF_STREAM flag.
            codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        static void frame(Surface surface) {
            // Surfaces that are not encoder inputs, such as the preview's, are ignored.
            MediaCodec codec = surface == null ? null : inputs.get(surface);
            if (codec == null) return;
            int index = codec.dequeueInputBuffer(0);
            // When no input buffer is free at once, the frame is dropped instead of waited for.
            if (index < 0) return;
            codec.getInputBuffer(index).put(new byte[] {0, 0, 0, 1});
            // The 4 bytes are stamped with the current time in microseconds.
            codec.queueInputBuffer(index, 0, 4, System.nanoTime() / 1000, 0);
        }
    }

    /** EGL's part of that: a window surface over an encoder's input surface hands it each swapped frame. */
    @Implements(EGL14.class)
    public static class EncoderEgl extends ShadowEGL14 {
        static final Map<EGLSurface, Surface> windows = new ConcurrentHashMap<>();

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            // Creates the surface as the base shadow does, then remembers which Surface it was
            // made over.
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            if (window instanceof Surface) windows.put(surface, (Surface) window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Hands the swapped frame to the encoder; for windows that are not encoder inputs the
            // lookup gives null and frame returns at once.
            EncoderInput.frame(windows.get(surface));
            return true;
        }
    }

    private MainActivity start() {
        // Marks the tutorial and the disclaimer as seen before the screen is built.
        TorteTor.saveBoolean("hasShownTutorial", true);
        TorteTor.saveBoolean("disclaimerAccepted", true);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        // From here on, each microphone read stamps this screen's audioTimestamp.
        mic.activity = activity;
        GlHost.showSurfaces(activity);
        idle();
        return activity;
    }

    /** Waits while the camera delivers frames (one each 35 ms, drawn by the preview) and the main looper runs. */
    private static void filming(MainActivity activity, BooleanSupplier until) throws InterruptedException {
        // Runs at most 600 rounds of about 35 ms, roughly 21 seconds, before the final assertion
        // fails.
        for (int i = 0; i < 600 && !until.getAsBoolean(); i++) {
            GlHost.drawFrame(activity);
            Thread.sleep(35);
            idle();
        }
        assertTrue(until.getAsBoolean());
    }

    private static File[] recordings(Context context) {
        // listFiles returns null when the folder does not exist, and this is turned into an empty
        // array.
        File[] files = new File(context.getFilesDir(), "recordings").listFiles((folder, name) -> name.endsWith(".mp4"));
        return files == null ? new File[0] : files;
    }

    // Tries every start position in data where part still fits.
    private static boolean holds(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) return true;
        }
        return false;
    }

    private static VideoRecorder recorder(MainActivity activity) {
        // recorder and recording are private fields of the screen, read by name.
        return ReflectionHelpers.getField(activity, "recorder");
    }

    private static boolean recording(MainActivity activity) {
        return ReflectionHelpers.<Boolean>getField(activity, "recording");
    }

    @Test
    public void eachTakeRecordsTheMicrophoneIntoANewSavedVideo() throws Exception {
        // Starting from nine makes the first take the tenth video.
        TorteTor.saveInt("totalVideos", 9); // the tenth video asks for a review
        addFrontCamera();
        MainActivity activity = start();
        filming(activity, () -> activity.captureSession != null);
        TextView notice = activity.findViewById(R.id.notificationText);
        float[] bannerWidth = new float[3];

        for (int take = 1; take <= 2; take++) {
            // The second take uses the TikTok layout, so its banner width can be compared with the
            // first take's.
            if (take == 2) TorteTor.saveString("videoLayout", "TIKTOK"); // as chosen on the video-layout screen
            activity.findViewById(R.id.btnToggleRecording).performClick();
            long started = System.currentTimeMillis();
            filming(activity, () -> System.currentTimeMillis() - started > 1500);
            if (take == 1) {
                activity.findViewById(R.id.btnToggleRecording).performClick();
            } else {
                // The second take is ended by pausing the screen instead of by the button.
                screen.pause(); // leaving the screen ends the take; pauseAll waits for the save
                assertTrue(activity.usageTracking);
            }
            // Waits for the Saved notice, then clears it so the next take must produce a new one.
            filming(activity, () -> "Saved".contentEquals(notice.getText()));
            notice.setText("");
            // Widths are indexed by take; index 0 stays unused.
            bannerWidth[take] = recorder(activity).bannerWidth;

            assertEquals(take, recordings(activity).length);
            assertEquals(take, TorteTor.getVideoCount(activity));
            assertEquals(9 + take, TorteTor.getIntPref("totalVideos", 0));
            // Every saved video must contain the microphone tone bytes, because the AAC encoder
            // copies its input.
            for (File video : recordings(activity)) assertTrue(video + " holds the tone", holds(Files.readAllBytes(video.toPath()), Microphone.CHUNK));
            // The tenth video set the next review point to 20, and the eleventh leaves it there.
            assertEquals("the next review is asked at 20 videos", 20, TorteTor.getIntPref("nextVideoAskForReview", 10));
            // Waiting a second lets the next tap be accepted.
            Thread.sleep(1000); // a new tap within a second of the last is ignored
        }
        assertTrue(activity.reviewAsked);
        assertFalse("pauseAll ran once the take was saved", activity.usageTracking);
        // The ratio is 420 to 660, so for example a 660-wide banner becomes 420.
        assertEquals("the TikTok layout stamps a narrower visualiser", bannerWidth[1] * 420 / 660, bannerWidth[2], 0.01);
    }

    @Test
    public void aFreeRecordingCountsDownAfterFiftySecondsThenStopsAndOffersThePurchase() throws Exception {
        addFrontCamera();
        MainActivity activity = start();
        filming(activity, () -> activity.captureSession != null);
        TextView counter = activity.findViewById(R.id.limitCountDown);

        activity.findViewById(R.id.btnToggleRecording).performClick();
        // Waits until the recorder has stamped a start time.
        filming(activity, () -> recorder(activity).encodeStartTime > 0);
        // Moves the audio clock 50 seconds ahead; the countdown should then show 9 and the
        // recording stop by itself.
        mic.skip(50_000_000_000L);
        filming(activity, () -> counter.getVisibility() == View.VISIBLE && "9".contentEquals(counter.getText()));
        filming(activity, () -> !recording(activity) && !recorder(activity).isRecording());
        idle();

        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Out of time", popup.getStringExtra("title"));
        assertEquals(View.GONE, counter.getVisibility());
        // The recording cut off by the limit is still saved as one file.
        assertEquals(1, recordings(activity).length);
    }

    @Test
    public void anEncoderThatFailsToStartShowsTheEncoderErrorAndSavesNothing() throws Exception {
        // An AVC encoder whose configuration throws, so the encoder cannot start.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("this encoder cannot take " + format);
            }
        }));
        addFrontCamera();
        MainActivity activity = start();
        filming(activity, () -> activity.captureSession != null);

        activity.findViewById(R.id.btnToggleRecording).performClick();
        // Draws one frame so the encoder start is attempted, and it fails.
        GlHost.drawFrame(activity); // the first frame starts the encoder, which fails
        String message = "The video encoder failed to start. Try a lower resolution in Settings.";
        // Polls for the alert for up to 40 rounds of 50 ms.
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(recording(activity));

        // The next frame stops the failed encoder: the error panel shows, and nothing was saved.
        filming(activity, () -> !recorder(activity).isRecording());
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraErrorView).getVisibility());
        assertEquals(message, ((TextView) activity.findViewById(R.id.cameraErrorText)).getText().toString());
        assertNotEquals("Saved", ((TextView) activity.findViewById(R.id.notificationText)).getText().toString());
        // Neither the video count nor the recordings folder has changed.
        assertEquals(0, TorteTor.getIntPref("totalVideos", 0));
        assertEquals(0, recordings(activity).length);
    }

    @Test
    public void aRequestedFrameLeavesTheCameraTransformAsItIs() throws Exception {
        addFrontCamera();
        MainActivity activity = start();
        filming(activity, () -> activity.captureSession != null);
        activity.findViewById(R.id.btnToggleRecording).performClick();
        filming(activity, () -> recorder(activity).encodeStartTime > 0);
        VideoRecorder recorder = recorder(activity);
        // The AtomicBoolean and the array are the recorder's own objects, so their later values
        // show the recorder's state.
        AtomicBoolean inFlight = ReflectionHelpers.getField(recorder, "frameInFlight");
        float[] transform = ReflectionHelpers.getField(recorder, "surfaceTransform");
        // As the preview asks for a frame while the video is off; the front camera's frame is turned by 90 degrees.
        // The preview's own frames go on meanwhile, so the request is made again until one is taken.
        boolean taken = false;
        for (int i = 0; i < 100 && !taken; i++) {
            // Waits up to two seconds for a frame in flight to finish before resetting the
            // transform.
            for (int j = 0; j < 100 && inFlight.get(); j++) Thread.sleep(20);
            android.opengl.Matrix.setIdentityM(transform, 0);
            // A time 100 ms past the last frame; the request counts as taken once lastFrameTime
            // equals it.
            long time = ReflectionHelpers.<Long>getField(recorder, "lastFrameTime") + 100_000_000L;
            recorder.requestFrame(time);
            taken = ReflectionHelpers.<Long>getField(recorder, "lastFrameTime") == time;
        }
        assertTrue(taken);
        // Waits for the requested frame to finish before checking that the transform is still the
        // identity.
        for (int i = 0; i < 100 && inFlight.get(); i++) Thread.sleep(50);
        assertFalse(inFlight.get());
        float[] identity = new float[16];
        android.opengl.Matrix.setIdentityM(identity, 0);
        assertArrayEquals(identity, transform, 0.0F);
    }

    @Test
    public void theFlashLightsTheTorchAndLeavesThePictureUnmirrored() throws Exception {
        // Builds a back camera with flash, a sensor orientation of 90 and one 1280 by 720 output
        // size, and registers it as camera "0".
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        MainActivity activity = start();
        filming(activity, () -> activity.captureSession != null);

        activity.findViewById(R.id.btnToggleRecording).performClick();
        filming(activity, () -> recorder(activity).encodeStartTime > 0);
        // The flash is switched on after recording has started, and one more frame is drawn.
        activity.findViewById(R.id.menuFlash).performClick();
        GlHost.drawFrame(activity);

        // The preview request now asks for torch mode.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) activity.previewRequestBuilder.get(CaptureRequest.FLASH_MODE));
        PreviewRenderer preview = ReflectionHelpers.getField(activity, "renderer");
        assertTrue(preview.flashOn && recorder(activity).flashOn);
        // A back camera's picture is not mirrored, either in the preview or in the recording.
        assertFalse("the preview is not mirrored", preview.mirrored);
        assertFalse("the recording is not mirrored", ReflectionHelpers.<Boolean>getField(recorder(activity), "flipped"));
    }
}
