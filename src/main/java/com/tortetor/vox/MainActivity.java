package com.tortetor.vox;

import app.dsp.SpectrumAnalyzer;
import gesture.GestureListener;
import app.language.LanguageAdapter;
import app.network.HttpRequest;
import startup.AppInitializer;

import support.AppKeys;
import support.ConfigCompat;
import support.SessionConfigs;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortetor.billing.BillingManager;
import com.tortetor.billing.MerchActivity;
import com.tortetor.billing.ShopifyPurchaseActivity;
import com.tortetor.settings.LanguageActivity;
import com.tortetor.settings.PermissionsActivity;
import com.tortetor.ui.AspectFrameLayout;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.ui.ColorSlider;
import com.tortetor.ui.GTMenu;
import com.tortetor.utils.AppInstallerActivity;
import com.tortetor.utils.BaseTipActivity;
import com.tortetor.utils.DisclaimerActivity;
import com.tortetor.utils.FBMessagingService;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.LocationFetcher;
import com.tortetor.utils.PermissionUtils;
import com.tortetor.utils.SettingsContentObserver;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Besides being the screen, the activity is the frame listener for the camera texture, so each new
 * camera frame asks the GL view to render. It is also the spinner listener that applies a chosen
 * filter, the sensor listener that triggers sounds, and a text-to-speech init listener whose
 * callback does nothing.
 */
public class MainActivity extends BaseTipActivity implements  SurfaceTexture.OnFrameAvailableListener , AdapterView.OnItemSelectedListener, SensorEventListener, TextToSpeech.OnInitListener {

    View muteOverlay;
    /**
     * Current microphone recorder. runAudioLoop reads it on each pass and ends when it is null,
     * and stopAudioRecord nulls it before releasing the old one.
     */
    AudioRecord _audioRecord;
    public String[] cameraIds;
    private GLSurfaceView glView;
    /**
     * Smallest AudioRecord buffer in bytes for 44100 Hz 16-bit input, filled in by
     * startAudioRecord; it is also the buffer size passed to the AudioRecord constructor.
     */
    int minBufferSize;
    private PreviewRenderer renderer;
    /**
     * Read size used by the audio loop. It is 1024, capped at minBufferSize, so the bufferSize * 2
     * bytes asked for per read never exceed the loop's 2048-byte buffer.
     */
    int bufferSize;
    /**
     * Main-looper handler created in initGlView. It receives the surface message and is the
     * callback handler for camera opens, sessions and repeating requests.
     */
    private MainHandler handler;
    Thread audioThread;
    /**
     * True from the toggle that starts a recording until the stop path clears it. The audio loop
     * writes encoder input only while this flag and the recorder both report recording.
     */
    private boolean recording;
    Thread renderThread;
    public  android.util.Size[] outputSizes;
    private Size recordSize;
    SensorManager sensorManager;
    private Size previewSize;
    Sensor primarySensor;
    private CameraDevice cameraDevice;
    Sensor secondarySensor;
    Matrix transformMatrix;
    MediaPlayer mediaPlayer;
    /**
     * Action kept by stopRecording and run once by runStopCallback, for example pauseAll when the
     * activity pauses during a recording.
     */
    StopCallback stopCallback;
    SurfaceTexture surfaceTexture;
    Surface previewSurface;
    CaptureRequest.Builder previewRequestBuilder;
    CameraCaptureSession captureSession;
    View fadeView;
    SettingsContentObserver settingsObserver;
    OrientationTracker orientationListener;
    GTMenu menu;
    public int screenHeight;
    SoundEngineView soundView;
    public int screenWidth;
	/**
	 * Registered for the local inapp-message action in onResume and unregistered in onPause; each
	 * broadcast rebuilds the prompt list.
	 */
	private final InAppMessageReceiver inAppReceiver = new InAppMessageReceiver();
    /**
     * Counts device errors since the last successful open; the third error in a row gives up and
     * shows the failure screen.
     */
    private int cameraErrorCount = 0;
    /**
     * Number of videos checked by updateFilterState. It is reloaded through TorteTor.getVideoCount
     * in onResume and raised by incrementVideoCount, and at 10 or more it locks recording for
     * users without Pro.
     */
    int videoCount = 0;
    /**
     * Single-permit semaphore handed to the recorder, the renderer and the sound view, so all
     * three share one permit.
     */
    final Semaphore glSemaphore = new Semaphore(1);
    private final VideoRecorder recorder = new VideoRecorder(glSemaphore);
    public boolean debugMode = false;
    public boolean glReady = false;
    /**
     * Holds at most five waiting playback tasks for soundExecutor.
     */
    final BlockingQueue<Runnable> soundQueue = new LinkedBlockingDeque<>(5);
    /**
     * Four worker threads plus the five-slot queue, so nine sounds can be in flight. A tenth task
     * that arrives then goes to onRejectedTask and is dropped without error.
     */
    final ExecutorService soundExecutor = new ThreadPoolExecutor(4, 4, 15L, TimeUnit.SECONDS, soundQueue,
            (runnable, executor) -> onRejectedTask(runnable, executor));
    /**
     * Set from a press until its release. If it is still set when the 200 ms timer fires, the
     * press counts as a hold and mutes.
     */
    boolean tapPending = false;
    long tapDownTime = 0;
    /**
     * Presses released within this many milliseconds count as taps; longer ones are holds.
     */
    final int tapThreshold = 200;
    private float touchStartX = 0;
    /**
     * Preferred recording resolution; chooseRecordSize and initGlView reread it from the
     * videoResolution preference.
     */
    SettingsActivity.VideoResolution resolution = SettingsActivity.VideoResolution.HD_720P;
    boolean cameraRestartRequested = false;
    int levelCount = 0;
    /**
     * Set in onResume, and true only for Pro users with at least 20 cached sounds; it lets
     * onSensorChanged keep playing from the cache while offline.
     */
    boolean cacheAllowed = false;
    boolean limitData = true;
    boolean menuOpen = false;
    /**
     * Static slider value from 0 to 1. Above 0 it keeps the noise thread writing static, and it
     * also turns off speech detection in the audio loop.
     */
    float noiseLevel = 0;
    SeekBar noiseSeekBar = null;
	/**
	 * Output track for static, built by initAudioTrack. It is null when building failed, which
	 * makes writeNoise do nothing.
	 */
	AudioTrack audioTrack = null;
	int noiseChunk =0;
	/**
	 * Pool of random samples that writeNoise slices from. initAudioTrack replaces it with 10000
	 * samples, which leaves room for a random start for every chunk the noise loop writes, since
	 * those stay under 4576 samples.
	 */
	short[] noiseBuffer = new short[1024];
    final Random random = new Random();
    float echoLevel = 0;
    SeekBar echoSeekBar = null;
    float reverbLevel = 0;
    SeekBar reverbSeekBar = null;
    /**
     * Besides its slider, sets how often sensor sounds shift pitch and speed: onSensorChanged
     * turns it into a threshold of (int)(level * 4).
     */
    float distortionLevel = 0;
    SeekBar distortionSeekBar = null;
	/**
	 * Silences sensor sounds and static and shows the mute overlay; while the mic is available it
	 * also ends the noise loop.
	 */
	boolean muted = false;
    /**
     * When false the camera stays closed, and runRenderLoop drives rendering at about 30 frames a
     * second instead of camera frames.
     */
    boolean videoOn = true;
    /**
     * Current visualizer preset; any preset whose id is not 0 locks recording for users without
     * Pro.
     */
    VisualStyles.Style visualStyle = VisualStyles.PRESETS[0];
	boolean layoutOpen = false;
    /**
     * Color slider position from 0 to 1; any value but 0 locks recording for users without Pro.
     */
    float colorLevel = 0;
    ColorSlider colorSlider = null;
    boolean borderOn = true;
    /**
     * Player that applies speed, pitch, mix and volume to each triggered sound. The echo level
     * sets its delay ratio, the reverb level its room size, and the volume state its aux send
     * level.
     */
    final ReverbPlayer audioEffects = new ReverbPlayer();
	/**
	 * Result of updateFilterState. When true, the record button shows the locked look, and a tap
	 * opens the purchase popup or the permission screen instead of recording, using lockTitle and
	 * lockDescription.
	 */
	boolean proLocked = false;
	String lockTitle = "";
	String lockDescription = "";
    boolean reviewAsked = false;
    /**
     * Guards sendErrorButton, so one report is sent per activity instance; nothing in this class
     * resets it.
     */
    Boolean sendingError = Boolean.FALSE;
    /**
     * Set while a camera switch is in progress and cleared by the open, error or disconnect
     * callback. Until then it blocks updateViews and the record toggle.
     */
    boolean switchingCamera = false;
    public boolean controlsVisible = true;
    boolean customLogo = false;
	boolean moreMenuOpen = false;
	/**
	 * True while the screen is resumed. pauseAll clears it, so checkUsageTimer only saves, and the
	 * AAC station playback refuses to start while it is false.
	 */
	boolean usageTracking = true;
	/**
	 * Keeps runRenderLoop going. It is cleared by closeCameraAsync, by closeCaptureSession with
	 * video off, and by pauseAll.
	 */
	boolean drawing = false;
	long lastFrameTime = 0;
    /**
     * Whether the no-internet prompt is in the prompt list. internetPromptDismissed keeps a
     * dismissed prompt away for Pro users only, because onSensorChanged clears the dismissal for
     * everyone else.
     */
    boolean internetPromptShown = false;
    boolean internetPromptDismissed = false;
    String internetPromptTitle = "";
    String internetPromptMessage = "";
    /**
     * Whether the internet warning bar is up. While it is true, the audio loop skips speech
     * detection and clears any active speech state.
     */
    boolean internetWarningShown = false;
    /**
     * Starts two seconds in the future, so with the 30-second interval in onSensorChanged the
     * first connectivity check comes about 32 seconds after creation.
     */
    long lastNetworkCheck = System.currentTimeMillis() + 2000L;
    /**
     * Starts at creation time, so no sensor sound plays in the first two seconds; each sound moves
     * it forward.
     */
    long lastSensorTrigger = System.currentTimeMillis();
    boolean networkAvailable = true;
    double sensorMagnitude = 0.0;
    /**
     * Label for the sensor debug text. It is worked out from the first event after each resume,
     * because onResume clears it.
     */
    String sensorTypeName = null;
    boolean hasPrimarySensor = false;
    boolean hasSecondarySensor = false;
    int totalVideos = 0;
    boolean stopAskingForReview = false;
    /**
     * Total video count at which the next ReviewManager request is made, stored as
     * nextVideoAskForReview.
     */
    int nextReviewAt = 10;
    boolean debugSensors = false;
    boolean flashOn = false;
    /**
     * Set once a free recording passes 50 seconds, so onRecordingStall runs once per recording; it
     * is cleared when a recording starts or stops.
     */
    boolean recordingStalled = false;
    double[] fftInput = null;
    /**
     * Smoothed bar heights in 0..1. The audio loop keeps one per analyzer band and the noise
     * loop's animation without mic access uses 14; each loop resizes the array to its own count.
     */
    float[] barLevels = new float[16];
    final double maxDb = 64.0;
    /**
     * Added as its absolute value, 32, to each band's decibel reading, so readings at or below -32
     * dB draw an empty bar.
     */
    final double noiseFloor = -32.0;
    final double dbRange = 96.0;
    /**
     * Scale applied after the floor shift. The shifted value times this is clamped at 1 and then
     * doubled, so a band at 16 dB or above fills its bar completely.
     */
    final double dbGain = 0.010416666666666666;
    /**
     * Filled after each read with the monotonic timestamp of that audio. The recorder gets it with
     * the samples, and the 50-second free limit is measured against it.
     */
    AudioTimestamp audioTimestamp = new AudioTimestamp();
    long lastAudioTime = 0;
    /**
     * Milliseconds since the previous spectrum update, stored by the audio loop and used to scale
     * how far bars move per update.
     */
    long audioDeltaMs = 0;
	/**
	 * Set while runAudioLoop runs, so a second audio thread started meanwhile returns at once.
	 */
	boolean audioLooping = false;
    /**
     * True while the mic detects the user talking. It fades in the fade view and stops sensor
     * sounds from starting.
     */
    boolean speechActive = false;
    int silentFrames = 0;
    int loudFrames = 0;
    /**
     * Loaded from preferences and true by default; it turns on speech detection in the audio loop.
     */
    boolean muteWhenSpeaking = false;
    long lastAudioCapture = 0;
    float barRise = 0;
    float barFall = 0;
	/**
	 * Thread running runNoiseLoop. The loop nulls this on exit, so startNoiseThread can start a
	 * new one.
	 */
	Thread noiseThread = null;
	boolean noiseRunning = false;
    boolean permissionsDenied = false;
    /**
     * The first front-facing and first back-facing camera with a usable record size.
     * currentCameraId is the camera in use and is saved across instance state.
     */
    String frontCameraId = null;
    CameraCharacteristics frontCharacteristics = null;
    String backCameraId = null;
    CameraCharacteristics backCharacteristics = null;
    String currentCameraId = null;
    CameraCharacteristics currentCharacteristics = null;
    /**
     * Number of cameras kept, zero to two; below two the switch button is hidden.
     */
    int cameraCount = 0;
    /**
     * Cameras are enumerated once per activity instance; later setupCamera calls reuse the stored
     * ids.
     */
    boolean camerasListed = false;
    /**
     * Fixed English text naming the last camera failure. updateViews matches these exact strings
     * to pick a localized message, so any new failure text needs its own branch there.
     */
    public String cameraError = "No error";
    public Exception lastException = null;
    /**
     * One permit. openCamera takes it before the open and the device callbacks give it back;
     * closeCameraDevice also takes it, so a close waits until a pending open has been answered.
     */
    private final Semaphore cameraLock = new Semaphore(1);
    /** Runs camera closes and opens one at a time, in the order they are asked for. */
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    boolean hasCameraAccess = false;
    boolean hasAudioAccess = false;
	boolean cameraFailed = false;
    /**
     * Bits per second for encoding, set from the record width by updateVideoBitrate.
     */
    int videoBitrate = 4000000;
    /**
     * Time of the last record start or stop; toggles within one second of it are ignored.
     */
    long lastToggleTime = 0;
	/**
	 * Start of the counted usage period in milliseconds. A value of -1 means not started, and
	 * checkUsageTimer then rebuilds the start from the stored seconds.
	 */
	long usageStartTime = -1;
	/**
	 * Time of the last usage save; checkUsageTimer skips calls within 60 seconds of it unless
	 * forced.
	 */
	long lastUsageSave = 0;
    final int usageCheckSeconds = 60;
	/**
	 * Set once the daily ten minutes are used up. It shows the limit overlay, stops sensor
	 * handling and locks recording for users without Pro.
	 */
	public boolean limitReached = false;
    public float maxVolume = 0;
    public float currentVolume = 0;
    public boolean volumeLow = false;
    public boolean volumeWarningDismissed = false;
    /**
     * Current filter, 0 to 5, cycled by the swipe gestures. Above 1 it locks recording for users
     * without Pro, and it is saved in instance state.
     */
    public int filterIndex = 0;

	   /**
	    * Camera device callbacks, delivered on handler. openCamera takes cameraLock before asking
	    * for the device and these callbacks hand it back: onOpened always, onError and
	    * onDisconnected in the cases they test. Closes and later opens therefore wait for the
	    * answer to a pending open.
	    */
	   private final CameraDevice.StateCallback cameraStateCallback = new android.hardware.camera2.CameraDevice.StateCallback() {

		   private void showStoppedToast() {
			   android.widget.Toast.makeText(MainActivity.this, "The camera stopped unexpectedly.", android.widget.Toast.LENGTH_LONG).show();
		   }

		   @Override
		   public void onDisconnected(android.hardware.camera2.CameraDevice device) {
			   // Releasing cameraLock lets a thread waiting in closeCameraDevice or openCamera go
			   // on once the device is gone. An opened device gave the lock back in onOpened.
			   if (MainActivity.this.cameraDevice != device) {
				   cameraLock.release();
			   }

			   device.close();
			   MainActivity.this.cameraDevice = null;

			   switchingCamera = false;
			   runOnUiThread(() -> {
				   refreshUi();
			   });
		   }

		   // A recording in progress is stopped through stopRecording instead of the lock being
		   // handed back. The error code becomes one of the fixed cameraError texts that
		   // updateViews recognizes, and the open is retried until three errors in a row have
		   // happened.
		   @Override
		   public void onError(android.hardware.camera2.CameraDevice device, int error) {
				switchingCamera = false;
				if (recording) {
					runOnUiThread(() -> {
						showStoppedToast();
					});
					recording = false;
					stopRecording(null);
				} else {
					cameraLock.release();
				}
				if (error == android.hardware.camera2.CameraDevice.StateCallback.ERROR_CAMERA_DEVICE) {
					cameraError = "Camera device experienced fatal error";
				} else if (error == android.hardware.camera2.CameraDevice.StateCallback.ERROR_CAMERA_SERVICE) {
					cameraError = "Camera server experienced fatal error";
				} else if (error == android.hardware.camera2.CameraDevice.StateCallback.ERROR_CAMERA_DISABLED) {
					cameraError = "Camera is disabled";
				} else if (error == android.hardware.camera2.CameraDevice.StateCallback.ERROR_CAMERA_IN_USE) {
					cameraError = "Camera already in use";
				} else if (error == android.hardware.camera2.CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE) {
					cameraError = "MAx cameras in use";
				} else {
					cameraError = "Camera device experienced fatal error";
				}

				// onOpened resets this count, so only back-to-back failures add up: two errors
				// followed by a good open start again from zero.
				cameraErrorCount++;
			   if(cameraErrorCount>=3) {

				   cameraFailed = true;
				   lastException = null;
				   markCameraFailed();
				   return;
			   }
			   // Retry: setupCamera reuses the stored camera ids and queues a new open on
			   // cameraExecutor.
			   setupCamera();
			   createCaptureSession();
				runOnUiThread(() -> {
					refreshUi();
				});
		   }

		   // The device is stored before the lock is released, so a close waiting on the lock
		   // finds and closes this device. Resetting the error count here is what makes the count
		   // consecutive.
		   @Override
		   public void onOpened(android.hardware.camera2.CameraDevice device) {

			   MainActivity.this.cameraDevice = device;
			   cameraLock.release();

			   createCaptureSession();

			   cameraErrorCount = 0;
			   switchingCamera = false;
			   runOnUiThread(() -> {
				   refreshUi();
			   });
		   }
	   };

/**
 * Must run on the GL thread; every shown caller queues it through glView.queueEvent.
 */
private void applyFilter(int filterIndex)
{
    renderer.setFilter(filterIndex);
}

    /**
     * Body of the microphone thread. On each pass it reads up to 2048 bytes of 16-bit PCM. At most
     * every 20 ms it turns 1024 samples into band levels for the sound view and the recorder and
     * runs speech detection, and while recording it hands each buffer with its timestamp to the
     * encoder. Passes are skipped while GL is not ready or the recorder is not initialized, and
     * the loop exits only when _audioRecord becomes null.
     */
    private void runAudioLoop()
    {
        if(audioLooping) {
              return;
            }

            // 2048 bytes hold exactly the 1024 samples the spectrum reads, and bufferSize * 2 is
            // at most 2048 because startAudioRecord caps bufferSize at 1024.
            final byte[] buffer = new byte[2048];

            audioLooping = true;

            ByteBuffer clrBuf = ByteBuffer.allocate(minBufferSize);
            clrBuf.get(new byte[clrBuf.remaining()]);
			  SpectrumAnalyzer analyzer = null;

                while (true)
                {
                    // A local copy is tested, so a concurrent stopAudioRecord that nulls the field
                    // ends the loop at this check.
                    AudioRecord record = _audioRecord;
                    if (record == null) {
                        break;
                    }
                    // Nothing is read until initGlView has finished and set glReady.
                    if (!glReady) {
                        continue;
                    }
                        int state;
                        try {
                            state = record.getState();
                        } catch (Exception e) {
                            continue;
                        }
                        if (state != AudioRecord.STATE_INITIALIZED) {
                            continue;
                        }
                        // A spectrum update is due once 20 ms have passed since the last one;
                        // audioDeltaMs keeps that gap for the bar speeds below.
                        boolean shouldCapture = (audioDeltaMs = System.currentTimeMillis() - lastAudioCapture) >= 20;

                        // When no update is due and nothing is being recorded, the pass reads
                        // nothing, so the mic is only read for the spectrum or the encoder.
                        if ((!shouldCapture) && (!recording)) {
                            continue;
                        }

                        int read;

                        try {
                            // Reads up to bufferSize * 2 bytes and then asks for the monotonic
                            // timestamp of that audio; a failure in either step skips the pass.
                            read = _audioRecord.read(buffer, 0, bufferSize * 2);
                            _audioRecord.getTimestamp(audioTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
                        } catch (Exception e) {
                            continue;
                        }


                        // Negative error codes skip the pass. A short positive read still goes on,
                        // with the rest of the buffer holding earlier bytes.
                        if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE || read == AudioRecord.ERROR) {
                            continue;
                        }

                        if (shouldCapture)
                        {
                            try {

                        lastAudioCapture = System.currentTimeMillis();

                        // The analyzer is made once per loop run, sized with bufferSize at 44100
                        // Hz.
                        if(analyzer == null)
                        {
                            analyzer = new SpectrumAnalyzer(bufferSize, 44100.0F);
                        }
           if(this.fftInput==null)
           {
              this.fftInput = new double[1024];
           }else
           {
               if(this.fftInput.length!=1024)
               {
                   this.fftInput = new double[1024];
               }
           }
        // Reads the samples as little-endian shorts; the 1024 reads below use up all 2048 bytes.
        ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        double bufAmp = 0;
                             // The sum of absolute sample values is only needed for speech
                             // detection, so it is only added up when that feature is on.
                             if(!muteWhenSpeaking) {
                                 for (int i = 0; i < fftInput.length; i++) {
                                     // Scale the 16-bit sample to [-1, 1]
                                     fftInput[i] = bb.getShort() * (1.0 / 32768.0f);
                                 }
                             }else
                             {
                                 for (int i = 0; i < fftInput.length; i++) {
                                     fftInput[i] = bb.getShort() * (1.0 / 32768.0f);
                                     bufAmp += Math.abs(fftInput[i]);
                                 }
                             }

                        // Any active speech state is cleared, and the fade view hidden at once, as
                        // soon as muting, static, the feature being off or the internet warning
                        // means detection no longer applies.
                        boolean wasSpeaking = speechActive;
                        if((wasSpeaking && muted)||
                                (wasSpeaking && noiseLevel > 0) ||
                                (wasSpeaking && !muteWhenSpeaking) ||
                                (wasSpeaking && internetWarningShown))
                        {
                            speechActive = false;
                            silentFrames = 0;
                            loudFrames = 0;

                            runOnUiThread(() -> hideFadeView());
                        }
                             // Detection runs only while unmuted, with no static, with the feature
                             // on and with no internet warning.
                             if(!muted&&noiseLevel==0)
                             {
                                 if(muteWhenSpeaking&&!internetWarningShown) {

                                     // The threshold applies to the sum of 1024 absolute samples
                                     // in [-1, 1], so it stands for a mean absolute level above
                                     // about 0.02. For example, a steady 0.03 sums to about 31 and
                                     // counts as loud.
                                     if (bufAmp > 20) {
                                         // Speech starts after the third loud update since the
                                         // last reset, and those updates need not be consecutive;
                                         // the view then fades in over 200 ms.
                                         if (++loudFrames > 2 && !speechActive) {
                                             silentFrames = 0;
                                             speechActive = true;
                                             runOnUiThread(() -> fadeInView());
                                         }
                                     } else {
                                         // Speech ends after more than 15 quiet updates, roughly
                                         // 320 ms at the 20 ms spacing, and the view fades out.
                                         int silent = ++silentFrames;
                                         if (speechActive && silent > 15) {
                                             speechActive = false;
                                             loudFrames = 0;
                                             runOnUiThread(() -> fadeOutView());
                                         }
                                     }
                                 }
                             }

            // Splits 0 Hz to Nyquist into 16 bands from the 1024 normalized samples.
            analyzer.processInput(fftInput);
            analyzer.updateBands(0.0F, analyzer.getNyquist(), 16);

        // Keeps the bar array the same length as the band count, dropping the 14-bar heights the
        // noise loop may have left.
        if(barLevels.length!=analyzer.getBandCount())
            barLevels = new float[analyzer.getBandCount()];

           // Bars rise by up to 0.00333 per millisecond and fall by 0.000666, five times slower.
           // At a 20 ms gap that is 0.067 up and 0.013 down per update.
           long deltaMs = audioDeltaMs;
           barRise = deltaMs * 0.00333F;
           barFall = deltaMs * 0.000666F;

       for(int band = 0;band<analyzer.getBandCount();band++)
       {
           // Maps decibels to a target height: add 32, multiply by dbGain, clamp at 1, then
           // double. A band at -8 dB gives 24 × 0.0104 × 2 = 0.5, and at 16 dB or more the target
           // reaches 1.
           float amp = (float) Math.min(1.0,
                   (float) Math.max(0.0, SpectrumAnalyzer.toDecibels(analyzer.getMagnitude(band)) + Math.abs(noiseFloor)) * dbGain)
                   * 2.0F;
           if(band<barLevels.length) {
               float level = barLevels[band];
               // Moving down drops by the fall step, even past the target, while moving up stops
               // at the target; the result is then clamped to 0..1. Example: a bar at 0.2 with
               // target 0.5 and a 20 ms gap becomes 0.267.
               if (amp < level) {
                   barLevels[band] = level - barFall;
               } else if (amp > level) {
                   barLevels[band] = Math.min(level + barRise, amp);
               }
               barLevels[band] = Math.max(Math.min(barLevels[band], 1.0F), 0.0F);
           }
       }
                             // The live view and the recorder draw the same smoothed levels.
                             soundView.setLevels(barLevels, 1.0F);
                             recorder.setLevels(barLevels, 1.0F);
                            } catch (Exception e) {
                            }
                        }

						// Encoder input needs a recording on both sides and a camera surface
						// texture; otherwise the buffer only feeds the spectrum.
						if (!recording || !recorder.isRecording() || surfaceTexture == null) {
							continue;
						}
							try {

								// The buffer goes to the recorder with the monotonic timestamp of
								// its read.
								recorder.writeAudio(buffer, audioTimestamp.nanoTime);

									// encodeStartTime is compared with nanosecond timestamps, so
									// dividing the difference by 1,000,000 gives milliseconds;
									// values of 0 or less are skipped.
									long startTime = recorder.encodeStartTime;
									if (startTime > 0) {
										long durationMs = (audioTimestamp.nanoTime - startTime) / 1000000;

										// Free users get a countdown once a recording passes 50 seconds
										if (!TorteTor.isPro() && durationMs >= 50000 && !recordingStalled) {
											// The flag is set first, so later buffers do not start
											// a second countdown. onRecordingStall then counts
											// down from 10 and stops the recording at about 61
											// seconds.
											recordingStalled = true;
											onRecordingStall();
										}
									}
							}catch(Exception e)
							{

							}
                }

        // Cleared on exit, so a later startAudioThread can run a new loop.
        audioLooping = false;
    }

    /**
     * Runs on the GL thread, queued from onResume. Gives the renderer its recording dimensions:
     * the chosen camera size when there is one, otherwise a size from the resolution setting
     * turned to match the screen, for example 720 x 1280 for HD_720P in portrait. It then pauses
     * rendering and applies the filter again.
     */
    private void updateRendererSize()
    {
       			 	renderer.filterMode=filterIndex;
					if(recordSize!=null) {
                        renderer.recordWidth=recordSize.getWidth();
                        renderer.recordHeight = recordSize.getHeight();
                    }else
                    {
                        switch (resolution)
                        {

                            case LOW_540P -> {
                                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                                    renderer.recordWidth=960;
                                    renderer.recordHeight=540;
                                } else {
                                    renderer.recordWidth=540;
                                    renderer.recordHeight=960;
                                }
                            }

                            case HD_720P -> {
                                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                                    renderer.recordWidth=1280;
                                    renderer.recordHeight=720;
                                } else {
                                    renderer.recordWidth=720;
                                    renderer.recordHeight=1280;
                                }
                            }

                            case HD_1080P -> {
                                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                                    renderer.recordWidth=1920;
                                    renderer.recordHeight=1080;
                                } else {
                                    renderer.recordWidth=1080;
                                    renderer.recordHeight=1920;
                                }
                            }
                            default -> {
                            }
                        }
                    }
					renderer.pauseRendering();
                    renderer.setFilter(filterIndex);
    }

    /**
     * Body of the render thread used while the camera is off. It requests a frame whenever 33 ms
     * have passed, about 30 a second, and loops until drawing is cleared.
     */
    private void runRenderLoop()
    {
        lastFrameTime = 0;
        drawing = true;
        while(drawing)
        {
            if(System.currentTimeMillis()-lastFrameTime>=33L) {
                lastFrameTime = System.currentTimeMillis();
                requestRender();
            }
        }
    }

   /**
    * Called through MainHandler once the GL side has its SurfaceTexture. The texture becomes the
    * camera's preview target, the activity listens for its frames so that each one triggers a
    * render, and camera setup and session creation follow. If setup failed, the orientation
    * tracker is locked so rotation stops reconfiguring the renderer.
    */
   private void onSurfaceReady(SurfaceTexture st) {
		surfaceTexture = st;
		previewSurface = new Surface(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        setupCamera();

        // Returns at once while no device is open; onOpened makes the session when the open
        // finishes.
        createCaptureSession();
        if(cameraFailed) {
            orientationListener.orientationLocked = true;
        }
    }

    /**
     * Runs on a soundExecutor thread. Plays the cached file for the index with the sensor-derived
     * settings, returns when the cache has no such file, and swallows runtime errors so a failed
     * playback does not escape the pool task.
     */
    private void playCachedSound(int index, float speed, float pitch, float mix, float volume) {
        try {
            File file = RadioStationManager.getCachedFile(index);
            if (file == null) {
                return;
            }
            audioEffects.play(file, speed, pitch, mix, volume, new MainActivityCallback(this));
        } catch (RuntimeException e) {
        }
    }

    /**
     * Runs on a soundExecutor thread and passes no station, so playStation looks the station up by
     * index; runtime errors are swallowed.
     */
    private void playStationSound(int index, float pitch, float speed, float mix, float volume) {
        try {
            playStation(index, pitch, speed, mix, volume, null);
        } catch (RuntimeException e) {
        }
    }

	/**
	 * With video off the camera is not open, so only the render loop is stopped. Otherwise the
	 * session is closed first and the device is closed on cameraExecutor, which waits for any
	 * pending open.
	 */
	private void closeCaptureSession(){
			if(!videoOn)
			{
				drawing = false;
				return;
			}

			if (null != captureSession) {
				captureSession.close();
				captureSession = null;
			}

			closeCameraAsync();
	}

    /**
     * Runs on the GL thread. setupCamera queues it right after setting previewSize and recordSize,
     * which it reads along with the current rotations, lens facing and bitrate.
     */
    private void configureRenderer() {
 				renderer.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
					renderer.configure(recordSize.getWidth(), recordSize.getHeight(),
					 videoBitrate,
					getDisplayOffset(),
					getPreviewRotation(),
					getDeviceRotation(),getSensorOrientation(),isFrontCamera());
	}

    /**
     * Runs on cameraExecutor. It waits up to 3.5 seconds for cameraLock, which the callbacks
     * release, then asks for currentCameraId with callbacks on handler. A lock timeout, an
     * interruption, an access failure or a NullPointerException leads to the failure screen with a
     * matching cameraError text, while a SecurityException from a missing permission is ignored.
     */
    private void openCamera(CameraManager manager) {
		try {
			if (!cameraLock.tryAcquire(3500, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("Time out waiting to lock camera opening.");
			}

			manager.openCamera(currentCameraId, cameraStateCallback, handler);

		} catch( SecurityException se ) {
		} catch( NullPointerException e ) {
			e.printStackTrace();
			cameraFailed = true;
			cameraError = "Camera2 not supported";
            lastException = e;
			markCameraFailed();
		} catch( CameraAccessException e ) {
			e.printStackTrace();
			cameraFailed = true;
			cameraError = "Camera not able to be accessed";
            lastException = e;
			markCameraFailed();
		} catch (InterruptedException | RuntimeException e) {
			e.printStackTrace();
			cameraFailed = true;
			cameraError = "Camera device experienced fatal error";
            lastException = e;
			markCameraFailed();
		}
    }

	private void pauseRenderer(){
				renderer.stopRendering();
	}

    /**
     * Hides the fade view at once, without the 200 ms animation the two fade helpers use; the
     * audio loop posts all three to the UI thread.
     */
    private void hideFadeView() {
        fadeView.setAlpha(0.0F);
    }

    private void fadeInView() {
        fadeView.animate().alpha(1.0F).setDuration(200L).start();
    }

    private void fadeOutView() {
        fadeView.animate().alpha(0.0F).setDuration(200L).start();
    }

	private static void setCounterText(TextView view, int secondsFinal) {
		view.setText(String.valueOf(secondsFinal));
	}

	/**
	 * Puts the countdown text back to its starting value of 10.
	 */
	private void resetCounterText() {
		((TextView)findViewById(R.id.limitCountDown)).setText(String.valueOf(10));
	}

	private static void hideCounter(TextView view) {
		view.setVisibility(View.GONE);
	}

    /**
     * Reached when the free recording countdown runs out. The saving indicator is hidden and the
     * purchase popup explains the limit, and the texts are also kept in lockTitle and
     * lockDescription.
     */
    private void showOutOfTimeDialog() {
        hideSavingIndicatorAsync();
        lockTitle = TorteTor.getLocalizedString(this, "OutOfTimeTitle");
        String description = lockDescription = TorteTor.getLocalizedString(this, "OutOfTimeDescription");
        showPurchasePopup(lockTitle, description);
    }

    /**
     * Delayed check that checkUsageTimer posts every minute; a usageStartTime of 0 skips it.
     */
    void checkUsageLimit()
{
	if(usageStartTime == 0) return;

	checkUsageTimer(false);
}

    /**
     * Called by the settings observer on the main looper; each settings change refreshes the
     * low-volume state and the headphone icon.
     */
    private void onSystemSettingsChanged() {
        updateVolumeState();
        checkAudioOutput();
    }

	/**
	 * Runs on the UI thread through setInternetWarning; the text argument is a key that is
	 * localized before display.
	 */
	private void updateInternetWarning(boolean show, String text)
	{
		this.internetWarningShown = show;

		((TextView)findViewById(R.id.internetWarningText)).setText(TorteTor.getLocalizedString(this,text));

		findViewById(R.id.internetWarning).setVisibility(show ? View.VISIBLE : View.GONE);
	}

    /**
     * Shows the localized encoder message in the error view and redraws; updateViews keeps that
     * text for error texts it does not map.
     */
    private void showEncoderError()
	{
		((TextView)findViewById(R.id.cameraErrorText)).setText(TorteTor.getLocalizedString(this,"EncoderError"));
		this.refreshUi();
	}

    /**
     * Stops the blinking started with the recording, hides the record button and shows the saving
     * indicator until hideSavingIndicator reverses it.
     */
    private void showSavingIndicator() {
        findViewById(R.id.btnToggleRecording).clearAnimation();
        findViewById(R.id.btnToggleRecording).setVisibility(View.GONE);
        findViewById(R.id.savingIndicator).setVisibility(View.VISIBLE);
    }

	/**
	 * Shows the countdown starting from 10; a null view is ignored.
	 */
	private static void showCounter(TextView view) {
		if (view != null) {
			view.setText(String.valueOf(10));
			view.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Runs on the GL thread and copies to the renderer the value the recording flag has when the
     * queued task runs.
     */
    private void updateRecordingState() {
        renderer.setRecording(recording);
    }

	/**
	 * Starts runNoiseLoop unless one is already running. It is also skipped when static is off and
	 * the mic is available, because the loop would have nothing to do; without mic access the loop
	 * animates the bars even with no static.
	 */
	private void startNoiseThread()
	{
		if(noiseThread !=null) return;

		if(noiseLevel==0&&hasAudioAccess) return;

		noiseThread = new Thread(this::runNoiseLoop);
		noiseThread.start();
	}

    /**
     * Runs on the GL thread as the renderer side of starting a recording: output file, camera and
     * flash state and filter are set first, then the recording flag.
     */
    private void startEncoding(String outputFile) {
        renderer.setOutputPath(outputFile);
        renderer.setVideoOn(videoOn);
        renderer.setFlashOn(flashOn);
        renderer.setFilter(filterIndex);
        renderer.setRecording(recording);
    }

    /**
     * UI-thread part of a finished save: shows the saved notice, raises the counts and may start a
     * ReviewManager request.
     */
    private void onVideoSaved() {
        showNotification(ContextCompat.getDrawable(this, R.drawable.saved), TorteTor.getLocalizedString(this, "Saved"));
        incrementVideoCount();
        maybeAskReview();
    }

    /**
     * Fires 200 ms after a press; if the finger is still down, the press is treated as a hold and
     * mutes until release.
     */
    private void onTapTimeout() {
        if (tapPending) {
            setMuted(Boolean.TRUE);
        }
    }

    /**
     * Runs on the GL thread, queued by toggleFlash.
     */
    private void updateFlash() {
        renderer.setFlashOn(flashOn);
    }

	/**
	 * Runs on the GL thread, queued by toggleVideoOn.
	 */
	private void updateVideoOnState()
	{
    renderer.setVideoOn(videoOn);
	}

    /**
     * UI-thread refresh of the controls, reached through refreshUi. It does nothing while a camera
     * switch is in progress. Otherwise it first recomputes the lock state and the headphone icon,
     * then shows either the camera error screen or the normal controls, with the record button
     * styled for recording, layout and lock state.
     */
    private void updateViews() {
        if (switchingCamera) {
            return;
        }
        updateFilterState();
        checkAudioOutput();
        // After a denial the permissions button is labelled to open app settings, matching what
        // requestPermissionsButton does.
        if (permissionsDenied) {
            ((Button) findViewById(R.id.permissionsButton)).setText(TorteTor.getLocalizedString(this, "action_settings"));
        } else {
            ((Button) findViewById(R.id.permissionsButton)).setText(TorteTor.getLocalizedString(this, "RequestPermissions"));
        }
        // On failure every recording control is hidden and the error view shown; each fixed
        // cameraError text chooses its message and whether the permission and report buttons stay.
        if (cameraFailed) {
            findViewById(R.id.btnToggleRecording).setVisibility(View.GONE);
            findViewById(R.id.cameraSwitch).setVisibility(View.GONE);
            findViewById(R.id.libraryButton).setVisibility(View.GONE);
            findViewById(R.id.cameraFlip).setVisibility(View.GONE);
            findViewById(R.id.cameraControls).setVisibility(View.GONE);
            findViewById(R.id.promptsLayout).setVisibility(View.GONE);
            findViewById(R.id.limitCountDown).setVisibility(View.GONE);
            findViewById(R.id.cameraErrorView).setVisibility(View.VISIBLE);
            findViewById(R.id.cameraErrorIcon).setVisibility(View.VISIBLE);
            findViewById(R.id.permissionsButton).setVisibility(View.VISIBLE);
            findViewById(R.id.sendError).setVisibility(View.VISIBLE);
            // The permission button is hidden for every known error text, and the report button
            // stays except for the access and disabled errors.
            if (cameraError.equals("Camera device experienced fatal error")) {
                ((TextView) findViewById(R.id.cameraErrorText)).setText(TorteTor.getLocalizedString(this, "CameraErrorDevice"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera2 not supported")) {
                ((TextView) findViewById(R.id.cameraErrorText)).setText(TorteTor.getLocalizedString(this, "CameraErrorCamera2"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera not able to be accessed")) {
                ((TextView) findViewById(R.id.cameraErrorText)).setText(TorteTor.getLocalizedString(this, "CameraErrorAccess"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
                findViewById(R.id.sendError).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera is disabled")) {
                ((TextView) findViewById(R.id.cameraErrorText)).setText(TorteTor.getLocalizedString(this, "CameraErrorDisabled"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
                findViewById(R.id.sendError).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera does not support appropriate resolution")) {
                ((TextView) findViewById(R.id.cameraErrorText)).setText(TorteTor.getLocalizedString(this, "CameraErrorResolution"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("No camera detected")) {
                ((TextView) findViewById(R.id.cameraErrorText)).setText(TorteTor.getLocalizedString(this, "CameraErrorNoCams"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("Camera server experienced fatal error")) {
                ((TextView) findViewById(R.id.cameraErrorText)).setText(TorteTor.getLocalizedString(this, "CameraErrorService"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else if (cameraError.equals("Encoder error")) {
                ((TextView) findViewById(R.id.cameraErrorText)).setText(TorteTor.getLocalizedString(this, "CameraErrorEncoder"));
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
            } else {
                // Texts not listed above, such as ones passed to setStatusText, hide both buttons
                // and leave the error text as it was last set.
                findViewById(R.id.permissionsButton).setVisibility(View.GONE);
                findViewById(R.id.sendError).setVisibility(View.GONE);
            }
            return;
        }
        findViewById(R.id.btnToggleRecording).setVisibility(View.VISIBLE);
        findViewById(R.id.cameraSwitch).setVisibility(View.VISIBLE);
        findViewById(R.id.libraryButton).setVisibility(View.VISIBLE);
        findViewById(R.id.cameraFlip).setVisibility(View.VISIBLE);
        // The camera controls row only shows while video is on.
        findViewById(R.id.cameraControls).setVisibility(videoOn ? View.VISIBLE : View.GONE);
        findViewById(R.id.promptsLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.cameraErrorView).setVisibility(View.GONE);
        // The countdown stays visible while a free recording is in its last seconds.
        if (recordingStalled) {
            findViewById(R.id.limitCountDown).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.limitCountDown).setVisibility(View.GONE);
        }
        // While recording, the button takes the recording look and the library button is hidden.
        if (recording) {
            findViewById(R.id.btnToggleRecording).setBackground(ContextCompat.getDrawable(this, R.drawable.record_button_recording));
            findViewById(R.id.libraryButton).setVisibility(View.GONE);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.btnToggleRecording).setBackground(ContextCompat.getDrawable(this, R.drawable.record_button));
            } else {
                // In portrait the button look follows the saved video layout; valueOf needs the
                // stored name to match a constant exactly.
                switch (layout.VideoLayout.valueOf(TorteTor.getString("videoLayout", "DEFAULT"))) {
                    case DEFAULT:
                        findViewById(R.id.btnToggleRecording).setBackground(ContextCompat.getDrawable(this, R.drawable.record_button));
                        break;
                    case TIKTOK:
                        findViewById(R.id.btnToggleRecording).setBackground(ContextCompat.getDrawable(this, R.drawable.record_button_tiktok));
                        break;
                    case INSTA_REELS:
                        findViewById(R.id.btnToggleRecording).setBackground(ContextCompat.getDrawable(this, R.drawable.record_button_reels));
                        break;
                    default:
                        break;
                }
            }
            findViewById(R.id.libraryButton).setVisibility(View.VISIBLE);
            findViewById(R.id.cameraSwitch).setVisibility(View.VISIBLE);
        }
        // A lock overrides any look chosen above.
        if (proLocked) {
            findViewById(R.id.btnToggleRecording).setBackground(ContextCompat.getDrawable(this, R.drawable.record_button_locked));
        }
        // Hidden controls are dimmed to 30% rather than removed.
        if (!controlsVisible) {
            findViewById(R.id.cameraControls).setAlpha(0.3F);
        } else {
            findViewById(R.id.cameraControls).setAlpha(1.0F);
        }
        // The switch button needs two cameras and video turned on.
        if (cameraCount < 2) {
            findViewById(R.id.cameraSwitch).setVisibility(View.GONE);
        } else if (!videoOn) {
            findViewById(R.id.cameraSwitch).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cameraSwitch).setVisibility(View.VISIBLE);
        }
        // Effect slider thumbs differ between Pro and free users; the sliders stay null until
        // their init methods run, hence the checks.
        if (TorteTor.isPro()) {
            if (echoSeekBar != null) {
                echoSeekBar.setThumb(AppCompatResources.getDrawable(this, R.drawable.voxse1));
            }
            if (reverbSeekBar != null) {
                reverbSeekBar.setThumb(AppCompatResources.getDrawable(this, R.drawable.voxse1));
            }
            if (distortionSeekBar != null) {
                distortionSeekBar.setThumb(AppCompatResources.getDrawable(this, R.drawable.voxse1));
            }
        } else {
            if (echoSeekBar != null) {
                echoSeekBar.setThumb(AppCompatResources.getDrawable(this, R.drawable.vox2));
            }
            if (reverbSeekBar != null) {
                reverbSeekBar.setThumb(AppCompatResources.getDrawable(this, R.drawable.vox2));
            }
            if (distortionSeekBar != null) {
                distortionSeekBar.setThumb(AppCompatResources.getDrawable(this, R.drawable.vox2));
            }
        }
    }

	 /**
	  * Runs on cameraExecutor. It waits without a time limit for cameraLock, so a close issued
	  * during an open runs only after the open's callback has stored the device and released the
	  * permit. It then closes that device and gives the permit back.
	  */
	 private void closeCameraDevice() {
		 try {
			 cameraLock.acquire();
			 if (null != cameraDevice) {
			     cameraDevice.close();
			     cameraDevice = null;
			 }

		 } catch (InterruptedException e) {
			 throw new RuntimeException("Interrupted while trying to lock camera closing.");
		 } finally {
			cameraLock.release();
		 }
	 }

	/**
	 * Any exception while finding or updating the view is ignored.
	 */
	private void setHeadphoneIndicator(boolean show)
	{
        try
        {
        findViewById(R.id.headphones).setVisibility(show ? View.VISIBLE : View.GONE);

        }catch(Exception e){}
	}

	private static void ignoreResponse(String errorMessage, int responseCode, JSONObject response)
	{

	}

	private static void onDebugMenuTapped()
	{

	}

	/**
	 * Closing the debug prompt turns debug mode off, rebuilds the prompts and redraws.
	 */
	private void onDebugRemoved()
	{
		removeDebug(null);

		rebuildPromptsAsync();

		refreshUi();
	}

    /**
     * Tap action of the low-volume prompt: raises the music volume to its maximum, then rebuilds
     * the prompts.
     */
    private void onVolumeWarningTapped() {
        setMaxVolume();
        rebuildPromptsAsync();
        refreshUi();
    }

    /**
     * Once dismissed, the low-volume warning stays hidden for the rest of this activity instance.
     */
    private void onVolumeWarningDismissed() {
        volumeWarningDismissed = true;
        rebuildPromptsAsync();
        refreshUi();
    }

	/**
	 * Both branches drop the prompt; the explanation screen only opens when not recording.
	 */
	private void onInternetPromptTapped()
	{
		if(recording)
		{
			dismissInternetPrompt();
		}else
		{
			dismissInternetPrompt();
			startActivity(new Intent(MainActivity.this, InternetWarningActivity.class));
		}
	}

	/**
	 * Clears the stored flag first so the prompt does not come back, opens the recommended video
	 * by its stored id, and logs the tap with the stored message and id.
	 */
	private void onRecommendedVideoTapped()
	{

		TorteTor.saveBoolean("hasRecommendedVideo",false);


		Uri uriUrl = Uri.parse("http://www.youtube.com/watch?v="+TorteTor.getString("recommendedVideoId",""));
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);

		rebuildPromptsAsync();
		refreshUi();

		TorteTor.logAnalyticsEvent("watch_video", TorteTor.getString("recommendedVideoMessage",""), TorteTor.getString("recommendedVideoId",""), null);
	}

    /**
     * Hides every recording control while a video is saving.
     */
    private void hideCameraControls() {
        findViewById(R.id.cameraControls).setVisibility(View.GONE);
        findViewById(R.id.cameraFlip).setVisibility(View.GONE);
        findViewById(R.id.libraryButton).setVisibility(View.GONE);
        findViewById(R.id.btnToggleRecording).setVisibility(View.GONE);
        findViewById(R.id.cameraErrorView).setVisibility(View.GONE);
        findViewById(R.id.sendError).setVisibility(View.GONE);
    }

	private void onRecommendedVideoDismissed()
	{

		TorteTor.saveBoolean("hasRecommendedVideo",false);

		rebuildPromptsAsync();

		refreshUi();

		TorteTor.logAnalyticsEvent("dismiss_video", TorteTor.getString("recommendedVideoMessage",""), TorteTor.getString("recommendedVideoId",""), null);
	}

    /**
     * Called from the UI thread or through the settings observer. Any wired, Bluetooth, aux or USB
     * headset output counts as headphones, and the icon update is posted to the UI thread.
     */
    private void checkAudioOutput() {
        boolean connected = false;
        android.media.AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    AudioDeviceInfo[] deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    for (AudioDeviceInfo deviceInfo : deviceInfos) {
        if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || deviceInfo.getType() == AudioDeviceInfo.TYPE_AUX_LINE
            || deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
            connected = true;

        }
    }

    if(connected)
    runOnUiThread(() -> {
     setHeadphoneIndicator(true);
        });
    else
    runOnUiThread(() -> {
     setHeadphoneIndicator(false);
        });
    }

    /**
     * Hides the saving indicator; the refresh that follows makes the record button visible again.
     */
    private void hideSavingIndicator() {
        findViewById(R.id.savingIndicator).setVisibility(View.GONE);
        refreshUi();
    }

	/**
	 * Clears the stored flag so the link prompt does not come back, opens the stored address and
	 * logs the tap.
	 */
	private void onRecommendedLinkTapped()
	{

		TorteTor.saveBoolean("hasRecommendedLink",false);

		Uri uriUrl = Uri.parse(TorteTor.getString("recommendedLinkUrl",""));
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);

		rebuildPromptsAsync();
		refreshUi();
		TorteTor.logAnalyticsEvent("follow_link", TorteTor.getString("recommendedLinkMessage",""), null, null);
	}

    /**
     * Touch handler on the sound view. Down starts tap-or-hold timing, and up decides between
     * swipe, tap and the end of a hold. Returning true keeps the rest of the gesture coming to
     * this view.
     */
    private boolean handleTouch(View v, MotionEvent e)
    {
        switch (e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                onTouchDown(e);
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                onTouchUp(e);
                break;
            }
        }

        return true;
    }

	private void onRecommendedLinkDismissed()
	{

		TorteTor.saveBoolean("hasRecommendedLink",false);

		rebuildPromptsAsync();

		refreshUi();
		TorteTor.logAnalyticsEvent("dismiss_link", TorteTor.getString("recommendedLinkMessage",""), null, null);
	}

    private void syncVideoOnState() {
        renderer.setVideoOn(videoOn);
    }

    /**
     * Rebuilds the prompt column from scratch on the UI thread. Debug, low-volume and inbox
     * prompts come first. While recording the list stops there; otherwise the internet,
     * recommended video, recommended link and global message prompts follow in that order when
     * their flags are set.
     */
    private void rebuildPrompts(Context context) {
        if (debugSensors) {
            findViewById(R.id.sensorDebugText).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sensorDebugText).setVisibility(View.GONE);
        }
        resetTips();
        LinearLayout layout = findViewById(R.id.promptsLayout);
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        if (debugMode) {
            addPrompt(context, layout, R.drawable.debug, "DEBUG MODE", "Tap here for debug menu", () -> onDebugMenuTapped(), () -> onDebugRemoved());
            layout.setVisibility(View.VISIBLE);
        }
        if (volumeLow && !volumeWarningDismissed) {
            addPrompt(context, layout, R.drawable.volume_warning, TorteTor.getLocalizedString(this, "VolumeWarning"), TorteTor.getLocalizedString(this, "ClickHereToFix"),
                    () -> onVolumeWarningTapped(), () -> onVolumeWarningDismissed());
        }
        // The inbox count is read through getIntForAllApps. One item and several items use
        // different localized titles, with the count put in place of the %@ marker.
        int inbox = TorteTor.getIntForAllApps("inbox", 0);
        if (inbox > 0) {
            addTip(this, layout, R.drawable.notification,
                    inbox == 1 ? TorteTor.getLocalizedString(this, "1Notification")
                    : TorteTor.getLocalizedString(this, "XNotifications").replace("%@", "" + inbox), TorteTor.getLocalizedString(this, "TapToView"),
                    this::openNotifications, this::loadInbox);
        }
        if (recording) {
            return;
        }
        if (internetPromptShown) {
            addPrompt(context, layout, R.drawable.internet_warning, internetPromptTitle, internetPromptMessage, () -> onInternetPromptTapped(), this::dismissInternetPrompt);
        }
        if (TorteTor.getBoolean("hasRecommendedVideo", false)) {
            addImagePrompt(this, layout, R.drawable.youtube, TorteTor.getString("recommendedVideoMessage", ""),
                    TorteTor.getString("recommendedVideoAction", ""),
                    "https://img.youtube.com/vi/" + TorteTor.getString("recommendedVideoId", "") + "/mqdefault.jpg",
                    () -> onRecommendedVideoTapped(), () -> onRecommendedVideoDismissed());
        }
        if (TorteTor.getBoolean("hasRecommendedLink", false)) {
            addPrompt(context, layout, R.drawable.link, TorteTor.getString("recommendedLinkMessage", ""),
                    TorteTor.getString("recommendedLinkAction", ""), () -> onRecommendedLinkTapped(), () -> onRecommendedLinkDismissed());
        }
        // The global message waits until the app has been launched more than once.
        if (TorteTor.getBoolean("hasGlobalMessage", false) && TorteTor.getIntPref("appLaunches", 0) > 1) {
            int icon = R.drawable.global_message;
            if (!TorteTor.getString("globalIcon", "").equals("")) {
                // A named icon is looked up among the app's drawables; getIdentifier returns 0 for
                // an unknown name, which falls back to the default icon.
                icon = getResources().getIdentifier(TorteTor.getString("globalIcon", ""), "drawable", getPackageName());
                if (icon == 0) {
                    icon = R.drawable.global_message;
                }
            }
            addImageTip(this, layout, icon, TorteTor.getString("globalMessage", ""), TorteTor.getString("globalAction", ""),
                    TorteTor.getString("globalImageURL", ""), this::onGlobalMessageTapped, this::showPendingPrompt);
        }
    }

    /**
     * Picks the bitrate from the record width, which for camera sizes is the long side. 1280 or
     * more gets 4 Mbps, 720 to 1279 gets 2 Mbps (so 960 x 540 gets 2 Mbps), and anything smaller
     * gets 1 Mbps.
     */
    private void updateVideoBitrate() {
        if (recordSize.getWidth() >= 1280) {
            videoBitrate = 4000000;
        } else if (recordSize.getWidth() >= 720) {
            videoBitrate = 2000000;
        } else {
            videoBitrate = 1000000;
        }
    }

    private void updateMuteOverlay() {
        muteOverlay.setVisibility(muted ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps only the sizes whose width/height ratio, as a float, equals the record size's exactly.
     * Among them it returns the smallest that covers the screen, otherwise the largest that does
     * not; if none has that aspect it returns the first listed size.
     */
    private Size chooseBestPreviewSize(Size[] sizes,int x, int y, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> tooSmall = new ArrayList<>();
        float aspect = (float) aspectRatio.getWidth() / aspectRatio.getHeight();

		// Camera sizes are landscape, so in portrait the screen height is compared with the size's
		// width. On a 1080×2340 portrait screen, 1920×1080 fails (1920 < 2340) and goes to tooSmall.
		if(getOrientation()==Configuration.ORIENTATION_PORTRAIT) {
        for (Size opt : sizes) {
            if ( ((float) opt.getWidth() / opt.getHeight() )== aspect) {
                if (opt.getWidth() >= y &&opt.getHeight() >= x) {
                    bigEnough.add(opt);
                } else {
                    tooSmall.add(opt);
                }
            }
        }
		}else
		{
		for (Size opt : sizes) {
            if ( ((float) opt.getWidth() / opt.getHeight() )== aspect) {
                if (opt.getWidth() >= x &&opt.getHeight() >= y) {
                    bigEnough.add(opt);
                } else {
                    tooSmall.add(opt);
                }
            }
        }
		}

        // Example on a 720 x 1520 portrait screen: 1920x1080 and 2560x1440 both cover it, 1280x720
        // does not, and the smaller-area 1920x1080 wins.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else if (tooSmall.size() > 0) {
            return Collections.max(tooSmall, new SizeAreaComparator());
        }

        return sizes[0];
    }

	private static void onRejectedTask(Runnable r, ThreadPoolExecutor e)
	{

	}

    /**
     * Picks the camera record size from the MediaCodec output sizes and rereads the resolution
     * preference as it does so. Exact 1920x1080, 1280x720 and 960x540 sizes are looked for; the
     * preferred one wins when present, then 720p, then 540p, then a 16:9 fallback. A null list
     * returns null, and an empty list fails at requireNonNull with a NullPointerException.
     */
    private Size chooseRecordSize(Size[] sizes) {
        Size size1080 = null;
        if (sizes == null) {
            return null;
        }
        resolution = SettingsActivity.VideoResolution.fromLabel(TorteTor.getString("videoResolution", "720P"));
        Size size720 = null;
        Size size540 = null;
        Size size480 = null;
        Size fallback = null;
        for (Size size : sizes) {
            // The first listed size is the fallback until a 16:9 size replaces it.
            if (fallback == null) {
                fallback = size;
            }
            if (size.getHeight() == 1080 && size.getWidth() == 1920) {
                size1080 = size;
            }
            if (size.getHeight() == 720 && size.getWidth() == 1280) {
                size720 = size;
            }
            if (size.getHeight() == 540 && size.getWidth() == 960) {
                size540 = size;
            }
            if (size.getHeight() == 480 && (size480 == null || size480.getWidth() < size.getWidth())) {
                size480 = size;
            }
            // The 16:9 test uses integer division: 1280x720 passes (720*16/9 = 1280), while
            // 854x480 fails (480*16/9 = 853). Each passing size becomes the fallback, and the
            // first one under 720 high also fills the 540 slot if no exact 960x540 has been seen
            // yet.
            if (size.getWidth() == size.getHeight() * 16 / 9) {
                if (size540 == null && size.getHeight() < 720) {
                    fallback = size;
                    size540 = fallback;
                } else {
                    fallback = size;
                }
            }
        }
        // Example: with 720P preferred but only 1920x1080 and 960x540 offered, 720p is missing, so
        // 960x540 is returned before the 1080p size is considered.
        if (resolution == SettingsActivity.VideoResolution.HD_1080P && size1080 != null) {
            return size1080;
        }
        if (resolution == SettingsActivity.VideoResolution.HD_720P && size720 != null) {
            return size720;
        }
        if (resolution == SettingsActivity.VideoResolution.LOW_540P && size540 != null) {
            return size540;
        }
        if (size720 != null) {
            return size720;
        }
        if (size540 != null) {
            return size540;
        }
        Objects.requireNonNull(fallback);
        // A fallback taller than 1080 is replaced by the exact 1080p size when one exists.
        if (fallback.getHeight() > 1080 && size1080 != null) {
            return size1080;
        }
        return fallback;
    }

	private static void onMessagingTokenDone(Task<String> token)
	{

	}

	private void closeCameraAsync()
	{
		drawing = false;
		// Runs off the main thread because closeCameraDevice may block on cameraLock while an open
		// is pending.
		cameraExecutor.execute(() -> closeCameraDevice());
	}

		/**
		 * Menu item handlers close the menu before acting.
		 */
		private void onLanguageTapped(View view)
		{
			menu.close();
			openLanguageDialog(null);
		}

    /**
     * Stores the usable window size: on Android 11 and later the window bounds minus system bar
     * insets, on earlier versions the display metrics. setupCamera uses it to choose the preview
     * size.
     */
    private void measureScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics currentWindowMetrics = getWindowManager().getCurrentWindowMetrics();
            Insets insets = currentWindowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            screenHeight = currentWindowMetrics.getBounds().height() - insets.top - insets.bottom;
            screenWidth = currentWindowMetrics.getBounds().width() - insets.left - insets.right;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }
    }

	/**
	 * Builds a matrix that maps the record rectangle onto the swapped preview buffer, scaled to
	 * cover and then rotated, but only when the display is at 90 or 270 degrees; at 0 or 180 the
	 * matrix stays the identity. ROTATION_90 has the value 1 and ROTATION_270 the value 3, so the
	 * final rotation is -90 or +90 degrees.
	 */
	private void configureTransform() {
		if (null == recordSize) {
			return;
		}
		if (null == previewSize) {
			return;
		}
		int rotation;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    		rotation = this.getDisplay().getRotation();
		} else {
    		rotation = this.getWindowManager().getDefaultDisplay().getRotation();
		}

		transformMatrix = new android.graphics.Matrix();
		RectF viewRect = new RectF(0, 0, recordSize.getWidth(), recordSize.getHeight());
		// Width and height are swapped here because camera buffers are landscape.
		RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		 if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
			transformMatrix.setRectToRect(viewRect, bufferRect, android.graphics.Matrix.ScaleToFit.FILL);
			// Example: record 1280x720 with preview 1920x1080 gives max(720/1080, 1280/1920) =
			// 0.667.
			float scale = Math.max(
					(float) recordSize.getHeight() / previewSize.getHeight(),
					(float) recordSize.getWidth() / previewSize.getWidth());
			transformMatrix.postScale(scale, scale, centerX, centerY);
			transformMatrix.postRotate(90 * (rotation - 2), centerX, centerY);
		}
	}

		private void onMerchTapped(View view)
		{
			menu.close();
			startActivity(new Intent(MainActivity.this, MerchActivity.class));
		}
		private void onSettingsTapped(View view)
		{
			menu.close();
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
		}
		private void onAboutTapped(View view)
		{
			menu.close();
			openSplash();
		}
		/**
		 * A long press on the record button opens the video layout screen; returning true stops a
		 * click from also firing.
		 */
		private boolean onRecordButtonLongPress(View view)
		{
			openVideoLayout();
			return true;
		}
		private void onMenuButtonTapped(View view)
		{
			menu.toggle();
		}

/**
 * Chooses a camera and its record and preview sizes, sizes the preview layout and the renderer,
 * and queues the camera open on cameraExecutor. It needs the surface texture and does nothing
 * while the activity is finishing. Failures set cameraFailed with a fixed cameraError text and
 * show the error screen. A missing camera permission ends quietly through the caught
 * SecurityException, and with video off everything is configured but the camera is not opened.
 */
private void setupCamera() {
    if(isFinishing()) return;

    if(surfaceTexture==null)
        return;

        CameraManager manager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        try {

			// Enumeration happens once. Only the first front and first back camera with a usable
			// record size are kept, and each one adds one to cameraCount.
			if(!camerasListed) {
				cameraIds = manager.getCameraIdList();

				for (String cameraId : cameraIds) {
					CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);

					StreamConfigurationMap map = cameraCharacteristics
							.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

					// A camera counts as usable only if chooseRecordSize finds a size among its
					// encoder output sizes.
					if(map != null && chooseRecordSize(map.getOutputSizes(MediaCodec.class)) != null)
					{
							if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
								if(frontCharacteristics!=null)
									continue;
								frontCharacteristics = cameraCharacteristics;
								frontCameraId = cameraId;
								cameraCount++;
							} else if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
								if(backCharacteristics!=null)
									continue;
								backCharacteristics = cameraCharacteristics;
								backCameraId = cameraId;
								cameraCount++;
							}


						// A camera id restored from saved state picks up its characteristics here;
						// an id that matches no listed camera leaves them null and ends in the
						// no-camera error below.
						if (currentCameraId != null) {
							if (currentCameraId.equals(cameraId)) {
								currentCharacteristics = cameraCharacteristics;
							}
						}

					}

				}
				camerasListed = true;

				if(cameraCount == 0) {
                    cameraFailed = true;
                    cameraError = "No camera detected";
                    lastException = null;
                    markCameraFailed();
                    return;
                }

				// With no restored id the front camera is preferred, and the back camera is used
				// when it is the only one.
				if (currentCameraId == null) {

					if (cameraCount == 1) {
						if (frontCameraId != null) {
							currentCameraId = frontCameraId;
							currentCharacteristics = frontCharacteristics;
						} else {
							currentCameraId = backCameraId;
							currentCharacteristics = backCharacteristics;
						}
					} else {
						currentCameraId = frontCameraId;
						currentCharacteristics = frontCharacteristics;
					}
				}
			}
			if(currentCharacteristics==null) {
				cameraFailed = true;
				cameraError = "No camera detected";
                lastException = null;
				markCameraFailed();
				return;
			}
            StreamConfigurationMap map = currentCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map == null) {
                cameraFailed = true;
                cameraError = "Camera does not support appropriate resolution";
                lastException = null;
                markCameraFailed();
                return;
            }

			outputSizes = map.getOutputSizes(MediaCodec.class);

			// Record size, bitrate, screen size and preview size are worked out in that order,
			// because each step uses the ones before it.
			recordSize = chooseRecordSize(outputSizes);
			if(recordSize == null)
            {
                cameraFailed = true;
                cameraError = "Camera does not support appropriate resolution";
                lastException = null;
                markCameraFailed();
                return;
            }


            updateVideoBitrate();

			measureScreen();

			previewSize = chooseBestPreviewSize(
					map.getOutputSizes(SurfaceTexture.class),screenWidth,screenHeight, recordSize);
			double relation;

			// The layout ratio is the preview's long side over its short side in landscape and the
			// inverse in portrait: a 1920x1080 preview gives 1.778 in landscape and 0.5625 in
			// portrait.
			if(screenWidth<screenHeight)
				relation = previewSize.getHeight()/(double)previewSize.getWidth();
			else
				relation = previewSize.getWidth()/(double)previewSize.getHeight();

			((AspectFrameLayout)findViewById(R.id.previewlayout)).setAspectRatio(relation);

			// The camera writes frames at the preview size into this texture.
			surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

			// Renderer changes must run on the GL thread.
			glView.queueEvent(() -> configureRenderer());
			// Runs immediately on this thread, while configureRenderer waits in the GL queue.
			configureTransform();

            // Without camera permission the SecurityException thrown here is caught below and
            // ignored, so nothing opens and no error shows.
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException();
            }

			// With video off the sizes are ready for a later toggle, but the camera stays closed.
			if(!videoOn) {
				return;
			}

			// Opened off the main thread because openCamera may wait up to 3.5 s for cameraLock.
			cameraExecutor.execute(() -> openCamera(manager));

        } catch (SecurityException e) {
        } catch (NullPointerException e) {
			e.printStackTrace();
				cameraFailed = true;
				cameraError = "Camera2 not supported";
                lastException = e;
				markCameraFailed();
        }
        catch (CameraAccessException e) {
				e.printStackTrace();
				cameraFailed = true;
				cameraError = "Camera not able to be accessed";
                lastException = e;
				// An access failure also turns video off and sets the failure flags directly,
				// instead of going through markCameraFailed.
				hasCameraAccess = false;
				videoOn = false;
				refreshUi();
            }
        catch (RuntimeException e) {
            e.printStackTrace();
            cameraFailed = true;
            cameraError = "Camera device experienced fatal error";
            lastException = e;
            markCameraFailed();
        }
    }

    private void onInternetWarningTapped(View view) {
        startActivity(new Intent(this, InternetWarningActivity.class));
    }

		/**
		 * Without camera permission the permission flow is posted instead of toggling video.
		 * Button index 0 matches the camera entry's position in the menu list built in onCreate.
		 */
		private void onCameraToggleTapped(View view)
		{
			if(!hasCameraAccess) {
				runOnUiThread(new PermissionsLauncher(MainActivity.this));
				return;
			}
			menu.close();
			menu.toggleButton(0,this);

			toggleVideoOn();
		}
		/**
		 * Button index 1 is the flash entry in the menu list.
		 */
		private void onFlashTapped(View view)
		{
			menu.close();
			menu.toggleButton(1,this);
			toggleFlash();
		}
		private void onMuteTapped(View view)
		{
			toggleMuteState();
		}
		private void onCustomizeTapped(View view)
		{
			menu.close();
			toggleLayoutOverlay();
		}
		private void onSoundMixerTapped(View view)
		{
			menu.close();
			toggleMenuPanel();
		}
		private void onVideoLayoutTapped(View view)
		{
			menu.close();
			openVideoLayout();
		}

 	/**
 	 * Rotation the renderer applies to the preview, from the sensor and display rotations. Front
 	 * camera: (sensor - display + 360) % 360, so 270 and 90 give 180. Back camera: the sum mod 360
 	 * plus 180, so 90 and 0 give 270. It reads the lens facing, so a camera must have been chosen
 	 * first.
 	 */
 	public int getPreviewRotation()
	{
			if (currentCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
				return (getSensorOrientation() - getDeviceRotation() + 360) % 360;
			}
			return ((((getSensorOrientation() + getDeviceRotation() + 360) % 360)+180)%360);
	}

	 /**
	  * Returns 0 before a camera is chosen, which is what initGlView passes to the renderer at
	  * first.
	  */
	 public int getSensorOrientation() {
		if(currentCharacteristics==null) return 0;
        return currentCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

	/**
	 * One second of the free-recording countdown, run on a Timer thread. It lowers the number
	 * shown by one and schedules itself again while recording, and puts the text back to 10 when
	 * the recording has already ended. A tick below 0 hides the counter, clears recording and
	 * stops it, with the out-of-time popup as the stop callback. Starting from 10, the eleventh
	 * tick is the one that stops.
	 */
	void countdownTick()
	{
	TextView view=findViewById(R.id.limitCountDown);
		if(view==null) return;
		// An empty counter ends the chain.
		if(view.getText().equals("")) return;


		int seconds = Integer.parseInt((String)view.getText())-1;


		if(seconds>=0) {
			runOnUiThread(()->{
				setCounterText(view, seconds);
			});

			if(recording)
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {

						countdownTick();
					}
				}, 1000);
			else
				runOnUiThread(()->{
					resetCounterText();
				});
		}else if(recording)
		{
				runOnUiThread(()->{
					hideCounter(view);
				});
				// recording is known to be true here, so the flip clears it before stopRecording.
				recording ^= true;

				stopRecording(()->{showOutOfTimeDialog();});
		}
	}

  /**
   * Shows or hides the limit overlay on the UI thread according to limitReached.
   */
  public void updateLimitOverlay()
  {
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
              View overlay = findViewById(R.id.limitOverlay);
              if (overlay != null) {
                  overlay.setVisibility(limitReached ? View.VISIBLE : View.GONE);
              }
          }
      });
  }

	/**
	 * Returns false before a camera is chosen.
	 */
	boolean hasFlash()
	{
		if(currentCharacteristics==null) return false;
		return currentCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
	}

    /**
     * Only one sensor is registered, at the UI rate: the magnetic one when present, otherwise the
     * accelerometer.
     */
    public void registerSensors()
	{
	if(hasPrimarySensor)
	{
		sensorManager.registerListener(this, primarySensor, SensorManager.SENSOR_DELAY_UI);
	}else if(hasSecondarySensor)
	{
		sensorManager.registerListener(this, secondarySensor, SensorManager.SENSOR_DELAY_UI);
	}
	}

    public void hideCameraControlsAsync() {
        runOnUiThread(() -> hideCameraControls());
    }

	/**
	 * Meters daily usage for free users against a ten-minute limit. It saves at most once a minute
	 * unless wasReset forces it, always clears the limit for Pro, and only saves while tracking is
	 * off. A start of -1 means a new period: the start is rebuilt by backdating now by the stored
	 * seconds, or reset to zero seconds when the stored date is not today's UTC date. Under ten
	 * minutes it saves and posts another check a minute later; at ten minutes it sets
	 * limitReached. Example: 420 stored seconds put the start 7 minutes back, so the limit is
	 * reached after 3 more minutes.
	 */
	public void checkUsageTimer(boolean wasReset)
{
	if (System.currentTimeMillis() - lastUsageSave < 60_000 && !wasReset)
		return;
	if (TorteTor.isPro()) {
		saveUsage();
		limitReached = false;
		updateLimitOverlay();

		return;
	}
	if(!usageTracking)
	{
		saveUsage();
		return;
	}

	if (usageStartTime == -1)
	{

		int savedSeconds = TorteTor.getIntPref("currentUsageSeconds", 0);


			if(savedSeconds < 10*60&&limitReached)
			{
				limitReached = false;
				updateLimitOverlay();
			}
			// Backdating the start carries the running total across pauses: time measured from now
			// on includes the stored seconds.
			usageStartTime = System.currentTimeMillis() - (savedSeconds * 1000);

			String date = TorteTor.getUtcDate();
			// A new UTC day clears the limit and the stored seconds, then forces a save through
			// the recursive call, which skips this block because the start is no longer -1.
			if(!date.equalsIgnoreCase(TorteTor.getString("lastLimitDate", ""))) {
				limitReached = false;
				updateLimitOverlay();
				TorteTor.saveString("lastLimitDate", date);
				TorteTor.saveInt("currentUsageSeconds", 0);
				usageStartTime = System.currentTimeMillis();


				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rebuildPromptsAsync();
					}
				});
				checkUsageTimer(true);
				return;
			}
	}


	lastUsageSave = System.currentTimeMillis();
	TorteTor.saveInt("currentUsageSeconds", (int) ((System.currentTimeMillis() - usageStartTime) / 1000));
	// The next check is posted on the main looper. A check that lands after a pause only saves,
	// because pauseAll has cleared usageTracking.
	if(System.currentTimeMillis() - usageStartTime <  10*60*1000) {
		new Handler(Looper.getMainLooper()).postDelayed(()->{checkUsageLimit();},60*1000);
	}
		else {
		// At the limit the count is saved and the start reset, and no further check is posted.
		saveUsage();
		limitReached = true;
		updateLimitOverlay();
	}
}

    public void hideSavingIndicatorAsync() {
        runOnUiThread(() -> hideSavingIndicator());
    }

    /**
     * Observes all system setting changes with callbacks on the main looper, then reads the volume
     * once; unregisterSettingsObserver undoes the registration in pauseAll.
     */
    public void registerSettingsObserver() {
        settingsObserver = new SettingsContentObserver(new Handler(Looper.getMainLooper()), () -> onSystemSettingsChanged());
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        updateVolumeState();
    }

	void closeMoreMenu()
	{
		moreMenuOpen = false;
		this.refreshUi();
	}

	/**
	 * Writes noiseChunk samples from a random offset in noiseBuffer, so each burst is a different
	 * slice. nextInt needs the chunk to be smaller than the buffer, and the 10000-sample buffer
	 * fits every chunk size the noise loop uses.
	 */
	public void writeNoise(int noiseChunk)
	{
				if(audioTrack !=null)
				{
					if(noiseBuffer != null) {
						int from = random.nextInt(noiseBuffer.length - noiseChunk);
						audioTrack.write(noiseBuffer, from, noiseChunk);
					}
				}
	}

	/**
	 * totalVideos is stored and drives the ReviewManager requests; videoCount is the in-memory
	 * count checked by updateFilterState.
	 */
	void incrementVideoCount()
	{
		TorteTor.saveInt("totalVideos", ++totalVideos);
		videoCount ++;
	}

    /**
     * Prefers a magnetic field sensor, calibrated first and then uncalibrated; only when neither
     * exists does it look for an accelerometer. onSensorChanged tells the two cases apart by
     * whether primarySensor is null.
     */
    public void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            if ((primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) != null) {
                hasPrimarySensor = true;
            } else {
                hasPrimarySensor = (primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)) != null;
            }
            if (!hasPrimarySensor) {
                if ((secondarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
                    hasSecondarySensor = true;
                } else {
                    hasSecondarySensor = (secondarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED)) != null;
                }
            }
        } else {
            hasPrimarySensor = false;
            hasSecondarySensor = false;
        }
    }

	/**
	 * Applies the saved border setting, which defaults to on, to the sound view, the recorder and
	 * the toggle icon.
	 */
	public void updateBorder()
	{
		this.borderOn = TorteTor.getBoolean("border", true);

		soundView.setBackdropVisible(borderOn);
		recorder.setBorder(borderOn);
		((ImageButton)findViewById(R.id.border)).setImageDrawable(AppCompatResources.getDrawable(this,borderOn?R.drawable.vo33:R.drawable.vo32));
	}

    /**
     * Only posts a change when the state differs, so repeated calls with the same state do
     * nothing.
     */
    public void setInternetWarning(boolean warn,String text)
    {

		if(internetWarningShown==warn) return;

		this.runOnUiThread(()->
				updateInternetWarning(warn,text));
    }

	/**
	 * Free users always start at color 0, while Pro users get the saved value. Dragging recolors
	 * the view and the recorder live, and releasing saves the level and recomputes the lock, since
	 * any non-zero color locks recording without Pro.
	 */
	public void initColorSlider()
	{
		if(colorSlider == null)
			colorSlider = findViewById(R.id.colorSlider);

		if(!TorteTor.isPro())
		{
			colorLevel = 0;
		}else{
			colorLevel = TorteTor.getFloat("color", 0);
		}

		colorSlider.setProgress((int)(colorLevel*colorSlider.getMax()));
		colorSlider.updateThumbTint();
		soundView.setColor(colorSlider.getSelectedColor());
		recorder.setColor(colorSlider.getSelectedColor());

		colorSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				colorLevel = seekBar.getProgress()/(float)seekBar.getMax();
				colorSlider.updateThumbTint();
				soundView.setColor(colorSlider.getSelectedColor());
				recorder.setColor(colorSlider.getSelectedColor());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				TorteTor.saveFloat("color", colorLevel);
				updateFilterState();

				refreshUi();
			}
		});
	}

    /**
     * Returns true when it opened the disclaimer, which onResume takes as a reason to stop
     * resuming.
     */
    public boolean checkDisclaimer() {
        boolean accepted = TorteTor.getBoolean("disclaimerAccepted", false);
        if (!accepted) {
            startActivity(new Intent(this, DisclaimerActivity.class));
        }
        return !accepted;
    }

	/**
	 * Free users see the slider fixed at the middle; on release it snaps back there and the
	 * purchase popup opens. Pro values are saved on release. The level also sets the pitch and
	 * speed threshold in onSensorChanged.
	 */
	public void initDistortionSlider()
	{
		if(distortionSeekBar == null)
			distortionSeekBar = findViewById(R.id.distortionSeekBar);

		if(TorteTor.isPro())
		{
			distortionLevel = TorteTor.getFloat("distortion", 0.5f);
			distortionSeekBar.setThumb(AppCompatResources.getDrawable(this,R.drawable.voxse1));
		}else{
			distortionLevel = 0.5f;
			distortionSeekBar.setThumb(AppCompatResources.getDrawable(this,R.drawable.vox2));
		}

		distortionSeekBar.setProgress((int)(distortionLevel*distortionSeekBar.getMax()));

		distortionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				if (!TorteTor.isPro()) {
					runOnUiThread(()->{
					distortionLevel = 0.5f;
					distortionSeekBar.setProgress((int)(distortionSeekBar.getMax()*0.5f));
					});

					showPurchasePopup(TorteTor.getLocalizedString(MainActivity.this,"MixerControlsTitle"), TorteTor.getLocalizedString(MainActivity.this,"MixerControlsDescription"));
					return;
				}
				distortionLevel = seekBar.getProgress() / (float)seekBar.getMax();
				TorteTor.saveFloat("distortion", distortionLevel);
			}
        });
	}

    /**
     * Lets other classes report a failure with their own text: it marks the camera failed and
     * shows the encoder message.
     */
    public void setStatusText(String cameraErrorText)
	{

		cameraFailed = true;
        cameraError = cameraErrorText;
		runOnUiThread(()->{

		showEncoderError();
		});
	}

	/**
	 * Same free-versus-Pro rule as the distortion slider. The level goes to the player as its
	 * delay ratio at start and on each Pro release.
	 */
	public void initEchoSlider()
	{
		if(echoSeekBar == null)
			echoSeekBar = findViewById(R.id.echoSeekBar);

		if(TorteTor.isPro())
		{
			echoLevel = TorteTor.getFloat("echo", 0.5f);
			echoSeekBar.setThumb(AppCompatResources.getDrawable(this,R.drawable.voxse1));
		}else{
			echoLevel = 0.5f;
			echoSeekBar.setThumb(AppCompatResources.getDrawable(this,R.drawable.vox2));
		}
		echoSeekBar.setProgress((int)(echoLevel*echoSeekBar.getMax()));
		audioEffects.setDelayRatio(echoLevel);

		echoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				if (!TorteTor.isPro()) {
					runOnUiThread(()->{
					echoLevel = 0.5f;
					echoSeekBar.setProgress((int)(echoSeekBar.getMax()*0.5f));
					});

					showPurchasePopup(TorteTor.getLocalizedString(MainActivity.this,"MixerControlsTitle"), TorteTor.getLocalizedString(MainActivity.this,"MixerControlsDescription"));
					return;
				}
				echoLevel = seekBar.getProgress() / (float)seekBar.getMax();
				audioEffects.setDelayRatio(echoLevel);
				TorteTor.saveFloat("echo", echoLevel);
            }
        });
	}

    /**
     * Shows a short notice at full opacity, which fades out over 300 ms after 1 second and is
     * hidden when the fade ends. Clearing any old animation first lets a new notice restart the
     * timing.
     */
    public void showNotification(Drawable icon, String text) {
        View notification = findViewById(R.id.notificationView);
        if (notification == null) {
            return;
        }
        Animation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setDuration(300L);
        animation.setStartOffset(1000L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation ended) {
                notification.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        notification.clearAnimation();
        ImageView iconView = notification.findViewById(R.id.notificationIcon);
        TextView textView = notification.findViewById(R.id.notificationText);
        if (iconView != null) {
            iconView.setImageDrawable(icon);
        }
        if (textView != null) {
            textView.setText(text);
        }
        notification.setVisibility(View.VISIBLE);
        notification.setAlpha(1.0F);
        notification.startAnimation(animation);
    }

	/**
	 * Same free-versus-Pro rule as the other effect sliders; the level becomes the player's room
	 * size.
	 */
	public void initReverbSlider()
	{
		if(reverbSeekBar == null)
			reverbSeekBar = findViewById(R.id.reverbSeekBar);

		if(TorteTor.isPro())
		{
			reverbLevel = TorteTor.getFloat("reverb", 0.5f);
			reverbSeekBar.setThumb(AppCompatResources.getDrawable(this,R.drawable.voxse1));
		}else{
			reverbLevel = 0.5f;
			reverbSeekBar.setThumb(AppCompatResources.getDrawable(this,R.drawable.vox2));
		}

		reverbSeekBar.setProgress((int)(reverbLevel*reverbSeekBar.getMax()));
		audioEffects.setRoomSize(reverbLevel);

		reverbSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				if (!TorteTor.isPro()) {

					runOnUiThread(()->{
					reverbLevel = 0.5f;
						reverbSeekBar.setProgress((int)(reverbSeekBar.getMax()*0.5f));
					});

					showPurchasePopup(TorteTor.getLocalizedString(MainActivity.this,"MixerControlsTitle"), TorteTor.getLocalizedString(MainActivity.this,"MixerControlsDescription"));
					return;
				}
				reverbLevel = seekBar.getProgress() / (float)seekBar.getMax();
				audioEffects.setRoomSize(reverbLevel);
				TorteTor.saveFloat("reverb", reverbLevel);
			}
        });
	}

    /**
     * Stores the localized texts even when it does not show the prompt, so a later prompt has
     * them. The prompt is only added when not recording, not already shown, and not dismissed by a
     * Pro user; onSensorChanged clears the dismissal for other users on each sound, so they can
     * see it again.
     */
    public void showInternetPrompt(String titleKey, String messageKey) {
        internetPromptTitle = TorteTor.getLocalizedString(this, titleKey);
        internetPromptMessage = TorteTor.getLocalizedString(this, messageKey);
        if (recording) {
            return;
        }
        if (internetPromptDismissed && TorteTor.isPro()) {
            return;
        }
        if (internetPromptShown) {
            return;
        }
        internetPromptShown = true;
        runOnUiThread(this::rebuildPromptsAsync);
    }

    /**
     * Hooks touch handling onto the sound view and applies the saved style index to the view and
     * the recorder.
     */
    public void initStyle() {
        soundView.setOnTouchListener((view, event) -> handleTouch(view, event));
        visualStyle = VisualStyles.PRESETS[TorteTor.getIntPref("voxStyle", 0)];
        soundView.setStyle(visualStyle);
        recorder.setStyle(visualStyle);
        updateStyleView();
    }

    /**
     * Callable from any thread, since both UI changes are posted.
     */
    public void showSavingState() {
        hideCameraControlsAsync();
        runOnUiThread(() -> showSavingIndicator());
    }

	 /**
	  * Builds the static output track, restores the saved level and starts the noise thread if
	  * needed. The level changes only on release, and a new thread starts only if none is running;
	  * a running loop ends by itself when the level goes to 0.
	  */
	 public void initNoiseSlider()
	{
		if (noiseSeekBar == null) {
			noiseSeekBar = findViewById(R.id.noiseSeekBar);
		}

		initAudioTrack();

		noiseSeekBar.setProgress(Math.round(TorteTor.getFloat("noise", 0) * noiseSeekBar.getMax()));
		noiseLevel = TorteTor.getFloat("noise", 0);
		startNoiseThread();
        noiseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				noiseLevel = seekBar.getProgress() / (float)seekBar.getMax();
				startNoiseThread();
				TorteTor.saveFloat("noise", noiseLevel);
            }
        });
	}

	public void markCameraFailed()
	{
		cameraFailed = true;
		refreshUi();
	}

	 /**
	  * Creates a 44100 Hz mono 16-bit media track at volume 0.03 and starts it; any failure leaves
	  * audioTrack null. The sample pool is rebuilt in either case: 10000 values spread evenly
	  * between -0.2 and +0.2 of full scale, about ±6553.
	  */
	 public void initAudioTrack()
	{
		try {
			if (audioTrack != null) {
				audioTrack.release();
			}
			final int sampleRate = 44100;
			int bufferSize = 1024;
			audioTrack = new android.media.AudioTrack.Builder()
					.setAudioAttributes(new android.media.AudioAttributes.Builder()
							.setUsage(android.media.AudioAttributes.USAGE_MEDIA)
							.setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
							.build())
					.setAudioFormat(new AudioFormat.Builder()
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.setSampleRate(sampleRate)
							.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
							.build())
					.setBufferSizeInBytes(bufferSize)
					.build();

			audioTrack.setVolume(0.03F);
			audioTrack.play();
		}catch(Exception e)
		{
			audioTrack = null;
		}

		noiseBuffer = new short[10000];

        for (int i = 0; i < noiseBuffer.length; i++)
            noiseBuffer[i] =(short) ((-0.2 + Math.random() * 0.4) * Short.MAX_VALUE);
    }

    /**
     * A tap on the sound view toggles the mixer panel, and closing it also closes the layout
     * panel; taps are ignored while recording.
     */
    public void onTapGesture()
    {
        if(recording) return;

        if(!menuOpen) {
            setMenuOpen(true);
        }else
        {
            setMenuOpen(false);
            setLayoutOpen(false);
        }
    }

    /**
     * Starts mic capture. An existing initialized recorder is restarted; otherwise a new 44100 Hz
     * 16-bit recorder is built with the minimum buffer size. The audio thread is started on every
     * path that passes the access and permission checks, and it exits at once when no recorder
     * could be made.
     */
    public void startAudioRecord() {
        if(!hasAudioAccess)
            return;
        try {
            AudioRecord record = _audioRecord;
            if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
                _audioRecord.startRecording();
                startAudioThread();
                return;
            }
            _audioRecord = null;
        }catch(Exception e)
        {
            _audioRecord = null;
        }

    final int sampleRate = 44100;
        // bufferSize becomes 1024, or the minimum buffer size if that is smaller; for example a
        // minimum of 3584 bytes leaves it at 1024.
        minBufferSize = android.media.AudioRecord.getMinBufferSize(sampleRate, android.media.AudioFormat.CHANNEL_IN_DEFAULT, android.media.AudioFormat.ENCODING_PCM_16BIT);
         bufferSize = 1024;

        if (bufferSize > minBufferSize) {
            bufferSize = minBufferSize;
        }

        try {
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.RECORD_AUDIO") != android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
                return;
			}

                    // A recorder that fails to initialize is dropped, which leaves _audioRecord
                    // null.
                    _audioRecord = new android.media.AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, android.media.AudioFormat.CHANNEL_IN_DEFAULT, android.media.AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                if (_audioRecord.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
                    _audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
                if (_audioRecord != null) {
            try {
						_audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }
                }
		startAudioThread();
	}

	 /**
	  * Starts a new thread on each call; runAudioLoop's audioLooping check stops a second one from
	  * reading alongside the first.
	  */
	 public void startAudioThread()
	 {
		 audioThread = new Thread(this::runAudioLoop);
		 audioThread.start();
	 }

	 /**
	  * Makes the GL view and renderer once, with the main-looper handler that later receives the
	  * surface message, and installs the swipe gestures; later calls only rebind the recorder and
	  * install the gestures again. glReady is set last, which lets the audio and noise loops,
	  * which wait for it, go ahead.
	  */
	 public void initGlView() {

		 if (handler == null) {
			 handler = new MainHandler(this, Looper.getMainLooper());
		 }
		// Copies the recorder's state, so a reconfigured screen keeps recording.
		recording = recorder.isRecording();

			resolution = SettingsActivity.VideoResolution.fromLabel(TorteTor.getString("videoResolution", "720p"));
			String outputFile = TorteTor.getNextRecordingPath(this);
			if( glView == null ){

				glView = findViewById(R.id.glSurfaceView);

				glView.setEGLContextClientVersion(2);

				// The renderer starts paused and only redraws on request, driven by camera frames
				// or by the render loop used when video is off.
				renderer = new PreviewRenderer(handler, recorder, outputFile, 1280,
						videoBitrate,
						getDeviceRotation(),
						getSensorOrientation(),
						this,
						filterIndex,
						glSemaphore);

				renderer.pauseRendering();
				renderer.lastFilterMode=filterIndex;
				glView.setRenderer(renderer);
				glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

				glView.setVisibility(View.VISIBLE);
			} else {
				renderer.setRecorder(recorder);
			}

				// When video starts off, the renderer (on its own thread) and the recorder are
				// told now.
				if(!videoOn) {
					glView.queueEvent(() -> syncVideoOnState());
					recorder.setVideoOn(videoOn);
				}

			 GestureListener gestureListener = new GestureListener(this) {
                @Override
                public void onLongPress() {
                }
                // Filter swipes are ignored after a camera failure, with video off, or while
                // recording.
                boolean isBlocked()
				{
				if (cameraFailed) {
						return true;
					}
					if (!videoOn) {
						return true;
					}
					return recording;
				}
                @Override
                public void onSwipeLeft() {
					if(isBlocked()) return;

                    // Six filters, 0 to 5, wrap in both directions: left from 5 goes to 0 and
                    // right from 0 goes to 5.
                    filterIndex++;

                    if(filterIndex == 6)
                    filterIndex = 0;
                   applyChange();

                }
                @Override
                public void onSwipeRight() {
					if(isBlocked()) return;
                    filterIndex--;

                    if(filterIndex < 0) filterIndex = 5;
                   applyChange();

                }
                @Override
                public void onSwipeUp() {
					if(recording) return;
					TorteTor.launchSiblingApp();
                }
                private void applyChange()
                {
                    // Refreshes the subscription status before recomputing locks, since filters
                    // above 1 lock recording for free users; the filter itself is applied on the
                    // GL thread.
                    TorteTor.getInstance().updateSubscriptionStatus();
                    updateFilterState();

					refreshUi();
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            applyFilter(filterIndex);
                        }
                    });
                }
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // While a panel is open, touches in the lower half of the screen pass through
                    // unhandled so the panel controls receive them; any other touch closes both
                    // panels before gesture detection.
                    if ((menuOpen || layoutOpen) && e.getY() > getResources().getDisplayMetrics().heightPixels / 2f) {
                        return false; // Don't consume the event
                    }
                    setLayoutOpen(false);
                    setMenuOpen(false);
                    return super.onTouch(v, e);
                }
            };

                glView.setOnTouchListener(gestureListener);

		glReady = true;
	 }

	 /**
	  * Does nothing when the loop is already running, since drawing stays true for the loop's
	  * whole run.
	  */
	 public void startRenderThread()
	 {
		 if (drawing) return;
		 renderThread = new Thread(() -> runRenderLoop());
		 renderThread.start();
	 }

	/**
	 * On a new single-thread executor, builds a record-template request aimed at the preview
	 * surface and opens a session for it; it returns early without a device or a surface. Once
	 * configured, the session is kept and its repeating request started with callbacks on handler,
	 * while a configuration failure only shows a toast.
	 */
	public void createCaptureSession(){
		if(cameraDevice==null)
		    return;
        if(surfaceTexture==null||previewSurface==null) return;

		Executors.newSingleThreadExecutor().execute(new Runnable() {
            public void run() {

                try {

                    previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    previewRequestBuilder.addTarget(previewSurface);

                    previewRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                            CaptureRequest.CONTROL_MODE_AUTO);
                    CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession session) {
                            Toast.makeText(MainActivity.this,
                                    "Camera Capture Failed", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // toggleFlash and closeCaptureSession act on the session stored here.
                            captureSession = session;
                            new HandlerThread("CameraPreview").start();
                            try {
                                captureSession.setRepeatingRequest(
                                        previewRequestBuilder.build(),
                                        null, handler);
                            } catch (CameraAccessException | IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // Android 9 and later use a SessionConfiguration; older versions pass the
                    // surface list directly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        OutputConfiguration outputConfig = new OutputConfiguration(previewSurface);
                        ConfigCompat.prepare();
                        SessionConfiguration params = SessionConfigs.create(
                                SessionConfiguration.SESSION_REGULAR,
                                Collections.singletonList(outputConfig),
                                handler,
                                sessionStateCallback);
                        cameraDevice.createCaptureSession(params);
                    } else {

                        cameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                                sessionStateCallback, handler);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
	}

	/**
	 * Starts the free-recording countdown after the 50-second mark. The subscription status is
	 * refreshed first, so a user who is Pro by now gets no countdown.
	 */
	void onRecordingStall() {
			TorteTor.getInstance().updateSubscriptionStatus();

			if(TorteTor.isPro()) return;
		TextView view=findViewById(R.id.limitCountDown);

		runOnUiThread(()->{
			showCounter(view);
		});

		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {

				countdownTick();
			}
		}, 1000);
	}

	/**
	 * Reads the chosen camera's characteristics, so a camera must have been chosen, as for
	 * getPreviewRotation.
	 */
	public boolean isFrontCamera()
	{
		return currentCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
	}

    /**
     * Begins a stop: shows the saving state, hides the controls and tells the renderer on the GL
     * thread. Every shown caller clears recording before calling, so the queued renderer update
     * reads false. The callback is kept for runStopCallback rather than run here.
     */
    public void stopRecording(StopCallback callback) {
		showSavingState();
		glView.queueEvent(() -> updateRecordingState());
		recording = false;
		recordingStalled = false;
		// The callback runs when runStopCallback is called.
		this.stopCallback = callback;
    }

	/**
	 * Finishing side of a save, callable off the UI thread. The notice and the counts run on the
	 * UI thread, then the orientation lock is toggled back and the menu unlocked.
	 */
	public void onVideoSavedAsync()
		{
			runOnUiThread(()->{

			onVideoSaved();
			});

			hideSavingIndicatorAsync();
			toggleOrientationLock();
			menu.setLocked(false);
		}

    /**
     * Flips the layout panel and its helper views, then closes the more menu and redraws.
     */
    public void toggleLayoutOverlay() {
        layoutOpen = !layoutOpen;
        findViewById(R.id.layoutInfo).setVisibility(layoutOpen ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutControl).setVisibility(layoutOpen ? View.VISIBLE : View.GONE);
        findViewById(R.id.viewCus).setVisibility(layoutOpen ? View.VISIBLE : View.GONE);
        findViewById(R.id.viewCus2).setVisibility(layoutOpen ? View.VISIBLE : View.GONE);

        closeMoreMenu();
    }

	/**
	 * Sets the flag to the opposite of the wanted state, so the toggle lands on the wanted one;
	 * setMenuOpen and setVideoOn use the same pattern.
	 */
	public void setLayoutOpen(boolean open)
	{
		layoutOpen = !open;
		toggleLayoutOverlay();
	}

    /**
     * In portrait the camera flip button hides while the mixer is open; while recording it is left
     * as it is.
     */
    public void toggleMenuPanel()
	{
		menuOpen = !menuOpen;
		closeMoreMenu();
		findViewById(R.id.mixerpanel).setVisibility(menuOpen ?View.VISIBLE: View.GONE);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (!recording)
				findViewById(R.id.cameraFlip).setVisibility(menuOpen ? View.GONE : View.VISIBLE);
		}
	}

	public void setMenuOpen(boolean open)
	{
		menuOpen = !open;
		toggleMenuPanel();
	}

    /**
     * Toggles only when the state really changes; the Boolean is unboxed for the comparison.
     */
    public void setMuted(Boolean mute) {
		if(muted == mute) return;
		toggleMuteState();
    }

    /**
     * Flips flashOn and reissues the repeating request with torch or off. If the session or the
     * builder is not ready, the exception is printed, but flashOn still flips and the renderer and
     * recorder are still told.
     */
    public void toggleFlash() {
			try {
				if(!flashOn) {
					flashOn = true;

					previewRequestBuilder
						.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
				}
				else {
					flashOn = false;

					previewRequestBuilder
						.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
				}

				captureSession.setRepeatingRequest(
					previewRequestBuilder.build(), null, handler
				);

			} catch (Exception e) {

				e.printStackTrace();
			}

	glView.queueEvent(new Runnable() {
		public void run() {
        	updateFlash();
		}
	});

	recorder.setFlashOn(flashOn);
    }

	/**
	 * Logs an analytics event on every tap. When not recording, a custom logo toggles the
	 * dimmed-controls mode for the screen and the recording; without one it opens the about
	 * screen.
	 */
	public void clickLogoButton(View v)
	{
		TorteTor.logAnalyticsEvent("watch_video", "TEST VIDEO", "012345", null);
		if(recording) return;
		if(customLogo)
		{
			controlsVisible = !controlsVisible;

			recorder.setControlsVisible(controlsVisible);
			refreshUi();
		}
		else
		{
			openSplash();
		}
	}

	/**
	 * Opens the library screen with a slide animation; ignored while recording.
	 */
	public void clickToggleLibrary(View v) {
		if(recording) return;
		menu.toggle();

		Intent myIntent = new Intent(MainActivity.this, BottomNavigationActivity.class);
		startActivity(myIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out_up);
	}

    /**
     * Record button handler. Before starting it refreshes the subscription status and the locks. A
     * lock opens the permission screen when the mic is missing and otherwise the purchase popup,
     * then resets visual customizations. Taps within one second of the last start or stop are
     * ignored, and the debug flag blocks stopping.
     */
    public void clickToggleRecording(View v) {
		if(!recording) {
			TorteTor.getInstance().updateSubscriptionStatus();
			updateFilterState();
		}
		if(switchingCamera) return;
		if(recorder ==null) return;
    	if(moreMenuOpen) moreButtonTapped(null);
      menu.toggle();

			if (proLocked) {
				if(!hasAudioAccess)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent myIntent = new Intent(MainActivity.this, PermissionsActivity.class);
							startActivity(myIntent);
						}
					});
					return;
				}
				showPurchasePopup(lockTitle, lockDescription);

				// Resets color, border and style to their defaults, which removes those lock
				// causes before the next tap.
				resetColor(null);
				return;
			}
			if (System.currentTimeMillis() - lastToggleTime < 1000)
				return;

			if (TorteTor.getBoolean("isDebuggingVideoIssue", false)&&recording) {
				return;
			}

			recording = !recording;

			if (recording) {

				lastToggleTime = System.currentTimeMillis();

				startRecording();

				setLayoutOpen(false);
			} else {
				lastToggleTime = System.currentTimeMillis();

				stopRecording(null);
			}

			// Prompts are rebuilt because the list is shorter while recording.
			runOnUiThread(this::rebuildPromptsAsync);
    }

	public void closeAppButton(View v)
	{
		finish();
	}

	/**
	 * Closes the current session while videoOn still holds the old state, then flips it and
	 * applies the new state to the renderer, recorder, preference and overlays. Turning video off
	 * also stops mic capture and starts the render loop, and setupCamera then reopens the camera
	 * only when video is on.
	 */
	public void toggleVideoOn()
	{
		closeCaptureSession();

		videoOn = !videoOn;

		if(glView!=null)
			glView.queueEvent(new Runnable() {
				public void run() {
					updateVideoOnState();
				}
			});

		recorder.setVideoOn(videoOn);
		TorteTor.saveBoolean("videoOn", videoOn);
		findViewById(R.id.cameraDisabled).setVisibility(videoOn?View.GONE:View.VISIBLE);
		findViewById(R.id.cameraControls).setVisibility(!videoOn?View.GONE:View.VISIBLE);
		if(!videoOn)
		stopAudioRecord();
		setupCamera();
		if(!videoOn)
		startRenderThread();
		refreshUi();
	}

	/**
	 * Locks orientation, starts mic capture and, with video off, starts the render loop; when
	 * speech muting is off a second audio thread start is made, which the loop check absorbs. The
	 * recorder is reset and configured on this thread, encoding starts on the GL thread, and the
	 * button blinks. Half a second later a check undoes the start and shows an alert if the
	 * recorder reported an error.
	 */
	public void startRecording() {

			toggleOrientationLock();
			startAudioRecord();
			if(!muteWhenSpeaking) {
				startAudioThread();
			}
		if(!videoOn) {
			startRenderThread();
		}

		String outputFile = TorteTor.getNextRecordingPath(this);

			menu.setLocked(true);
			recorder.reset();

			// A fresh timestamp object holds zero, not the previous recording's last time.
			audioTimestamp = new AudioTimestamp();
			recordingStalled = false;
			findViewById(R.id.limitCountDown).setVisibility(View.GONE);
			recorder.setVideoOn(videoOn);
			recorder.setFlashOn(flashOn);
			recorder.setFilter(filterIndex);

			glView.queueEvent(new Runnable() {
				public void run() {
					startEncoding(outputFile);
				}
			});

			refreshUi();

			final Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink_recording);
			animation.setFillAfter(true);

					findViewById(R.id.btnToggleRecording).startAnimation(animation);

			ScheduledExecutorService errorCheck = Executors.newSingleThreadScheduledExecutor();
			errorCheck.schedule(new Runnable() {
				@Override
				public void run() {

					if (recorder.errorOccurred) {
						glView.queueEvent(new Runnable() {
							public void run() {
								updateRecordingState();
							}
						});

						recording = false;
						recordingStalled = false;
						checkUsageTimer(false);
						toggleOrientationLock();
						menu.setLocked(false);
						TorteTor.showAlert(MainActivity.this,"EncoderError");
					}

				}
			}, 500, TimeUnit.MILLISECONDS);
			// shutdown still lets the scheduled check run, because delayed tasks survive shutdown
			// by default.
			errorCheck.shutdown();
    }

    /**
     * Sets the opposite value so toggleVideoOn ends at the wanted state and runs its full close
     * and reopen sequence, even when the state does not change.
     */
    public void setVideoOn(boolean on) {
        videoOn = !on;
        toggleVideoOn();
    }

    /**
     * Starts a 200 ms timer for hold-to-mute; a second press while one is pending is ignored. The
     * starting x is kept for swipe detection on release.
     */
    public void onTouchDown(MotionEvent event)
    {
		if(tapPending) return;
       tapPending = true;
        tapDownTime = System.currentTimeMillis();
        // The executor is shut down right after scheduling; the delayed task still runs.
        ScheduledExecutorService tapTimer = Executors.newSingleThreadScheduledExecutor();
        tapTimer.schedule(()->{
            onTapTimeout();

        }, tapThreshold, TimeUnit.MILLISECONDS);
        tapTimer.shutdown();

        touchStartX = event.getX();
	}

    /**
     * Posts updateViews to the UI thread, or runs it at once when already on that thread.
     */
    public void refreshUi() {
        runOnUiThread(this::updateViews);
    }

	/**
	 * Asks for an in-app rating once totalVideos reaches nextReviewAt, then moves the mark 10
	 * further and stores it; for example at 10 videos it asks and the next mark becomes 20. Only
	 * one flow is requested per activity instance, and once a flow completes stopAskingForReview
	 * is stored, which loadPreferences reads back.
	 */
	void maybeAskReview()
	{
		if(stopAskingForReview) return;
		if(totalVideos>=nextReviewAt) {
			nextReviewAt = totalVideos + 10;

			TorteTor.saveInt("nextVideoAskForReview", nextReviewAt);
			if (!reviewAsked) {
				reviewAsked = true;
				ReviewManager manager = ReviewManagerFactory.create(this);
				manager.requestReviewFlow().addOnCompleteListener(task -> {
						if (task.isSuccessful()) {
							manager.launchReviewFlow(MainActivity.this, task.getResult())
									.addOnCompleteListener(flow -> TorteTor.saveBoolean("stopAskingForReview", true));
						}
				});
			}
		}
		}

	/**
	 * Runs and clears the callback given to stopRecording, so it runs at most once.
	 */
	public void runStopCallback()
	{
		if(stopCallback!=null)
		{
			stopCallback.onComplete();
			stopCallback = null;
		}
	}

	public void rebuildPromptsAsync()
	{
				runOnUiThread(()->{

					rebuildPrompts(this);

				});
	}

	 /**
	  * Recomputes proLocked and the lock texts from scratch. Missing mic access locks with empty
	  * texts and returns first, before the Pro check. Each later rule that matches overwrites the
	  * texts, so the last match wins: filter above 1, 10 or more videos, a non-default style, a
	  * non-zero color, no background, then the usage limit, which keeps the earlier texts. Pro
	  * status clears every lock except the missing mic.
	  */
	 void updateFilterState()
	{

		proLocked = false;
		lockTitle = "";
		lockDescription = "";
		if(!hasAudioAccess)
		{
			proLocked = true;
			return;
		}

		if(filterIndex>1) {
			lockTitle = TorteTor.getLocalizedString(this,"FilterNotAvailableTitle");
			lockDescription = TorteTor.getLocalizedString(this,"FilterNotAvailableDescription");

			proLocked = true;
		}
		if(videoCount>=10) {
					lockTitle = TorteTor.getLocalizedString(this,"TooManyVideosTitle");
					lockDescription = TorteTor.getLocalizedString(this,"TooManyVideosDescription");

					proLocked = true;
		}
		if(visualStyle.id!=0) {
			lockTitle = TorteTor.getLocalizedString(this,"CustomizableVisualiser");
			lockDescription = TorteTor.getLocalizedString(this,"CustomizableVisualiserDescription");

			proLocked = true;
		}
		if(colorLevel!=0f) {
					lockTitle = TorteTor.getLocalizedString(this,"CustomizableVisualiser");
			lockDescription = TorteTor.getLocalizedString(this,"CustomizableVisualiserDescription");

			proLocked = true;
		}
				if(!soundView.showBackground) {
					lockTitle = TorteTor.getLocalizedString(this,"CustomizableVisualiser");
			lockDescription = TorteTor.getLocalizedString(this,"CustomizableVisualiserDescription");

			proLocked = true;
				}
				if(limitReached) {
					proLocked = true;
				}
		if(TorteTor.isPro()) {
			proLocked = false;
		}
	}

	/**
	 * Shows the style's title image and its localized name.
	 */
	public void updateStyleView()
	{
		((ImageView)findViewById(R.id.styleTitle)).setImageDrawable(AppCompatResources.getDrawable(this,visualStyle.titleRes));
		((TextView)findViewById(R.id.styleDescription)).setText(TorteTor.getLocalizedString(this,visualStyle.name));
	}

    /**
     * Reads the music-stream volume on a new background thread. Low means below half the maximum:
     * 7 of 15 is low and 8 of 15 is not. Prompts are rebuilt only when the low state changes, and
     * the player's aux send level is set to the volume fraction every time.
     */
    public void updateVolumeState() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                boolean wasLow = volumeLow;
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volumeLow = currentVolume < maxVolume * 0.5;
                if (wasLow != volumeLow) {
                    runOnUiThread(() -> {
                        rebuildPromptsAsync();
                        refreshUi();
                    });
                }
                audioEffects.setAuxSendLevel(currentVolume / maxVolume);
            }
        });
    }

	/**
	 * Body of the noise thread. It runs while static is on and not muted, or while there is no mic
	 * access, until pauseAll clears noiseRunning. Without mic access it animates 14 bars every 50
	 * ms. With static on it writes noise: 1024-sample chunks back to back at level 0.9 and above,
	 * otherwise bursts of about (50 + level × 60) ms spaced at least 100 + (1 - level) × 60 ms
	 * apart.
	 */
	public void runNoiseLoop()
	{
			Random r = new Random();
			noiseRunning = true;
			long lastSoundUpdate = 0;

			long lastLoud=0;
			while((noiseLevel>0&&!muted||!hasAudioAccess)&&noiseRunning)
			{
				if(!glReady) continue;
                if(!hasAudioAccess) {
					if (System.currentTimeMillis() - lastSoundUpdate > 50) {

						long tDiff = System.currentTimeMillis() - lastSoundUpdate;

						// Bars sink at 0.5 per second, so after a 60 ms gap each one drops 0.03.
						float speed = 0.5f * tDiff / 1000;

						if (barLevels.length != 14)
							barLevels = new float[14];

						boolean loud = false;

						// A burst raises bars at most every 100 ms, to a random height capped by
						// (0.9 - x/14) × 0.7. The first bar can reach 0.63, while the cap shrinks
						// to 0.03 at bar 12 and below zero at bar 13.
						if (System.currentTimeMillis() - lastLoud > 100)
							loud = true;
						for (int x = 0; x < barLevels.length; x++) {
							if (loud) {
								float v = r.nextFloat() * ((0.9f - (float) x / barLevels.length) * 0.7f) + 0.0f;
								if (v > barLevels[x])
									barLevels[x] = v;
							}
							if (x < barLevels.length) {
								barLevels[x] -= speed;
								if (barLevels[x] > 1)
									barLevels[x] = 0;
								if (barLevels[x] < 0)
									barLevels[x] = 0;
							}
						}
						soundView.setLevels(barLevels, 1);
						if (recorder != null) {
							if (recording) {
								recorder.setLevels(barLevels, 1);
							}
						}
						lastSoundUpdate = System.currentTimeMillis();
						if (loud)
							lastLoud = System.currentTimeMillis();
					}
				}
                if(noiseLevel==0||muted)
                {
                    continue;
                }
				// At 0.9 and above a 1024-sample chunk is written on every pass.
				if(noiseLevel>=0.9f)
				{
					noiseChunk = 1024;
					writeNoise(1024);
				}
				else if(System.currentTimeMillis()- lastAudioTime >100+(1-noiseLevel)*60){
					// The chunk is about (50 + level × 60) ms of audio at 44 samples per
					// millisecond. At level 0.5 that is 3520 samples, about 80 ms, at most once
					// every 130 ms.
					writeNoise(noiseChunk = (int)((50+noiseLevel*60)*44));
					lastAudioTime = System.currentTimeMillis();
				}
			}
		// Cleared on exit, so startNoiseThread can start a new loop.
		noiseRunning = false;
		noiseThread = null;
	}

	/**
	 * Refreshes the inbox, clears the unread count and opens the library screen on its
	 * notifications view.
	 */
	public void openNotifications()
	{
        loadInbox();

        Intent myIntent = new Intent(MainActivity.this, BottomNavigationActivity.class);
        myIntent.putExtra("notifications", true);
        TorteTor.setIntForAllApps("inbox", 0);
		startActivity(myIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out_up);
    }

    public void openSplash() {
        Intent myIntent = new Intent(MainActivity.this, com.tortetor.ui.AboutActivity.class);
        startActivity(myIntent);
    }

	/**
	 * Does nothing when the tuner is unavailable.
	 */
	public void launchRadioTuner(View view) {
		if (!TorteTor.isRadioTunerAvailable()) {
			return;
		}
		Intent myIntent = new Intent(MainActivity.this, RadioTunerActivity.class);
		startActivity(myIntent);
	}

	 /**
	  * Reads flags kept across launches; the counters come from what incrementVideoCount and
	  * maybeAskReview store.
	  */
	 void loadPreferences()
	{

		customLogo = TorteTor.getBoolean("hasCustomizableLogo", false);
		totalVideos = TorteTor.getIntPref("totalVideos", 0);
		stopAskingForReview = TorteTor.getBoolean("stopAskingForReview", false);
		nextReviewAt = TorteTor.getIntPref("nextVideoAskForReview", 10);

		muteWhenSpeaking = TorteTor.getBoolean("muteWhenSpeaking", true);
		debugSensors = TorteTor.getBoolean("debuggingDicSensors", false);
	}

    public void moreButtonTapped(View view)
	{

		if(moreMenuOpen) {
			closeMoreMenu();
			return;
		}
		moreMenuOpen = true;
		refreshUi();
	}

	/**
	 * Steps forward through the presets and wraps to the first. The preset's id is used as its
	 * index, saved, and the lock recomputed.
	 */
	public void nextStyle(View view)
	{
		visualStyle = VisualStyles.PRESETS[(visualStyle.id+1) % VisualStyles.PRESETS.length];
		soundView.setStyle(visualStyle);
		recorder.setStyle(visualStyle);
		this.updateStyleView();
		TorteTor.saveInt("voxStyle",visualStyle.id);
		updateFilterState();
	}

    /**
     * Loads the effect sound on a new background thread.
     */
    public void initMediaPlayer() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.effect);
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * Back closes, in this order, the menu, the layout panel and the mixer panel, then stops a
     * recording, and only then finishes.
     */
    @Override
    public void onBackPressed() {
        if (menu.isOpen()) {
            menu.toggle();
            return;
        }
        if (layoutOpen) {
            setLayoutOpen(false);
            return;
        }
        if (menuOpen) {
            setMenuOpen(false);
            return;
        }
        if (recording) {
            clickToggleRecording(null);
            return;
        }
        finish();
    }

    /**
     * Pauses everything and restarts it in place: resumes the GL view, restarts mic, sensors and
     * settings observer, installs the gestures again and rebuilds the transform. While a camera
     * switch is pending, the redraw is left to the open callback.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        pauseAll();
        if (glView != null) {
            glView.onResume();
        }
        startAudioRecord();
        registerSensors();
        registerSettingsObserver();
        initGlView();
        configureTransform();
        if (switchingCamera) {
            return;
        }
        refreshUi();
    }

    /**
     * Sets up app-wide services and billing, builds the menu and controls, restores visual
     * settings, and ends with initGlView, whose handler later starts the camera. Saved state is
     * applied here before the layout, so the restored mute state is used for the mute overlay and
     * the menu's mute button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		RadioStationManager.reset();
		RadioStationManager.init();
		if(savedInstanceState != null)
		{
            onRestoreInstanceState(savedInstanceState);
        }
		debugMode = false;
        RadioStationManager.setDebugMode(false);
        AppInitializer.init(this);
        BillingManager.init(null, null,
                "monthly_subscription_vox",
                "annual_subscription_vox",
                "vox_bundle_subscription_monthly",
                "vox_bundle_subscription_annual",
                AppKeys.billingKey,
                AppKeys.billingSecret);
		TorteTor.setStarredLocations(AppKeys.starredLocations);
		TorteTor.setLanguages(AppKeys.languages);
		TorteTor.setClientCredentials(AppKeys.clientId,AppKeys.clientSecret);
		this.getWindow().setNavigationBarColor(this.getColor(R.color.black));

		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onMessagingTokenDone(task));

		// Free users get a secure window, which blocks screenshots and screen recording of it.
		if (!TorteTor.isPro()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_camera);

		setMenuOpen(false);
		setLayoutOpen(false);
		setMuted(muted);

		findViewById(R.id.mainMenuButton).setOnClickListener(this::onMenuButtonTapped);
        View limitOverlay = findViewById(R.id.limitOverlay);
        if (limitOverlay != null) {
            limitOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPurchasePopup(null,null);
                }
            });
        }
       	// The order of this list fixes the indexes toggleButton uses: 0 camera, 1 flash, 2 mute.
       	ArrayList<GTMenu.MenuButton> menuButtons = new ArrayList<>();
		menu = findViewById(R.id.menu);

		soundView = findViewById(R.id.soundEngineView);
		soundView.setSemaphore(glSemaphore);
		muteOverlay = findViewById(R.id.muteIndicator);
		muteOverlay.setVisibility(muted ? View.VISIBLE : View.GONE);

		initStyle();
		fadeView = findViewById(R.id.fade);
		fadeView.setAlpha(0.0f);
		setInternetWarning(false,"");

		findViewById(R.id.internetWarning).setOnClickListener(this::onInternetWarningTapped);
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"Camera On/Off"), R.id.menuCamera, R.drawable.cameraoff, R.drawable.camera, false, false, false, TorteTor.getBooleanIn("videoOn", true,this), this::onCameraToggleTapped));
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"Flash on/off"), R.id.menuFlash, R.drawable.flashoff, R.drawable.flash, false, true, true, false, this::onFlashTapped));
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"Mute / UnMute"), R.id.menuMute, R.drawable.heartoff, R.drawable.heart, false, true, false, this.muted, this::onMuteTapped));
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"Customize"), R.id.menuCustomize, R.drawable.customize, R.drawable.customize, false, false, false, true, this::onCustomizeTapped));
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"SoundMixer"), R.id.menuMixer, R.drawable.voxsilder, R.drawable.voxsilder, false, true, false, true, this::onSoundMixerTapped));
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"Change Video Layout"), R.id.menuLayout, R.drawable.video_layout, R.drawable.video_layout, true, false, false, true, this::onVideoLayoutTapped));
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"Change Language"), R.id.menuLanguage, R.drawable.language, R.drawable.language, LanguageAdapter.defaultLanguage.getCode().contains(LanguageAdapter.currentLanguage.getCode()), false, false, true, false, this::onLanguageTapped));
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"Merch Store"), R.id.menuMerch, R.drawable.merch, R.drawable.merch, true, false, false, true, this::onMerchTapped));
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"action_settings"), R.id.menuSettings, R.drawable.settings, R.drawable.settings, true, false, false, true, this::onSettingsTapped));
		menuButtons.add(new GTMenu.MenuButton(TorteTor.getLocalizedString(this,"About"), R.id.menuAbout, R.drawable.about, R.drawable.about, true, false, false, true, this::onAboutTapped));
		menu.setMenuButtons(menuButtons);

		initColorSlider();
		updateBorder();

		View.OnLongClickListener longClick = this::onRecordButtonLongPress;
		Button recordButton = findViewById(R.id.btnToggleRecording);
			if(recordButton!=null)
				recordButton.setOnLongClickListener(longClick);

        // Measuring before the tracker is enabled in onStart gives it a starting rotation.
        orientationListener =  new OrientationTracker(this);
        orientationListener.measure();

		rebuildPromptsAsync();

        recorder.setActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		measureScreen();

		loadPreferences();
		initMediaPlayer();
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		findViewById(R.id.notificationView).setVisibility(View.GONE);
		showNotification(
                ContextCompat.getDrawable(this, R.drawable.swipe),
                TorteTor.getLocalizedString(this, "swipe")
        );
		TorteTor.setupApp(this);
		initSensors();
		// Push topics are subscribed only once, remembered by a stored flag.
		if(TorteTor.getBooleanIn("pushNotifications", true,this))
		TorteTor.subscribeToPush();

		if(!TorteTor.getBooleanIn("hasRegisteredDeviceTopicForPush", false,this))
		{
			FirebaseMessaging.getInstance().subscribeToTopic("general");
			FirebaseMessaging.getInstance().subscribeToTopic("android");

			TorteTor.saveBooleanIn("hasRegisteredDeviceTopicForPush", true,this);
		}
        // Must come after the views exist, since it looks up the GL view and installs gestures on
        // it.
        initGlView();
    }

    /**
     * Clearing the handler's reference keeps late surface messages from reaching this destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.clearActivityRef();
        }
        orientationListener = null;
    }

    /**
     * Called by the camera texture for each new frame; with the GL view in render-when-dirty mode,
     * this is what drives preview redraws while video is on.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        GLSurfaceView view = glView;
        if (view != null) {
            try {
                view.requestRender();
            } catch (Exception e) {}
        }
    }

    @Override
    public void onInit(int status) {}

    /**
     * Applies the spinner's position as the filter on the GL thread; the local value shadows the
     * filterIndex field, which keeps its value.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        final int filterIndex = ((Spinner)parent).getSelectedItemPosition();

        glView.queueEvent(new Runnable() {
            public void run() {
              applyFilter(filterIndex);
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * A recording is stopped first and pauseAll deferred to its stop callback; otherwise
     * everything pauses at once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inAppReceiver);
        if (recording) {
            recording = false;
            stopRecording(this::pauseAll);
        } else {
            pauseAll();
        }
    }

    /**
     * The keys match onSaveInstanceState; onCreate also calls this directly when there is saved
     * state.
     */
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        currentCameraId = bundle.getString("CAMERA_ID", null);
        filterIndex = bundle.getInt("filter", 0);
        muted = bundle.getBoolean("mute");
    }

    /**
     * Reloads settings and sliders, then returns early while the tutorial or the disclaimer has
     * not been seen. Past that it rereads permissions and the video preference, forcing video off
     * without camera access, and reapplies it through setVideoOn, which closes and reopens the
     * camera. Mic, sensors, settings observer, volume, prompts, renderer size, location and the
     * usage timer follow.
     */
    @Override
    protected void onResume()
     {
		 super.onResume();
		 sensorTypeName = null;

		 TorteTor.getInstance().loadDataUsage();
		 levelCount = RadioStationManager.getCachedCount();
		 // Offline playback from the cache needs Pro and at least 20 cached sounds.
		 cacheAllowed = TorteTor.isPro() && levelCount >= 20;
		 limitData = TorteTor.getBoolean("limitData",false);

		 findViewById(R.id.soundEngineView).setVisibility(View.VISIBLE);

         initEchoSlider();
         initDistortionSlider();
         initReverbSlider();
		menu.setLanguage(LanguageAdapter.currentLanguage);
        RadioStationManager.getInstance().selectStationsByLanguage(LanguageAdapter.currentLanguage.getCode());
        updateFilterState();
		if(!TorteTor.getBoolean("hasShownTutorial",false))
        {
			versionChecked = true;
            Intent myIntent = new Intent(MainActivity.this, TutorialActivity.class);
            startActivity(myIntent);
			return;
        }

		 if (checkDisclaimer()) {
			 return;
		 }
		 onAppResumed();

		 LocalBroadcastManager.getInstance(this).registerReceiver(inAppReceiver, new IntentFilter("inapp-message"));
				FBMessagingService.handleIntent(getIntent(),this);

        orientationListener.orientationLocked = false;

		// A resume never continues a recording; onPause has already stopped it.
		recording = false;

        // Turns the torch off if it was left on.
        if(flashOn)
            toggleFlash();
        controlsVisible = true;

    	if(PermissionUtils.hasAllRecordingPermissions(this)) {
			videoCount = TorteTor.getVideoCount(this);

            if(!glReady&&hasCameraAccess) {
				setupCamera();
				cameraRestartRequested = false;
			}
		}
		videoCount = TorteTor.getVideoCount(this);
		hasCameraAccess = PermissionUtils.hasCameraPermission(this);
		hasAudioAccess = PermissionUtils.hasMicPermission(this);
		this.videoOn = TorteTor.getBoolean("videoOn", true);
		if(!hasCameraAccess) this.videoOn = false;

		setVideoOn(this.videoOn);

		updateFilterState();
		initNoiseSlider();

		loadPreferences();

		if(glView!=null) {
			glView.onResume();
		}
		startAudioRecord();
        registerSensors();
		registerSettingsObserver();
		updateVolumeState();
		refreshUi();
        rebuildPromptsAsync();
		setLayoutOpen(false);

		usageTracking = true;
		controlsVisible = true;
        // Renderer size changes go to the GL thread, and only after initGlView has run.
        if(renderer != null && glReady) {
			glView.queueEvent(new Runnable() {
				public void run() {
					updateRendererSize();
				}
			});
            recorder.setControlsVisible(controlsVisible);
            recorder.setFlashOn(flashOn);
        }
		// A location result that includes a country rebuilds the prompts.
		LocationFetcher.fetch(new LocationFetcher.Callback() {
			@Override
			public void onFailed() {

			}

			@Override
			public void onLocation(float latitude, float longitude, String city, String subregion, String region, String country) {

				if (country != null) {
					runOnUiThread(() -> {
						rebuildPromptsAsync();
					});
				}
			}
		});
		checkUsageTimer(false);
		// The tuner auto-launch flag is cleared before launching, so it fires once.
		if (TorteTor.getBoolean("launchRadioTuner", false) && TorteTor.isRadioTunerAvailable()) {
				TorteTor.saveBooleanIn("launchRadioTuner", false, this);
				launchRadioTuner(null);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("CAMERA_ID", currentCameraId);
        bundle.putInt("filter", filterIndex);
        bundle.putBoolean("mute", muted);
    }

    /**
     * Turns sensor readings into sound triggers. The reading's magnitude is printed as text, and
     * its fractional digits, repeated to 30, act as a digit source: digits 1-3 decide whether to
     * fire, 4-7 shift pitch and speed, 8 and 9 set volume and mix, 10 picks cached sound or radio
     * station, 11 the station, and 12 onward the cache index. A sound fires at most every two
     * seconds and never at the limit, while muted or while speech is active; the playback runs on
     * soundExecutor.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int digitCount = 2;
        if (sensorTypeName == null) {
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_ACCELEROMETER) {
                sensorTypeName = "ACCELEROMETER";
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                sensorTypeName = "MAGNETOMETER";
            } else if (type == Sensor.TYPE_GYROSCOPE) {
                sensorTypeName = "GYROSCOPE";
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                sensorTypeName = "MAGNETOMETER";
            } else if (type == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
                sensorTypeName = "GYROSCOPE";
            } else if (type == Sensor.TYPE_ACCELEROMETER_UNCALIBRATED) {
                sensorTypeName = "ACCELEROMETER";
            }
        }
        // At the usage limit nothing else happens, not even the debug text update.
        if (limitReached) {
            return;
        }
        // With the accelerometer the sum of squares is kept without a square root; a resting phone
        // gives about 96 (9.81²).
        if (primarySensor == null) {
            float sum = 0.0F;
            for (int axis = 0; axis < 3; axis++) {
                float value = event.values[axis];
                sum += value * value;
            }
            sensorMagnitude = sum;
        } else {
            float[] values = event.values;
            float x = values[0];
            float y = values[1];
            float z = values[2];
            sensorMagnitude = Math.sqrt(x * x + y * y + z * z);
        }
        // The debug view shows the raw axes and the magnitude's fractional part, padded with zeros
        // to 20 characters.
        if (debugSensors) {
            String magnitudeText = "" + sensorMagnitude;
            String padded = String.format("%-20s", "" + magnitudeText.substring(magnitudeText.indexOf("."))).replace(" ", "0");
            TextView view = findViewById(R.id.sensorDebugText);
            view.setText(String.format("Primary: %1$s \nx: %2$s \ny: %3$s \nz: %4$s \nm: %5$s",
                    sensorTypeName, event.values[0], event.values[1], event.values[2], padded));
        }
        // The fractional digits of the magnitude decide whether and how a sound is played
        String magnitudeText = "" + sensorMagnitude;
        String digits;
        try {
            String fraction;
            // Repeats the fractional digits until there are at least 30: a fraction of 8254
            // becomes 82548254825482548254... and the first 30 are kept.
            for (fraction = magnitudeText.substring(magnitudeText.indexOf(".")).replace(".", ""); fraction.length() < 30; fraction = (fraction + fraction).replace(".", "")) {}
            digits = fraction.substring(0, 30);
            // For the accelerometer the digits are rotated left by three, so the two sensor kinds
            // read different positions for the same settings.
            if (primarySensor == null) {
                digits = digits.substring(3, 30) + digits.substring(0, 3);
            }
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        if (muted) {
            return;
        }
        if (speechActive) {
            return;
        }
        // At most one sound every two seconds.
        if (System.currentTimeMillis() - lastSensorTrigger < 2000L) {
            return;
        }
        // Digits 1-3 read as a number fire only at 0-10 or 990-999, which is 21 of 1000 values, so
        // about 2% of eligible readings play. For example 008 fires and 500 does not.
        int trigger = Integer.parseInt(digits.substring(1, 4));
        if (trigger > 10 && trigger < 990) {
            return;
        }
        lastSensorTrigger = System.currentTimeMillis();
        // The distortion level sets how many digit values shift pitch and speed: the threshold is
        // (int)(level × 4), from 0 to 4. At the free default of 0.5 the threshold is 2, so digits
        // 8-9 raise and 0-2 lower.
        int threshold = (int) ((distortionLevel + 0.0F) * 4.0F);
        int pitchDigit = Integer.parseInt(digits.substring(4, 5));
        int pitchAmount = Integer.parseInt(digits.substring(5, 6));
        int upperBound = 9 - threshold;
        float pitch;
        // A raise adds 3% per step of the amount digit and a pitch drop takes 5%: amount 5 raises
        // to 1.15, and amount 7 lowers to 0.65.
        if (pitchDigit > upperBound) {
            pitch = pitchAmount * 0.1F * 0.3F + 1.0F;
        } else if (pitchDigit < threshold + 1) {
            pitch = 1.0F - pitchAmount * 0.1F * 0.5F;
        } else {
            pitch = 1.0F;
        }
        // Speed works the same way but drops 4% per step, down to 0.64 at amount 9.
        int speedDigit = Integer.parseInt(digits.substring(6, 7));
        int speedAmount = Integer.parseInt(digits.substring(7, 8));
        float speed;
        if (speedDigit > upperBound) {
            speed = speedAmount * 0.1F * 0.3F + 1.0F;
        } else if (speedDigit < threshold + 1) {
            speed = 1.0F - speedAmount * 0.1F * 0.4F;
        } else {
            speed = 1.0F;
        }
        // Volume runs from 0.44 at digit 0 to 0.8 at digit 9, and mix from 0.06 to 0.6.
        float volume = (Integer.parseInt(digits.substring(8, 9)) + 1.0F) * 0.1F * 0.4F + 0.4F;
        float mix = 0.6F * ((Integer.parseInt(digits.substring(9, 10)) + 1.0F) * 0.1F);
        // Connectivity is checked at most every 30 seconds. Offline without cache rights shows
        // both warnings and skips this sound; offline with cache rights shows only the cache
        // prompt, and networkAvailable stays false so playback comes from the cache.
        if (System.currentTimeMillis() - lastNetworkCheck >= 30000L) {
            lastNetworkCheck = System.currentTimeMillis();
            if (!TorteTor.isNetworkAvailable()) {
                Log.e("NetworkConnection", "Seems NOT available");
                networkAvailable = false;
                if (!cacheAllowed) {
                    Log.e("NetworkConnection", "Cacheing not allowed, showing errors for no internet");
                    showInternetPrompt("CheckInternetConnection", "SoundsCannotBeGenerated");
                    setInternetWarning(true, "CheckInternetConnection");
                    return;
                }
                Log.e("NetworkConnection", "Cachine allowed, showing cacheing message");
                showInternetPrompt("CheckInternetConnection", "UsingOfflineCachedSounds");
            } else {
                Log.e("NetworkConnection", "Seems available");
                networkAvailable = true;
            }
        }
        // Free users get the internet prompt back after dismissing it, because their dismissal is
        // cleared on each trigger.
        if (!TorteTor.isPro()) {
            internetPromptDismissed = false;
        }
        int sourceDigit = Integer.parseInt(digits.substring(10, 11));
        int source;
        // Online or without cache rights, digit 10 decides. With 21 to 40 cached sounds a 9 plays
        // from the cache; with more than 40, an 8 or a 9 does; every other case plays a station.
        // Offline with cache rights always uses the cache. Example: 30 cached with digit 8 gives a
        // station, 50 cached with digit 8 gives the cache.
        if (!cacheAllowed || networkAvailable) {
            if (sourceDigit >= 9 && levelCount > 20 && levelCount <= 40) {
                source = 0;
            } else if (sourceDigit < 8 || levelCount <= 40) {
                source = 1;
            } else {
                source = 0;
            }
        } else {
            source = 0;
        }
        if (source == 0) {
            // The cache index takes no digits with an empty cache, which fails to parse and
            // returns; one digit below 10 cached sounds; two otherwise. Values above the count
            // wrap by modulo: 73 with 25 cached gives 23.
            String indexDigits = digits.substring(12, (levelCount < 10 ? levelCount > 0 ? 1 : 0 : digitCount) + 12);
            int index;
            try {
                index = Integer.parseInt(indexDigits) > levelCount ? Integer.parseInt(indexDigits) % levelCount : Integer.parseInt(indexDigits);
            } catch (Exception e) {
                return;
            }
            if (speechActive) {
                return;
            }
            int cachedIndex = Math.max(0, index);
            // The lambda captures these final copies and uses them when the pool runs it later.
            soundExecutor.execute(() -> playCachedSound(cachedIndex, speed, pitch, mix, volume));
        } else if (source == 1) {
            // The station is chosen by digit 11, 0 to 9; an unknown station skips the sound.
            int stationIndex = Integer.parseInt(digits.substring(11, 12));
            if (RadioStationManager.getSelectedStation(stationIndex) == null) {
                return;
            }
            if (speechActive) {
                return;
            }
            soundExecutor.execute(() -> playStationSound(stationIndex, pitch, speed, mix, volume));
        }
    }

    /**
     * The orientation tracker only listens between onStart and onStop.
     */
    @Override
    protected void onStart() {
        orientationListener.enable();
        super.onStart();
    }

    @Override
    protected void onStop() {
        orientationListener.disable();
        super.onStop();
    }

    /**
     * Opens the language picker with request code 3; onActivityResult ignores the result.
     */
    public void openLanguageDialog(View view) {
        startActivityForResult(new Intent(this, LanguageActivity.class), 3);
    }

    /**
     * Clears the stored global message so its prompt goes away, then rebuilds the prompts and runs
     * a usage check.
     */
    public void showPendingPrompt()
	{
		TorteTor.saveBoolean("hasGlobalMessage", false);
		TorteTor.saveString("globalTapAction", "");
		TorteTor.saveString("globalIcon", "");
		TorteTor.saveString("globalImageURL", "");
		rebuildPromptsAsync();

		refreshUi();
		checkUsageTimer(false);
	}

    /**
     * The video layout screen is only offered in portrait.
     */
    public void openVideoLayout() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        startActivity(new Intent(this, VideoLayoutActivity.class));
    }

	/**
	 * Steps backward through the presets, wrapping from the first to the last.
	 */
	public void prevStyle(View view)
	{
		int index =(visualStyle.id-1);
		if(index<0) index= VisualStyles.PRESETS.length-1;
		visualStyle = VisualStyles.PRESETS[index];
		soundView.setStyle(visualStyle);
		recorder.setStyle(visualStyle);
		this.updateStyleView();
		TorteTor.saveInt("voxStyle",visualStyle.id);
		updateFilterState();
	}

    /**
     * Marks the prompt dismissed and rebuilds the list without it.
     */
    public void dismissInternetPrompt() {
        internetPromptDismissed = true;
        internetPromptShown = false;
        runOnUiThread(this::rebuildPromptsAsync);
    }

    /**
     * Flips mute, updates the menu's mute button (index 2) and the overlay, and restarts the noise
     * thread when unmuting with static on.
     */
    public void toggleMuteState() {
		menu.close();
		muted = !muted;
		menu.toggleButton(2, this);

		runOnUiThread(()->{
			updateMuteOverlay();
		});

		startNoiseThread();
    }

    /**
     * Drops the cached first inbox page and requests it again, ignoring the response, then clears
     * the unread count shown in the prompts.
     */
    public void loadInbox() {
        TorteTor.getInstance().imageCache.remove("/me/notifications/page/0");
        TorteTor.getRequest("/me/notifications/page/0", null, true, this,
                (errorMessage, responseCode, response) -> ignoreResponse(errorMessage, responseCode, response));
        TorteTor.setIntForAllApps("inbox", 0);
        rebuildPromptsAsync();
        refreshUi();
    }

    /**
     * Callable from any thread; a failing render request is ignored.
     */
    public void requestRender() {
        GLSurfaceView view = glView;
        if (view != null) {
            try {
                view.requestRender();
            } catch (Exception e) {}
        }
    }

	/**
	 * Turns debug mode off and stores it as isDebuggingVideoIssue, the flag that otherwise stops
	 * the record button from stopping a recording.
	 */
	public void removeDebug(View view)
	{
		debugMode = false;
		TorteTor.saveBoolean("isDebuggingVideoIssue", debugMode);
		rebuildPromptsAsync();
		refreshUi();
	}

    /**
     * After a denial the button opens the app settings; otherwise it asks for the missing
     * permissions.
     */
    public void requestPermissionsButton(View view) {
        if (permissionsDenied) {
            PermissionUtils.openAppSettings(this);
        } else {
            PermissionUtils.requestMissingPermissions(this);
        }
    }

	/**
	 * Restores the default color, border and style, saves them and recomputes the lock; used as a
	 * button handler and after a blocked record tap.
	 */
	public void resetColor(View v){

		colorLevel = 0;
		colorSlider.setProgress(
				(int)(colorLevel*colorSlider.getMax())
		);
		colorSlider.updateThumbTint();
		TorteTor.saveFloat("color", colorLevel);

		borderOn = true;
		TorteTor.saveBoolean("border", borderOn);
		((ImageButton)findViewById(R.id.border)).setImageDrawable(AppCompatResources.getDrawable(this,borderOn?R.drawable.vo33:R.drawable.vo32));
		soundView.setBackdropVisible(borderOn);
		recorder.setBorder(borderOn);

		TorteTor.saveInt("voxStyle",0);
		visualStyle = VisualStyles.PRESETS[0];
		soundView.setStyle(visualStyle);
		recorder.setStyle(visualStyle);
		updateStyleView();
		updateFilterState();
		refreshUi();
	}

	/**
	 * Ends a press. A horizontal move of 100 px or more is a swipe that, with the layout panel
	 * open, changes the style (right to the previous one, left to the next); otherwise a release
	 * within 200 ms is a tap, and a longer press ends the hold-to-mute.
	 */
	public void onTouchUp(MotionEvent event)
	{
		tapPending = false;
						if(event.getX() - touchStartX >= 100)
						{
							if(layoutOpen)
							{
								prevStyle(null);
							}
							return;
						}
						if(event.getX() - touchStartX <= -100)
						{
							if(layoutOpen)
							{
								nextStyle(null);
							}
							return;
						}
        if(System.currentTimeMillis()-tapDownTime <= tapThreshold)
        {
            onTapGesture();
        }else
        {
            setMuted(false);
        }
	}

    /**
     * Posts a single error report with the device model, the OS and app version, the cameraError
     * text and the last exception's stack trace, each one falling back to unavailable. The button
     * then shows Report Sent! on success and disappears on failure.
     */
    public void sendErrorButton(View v)
    {
        if(sendingError) return;
        sendingError = Boolean.TRUE;

        ((Button)findViewById(R.id.sendError)).setText("Sending...");
        JSONObject params = new JSONObject();
        try {
            params.put("model", Build.MODEL + " " + Build.MANUFACTURER);
        }catch(Exception e){
            try {
                params.put("model", "unavailable");
            }catch(Exception e2){}
        }
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);

        params.put("version", android.os.Build.VERSION.CODENAME + " "+ android.os.Build.VERSION.BASE_OS+" "+ android.os.Build.VERSION.RELEASE+
            " App version: "+packageInfo.versionName+" - "+ TorteTor.buildVersion);
        }catch(Exception e){
            try {
                params.put("version", "unavailable");
            }catch(Exception e2){}
        }
        try {
        params.put("error", cameraError);
        }catch(Exception e){
            try {
                params.put("error", "unavailable");
            }catch(Exception e2){}
        }
        if(lastException!=null) {
            try {
                StringWriter writer = new StringWriter();
                lastException.printStackTrace(new PrintWriter(writer));
                String stacktrace = writer.toString();

                params.put("exception", stacktrace);
            } catch (Exception e) {
                try {

                    params.put("exception", "unavailable");
                } catch (Exception e2) {
                }
            }
        }
        TorteTor.postRequest("/error", params, null, this, new HttpRequest.ResponseListener() {
			@Override
			public void onSuccess(int responseCode, JSONObject response) {
				((Button) findViewById(R.id.sendError)).setText("Report Sent!");
			}

			@Override
			public void onFailure(String errorMessage, int responseCode, JSONObject response) {
				findViewById(R.id.sendError).setVisibility(View.GONE);
			}
		});
    }

	/**
	 * Works only when there is both a front and a back camera. It closes the session, turns the
	 * torch off, swaps the ids and characteristics, and runs setup again, which queues the open;
	 * switchingCamera stays set until a device callback clears it.
	 */
	public void switchCameraButton(View view)
	{
		if (switchingCamera) return;

		if (frontCameraId != null && backCameraId != null) {
				switchingCamera = true;
				closeCaptureSession();
				if(flashOn)
				toggleFlash();
				if (currentCameraId.equals(frontCameraId)) {
					currentCameraId = backCameraId;
					currentCharacteristics = backCharacteristics;
				} else {
					currentCameraId = frontCameraId;
					currentCharacteristics = frontCharacteristics;
				}

				// The menu is told whether the new camera has a flash.
				menu.setCompact(hasFlash());

				setupCamera();

				refreshUi();
		}
	}

    /**
     * Sets the music stream to its maximum with no volume UI flags, and clears the low-volume
     * state at once instead of waiting for the observer.
     */
    public void setMaxVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        volumeLow = false;
        showNotification(ContextCompat.getDrawable(this, R.drawable.max_volume), "Max Volume");
    }

    public void stopAudioRecord()
    {
            if (null != _audioRecord) {
                // Stops and releases the recorder off the main thread. Nulling the field ends the
                // audio loop, and a start that follows makes a new recorder.
                final AudioRecord record = _audioRecord;
                _audioRecord = null;
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            record.stop();
                            record.release();
                        } catch (IllegalStateException e) {
                            // nothing to do
                        }
                    }
                });
            }
    }

    /**
     * Flips the border, applies it to the view, recorder and icon, saves it and recomputes the
     * lock.
     */
    public void toggleBorder(View view) {
        borderOn ^= true;
        ((ImageButton) findViewById(R.id.border)).setImageDrawable(AppCompatResources.getDrawable(this, borderOn ? R.drawable.vo33 : R.drawable.vo32));
        soundView.setBackdropVisible(borderOn);
        recorder.setBorder(borderOn);
        TorteTor.saveBoolean("border", borderOn);
        updateFilterState();
        refreshUi();
    }

    /**
     * Acts on the stored globalTapAction. settings, upgrade, language and map open screens; a
     * plain youtube opens a fixed channel page; youtube: with an id tries the video app and falls
     * back to the web page; app: with a package launches it, or opens the installer screen on
     * failure; sku: opens the purchase screen with the sku in upper case; link: or url: opens the
     * address; layout does nothing. The message is cleared afterwards in every case.
     */
    public void onGlobalMessageTapped() {
        if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("settings")) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("upgrade")) {
            showPurchasePopup(TorteTor.getLocalizedString(this, "Premium Features"), TorteTor.getLocalizedString(this, "PremiumFeaturesDescription"));
        } else if (!TorteTor.getString("globalTapAction", "").equalsIgnoreCase("layout")) {
            if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("language")) {
                menu.close();
                startActivityForResult(new Intent(this, LanguageActivity.class), 3);
            } else if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("youtube")) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/examplechannel?sub_confirmation=1")));
            } else if (TorteTor.getString("globalTapAction", "").toLowerCase().contains("youtube:")) {
                String videoId = TorteTor.getString("globalTapAction", "").replace("youtube:", "");
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                try {
                    startActivity(appIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(webIntent);
                }
            } else if (TorteTor.getString("globalTapAction", "").toLowerCase().contains("app:")) {
                String packageName = TorteTor.getString("globalTapAction", "").replace("app:", "");
                try {
                    startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
                } catch (Exception e) {
                    Intent intent = new Intent(this, AppInstallerActivity.class);
                    intent.putExtra("app", packageName);
                    startActivity(intent);
                }
            } else if (!TorteTor.getString("globalTapAction", "").toLowerCase().contains("link:")
                    && !TorteTor.getString("globalTapAction", "").toLowerCase().contains("url:")) {
                if (TorteTor.getString("globalTapAction", "").toLowerCase().contains("sku:")) {
                    String sku = TorteTor.getString("globalTapAction", "").toUpperCase().replace("SKU:", "");
                    Intent intent = new Intent(this, ShopifyPurchaseActivity.class);
                    intent.putExtra("sku", sku);
                    startActivity(intent);
                } else if (TorteTor.getString("globalTapAction", "").equalsIgnoreCase("map")) {
                    Intent intent = new Intent(this, BottomNavigationActivity.class);
                    intent.putExtra("launchMap", true);
                    startActivity(intent);
                }
            } else {
                try {
                    String link = TorteTor.getString("globalTapAction", "").replace("link:", "").replace("url:", "");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {}
            }
        }
        showPendingPrompt();
    }

    /**
     * Unregisters whichever sensor registerSensors used; the primary path returns, so the
     * secondary is only tried when no magnetic sensor is in use.
     */
    public void unregisterSensors()
	{
		if (hasPrimarySensor) {
			if (primarySensor != null) {
				if (sensorManager != null) {
					sensorManager.unregisterListener(this, primarySensor);
					return;
				}
			}
		}
		if (hasSecondarySensor) {
			if (secondarySensor != null) {
				if (sensorManager != null) {
					sensorManager.unregisterListener(this, secondarySensor);
				}
			}
		}
	}

    /**
     * Inflates a prompt with a remote image. The image stays hidden until it loads and also on
     * error; tapping the image or the button runs the tap action, and the close button runs the
     * dismiss action.
     */
    public void addImagePrompt(Context context, LinearLayout layout, int icon, String title, String subtitle, String imageUrl,
            PromptTapListener tapListener, PromptDismissListener dismissListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.prompt_with_image, layout, false);
        ((ImageView) view.findViewById(R.id.promptIcon)).setImageDrawable(ContextCompat.getDrawable(this, icon));
        ((TextView) view.findViewById(R.id.promptTitle)).setText(title);
        ((TextView) view.findViewById(R.id.promptSubtitle)).setText(subtitle);
        ImageView imageView = view.findViewById(R.id.promptImage);
        if (imageUrl != null && !imageUrl.equals("")) {
            TorteTor.fetchBitmapAsync(imageUrl, new TorteTor.ImageLoadCallback() {
                @Override
                public void onStart() {
                    runOnUiThread(() -> imageView.setVisibility(View.GONE));
                }

                @Override
                public void onError(int code) {
                    runOnUiThread(() -> imageView.setVisibility(View.GONE));
                }

                @Override
                public void onSuccess(android.graphics.Bitmap bitmap) {
                    runOnUiThread(() -> {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                    });
                }
            });
        }
        imageView.setOnClickListener(clicked -> tapListener.onTap());
        view.findViewById(R.id.promptButton).setOnClickListener(clicked -> tapListener.onTap());
        view.findViewById(R.id.promptClose).setOnClickListener(clicked -> dismissListener.onDismiss());
        layout.addView(view);
    }

    /**
     * Stops camera, sensors, rendering, mic, the settings observer, usage metering and the noise
     * and render loops. Setting noiseLevel to 0 only affects this pause, because initNoiseSlider
     * restores the saved level on resume.
     */
    public void pauseAll()
	{
        closeCaptureSession();
        unregisterSensors();
        pauseRendererAsync();
		if(glView!=null)
        	glView.onPause();

        stopAudioRecord();
        unregisterSettingsObserver();
        usageTracking = false;
        saveUsage();
        noiseLevel = 0;
        noiseRunning = false;
        drawing = false;
	}

    /**
     * Inflates a text prompt; a title containing DEBUG, in any case, gets the debug background.
     */
    public void addPrompt(Context context, LinearLayout layout, int icon, String title, String subtitle,
            PromptTapListener tapListener, PromptDismissListener dismissListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.prompt, layout, false);
        if (title.toUpperCase().contains("DEBUG")) {
            view.findViewById(R.id.promptBackground).setBackground(ContextCompat.getDrawable(this, R.drawable.debug_prompt_background));
        }
        ((ImageView) view.findViewById(R.id.promptIcon)).setImageDrawable(ContextCompat.getDrawable(this, icon));
        ((TextView) view.findViewById(R.id.promptTitle)).setText(title);
        ((TextView) view.findViewById(R.id.promptSubtitle)).setText(subtitle);
        view.findViewById(R.id.promptButton).setOnClickListener(clicked -> tapListener.onTap());
        view.findViewById(R.id.promptClose).setOnClickListener(clicked -> dismissListener.onDismiss());
        layout.addView(view);
    }

	/**
	 * Stores the elapsed seconds when a period is running, then resets the start to -1 and the
	 * save time to 0, so the next checkUsageTimer rebuilds from storage without waiting a minute.
	 */
	public void saveUsage()
	{
		if(usageStartTime > 0)
		TorteTor.saveInt("currentUsageSeconds", (int) ((System.currentTimeMillis() - usageStartTime) / 1000));

		usageStartTime = -1;
		lastUsageSave = 0;
	}

	/**
	 * Display rotation in degrees: 0, 90, 180 or 270.
	 */
	public int getDeviceRotation()
	{
		int rotation;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    		rotation = this.getDisplay().getRotation();
		} else {
    		rotation = this.getWindowManager().getDefaultDisplay().getRotation();
		}

		if (rotation == Surface.ROTATION_90) return 90;
		if (rotation == Surface.ROTATION_180) return 180;
		if (rotation == Surface.ROTATION_270) return 270;
		return 0;
	}

	/**
	 * Pauses the renderer on the GL thread; before the GL view exists nothing happens.
	 */
	public void pauseRendererAsync()
	{
		if(glView == null) return;
		glView.queueEvent(new Runnable() {
			public void run() {
				pauseRenderer();
			}
		});
	}

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public void unregisterSettingsObserver() {
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }
    }

    /**
     * Offset passed to the renderer: 0 in landscape, 90 otherwise.
     */
    public int getDisplayOffset()
    {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }

        return 90;
    }

    /**
     * Plays a short clip from a radio station, skipping any station used within the last 5
     * seconds. AAC stations download a segment, and others go through playlist resolution. A
     * successful download clears the internet warnings, is added to the cache, and plays unless
     * speech is active; failures are ignored.
     */
    public void playStation(int index, float pitch, float speed, float mix, float volume, RadioStationManager.Station station) {
        if (station == null) {
            station = RadioStationManager.getSelectedStation(index);
            if (station == null) {
                return;
            }
        }
        if (station.lastUsed != 0L && System.currentTimeMillis() - station.lastUsed < 5000L) {
            return;
        }
        station.lastUsed = System.currentTimeMillis();
        RadioStationManager.refreshStationList(false);
        if (station.format.equals("aac")) {
            RadioStationManager.downloadSegment(this, station.url, 40000, new RadioStationManager.DownloadListener() {
                @Override
                public void onFailure() {}

                @Override
                public void onSuccess(File file) {
                    if (internetWarningShown) {
                        setInternetWarning(false, "");
                    }
                    if (internetPromptShown) {
                        dismissInternetPrompt();
                    }
                    if (speechActive) {
                        return;
                    }
                    try {
                        RadioStationManager.addCachedFile(file);
                    } catch (Exception e) {}
                    audioEffects.play(file, speed, pitch, mix, volume, new ReverbPlayer.PlaybackListener() {
                        @Override
                        public void onPrepareFailed() {}

                        @Override
                        public void onFinished() {}

                        // The player checks this before starting; this path also refuses while
                        // usage tracking is off, so nothing starts after pauseAll.
                        @Override
                        public boolean canStart() {
                            return !speechActive && !muted && usageTracking;
                        }
                    });
                }
            });
        } else {
            RadioStationManager.resolvePlaylist(this, station.url, 0, new RadioStationManager.DownloadListener() {
                @Override
                public void onFailure() {}

                @Override
                public void onSuccess(File file) {
                    if (internetWarningShown) {
                        setInternetWarning(false, "");
                    }
                    if (internetPromptShown) {
                        dismissInternetPrompt();
                    }
                    if (speechActive) {
                        return;
                    }
                    try {
                        RadioStationManager.addCachedFile(file);
                    } catch (Exception e) {}
                    audioEffects.play(file, speed, pitch, mix, volume, new ReverbPlayer.PlaybackListener() {
                        @Override
                        public void onPrepareFailed() {}

                        @Override
                        public void onFinished() {}

                        @Override
                        public boolean canStart() {
                            return !speechActive && !muted;
                        }
                    });
                }
            });
        }
    }

    /**
     * Main-looper handler that holds the activity only through a weak reference. Message 0 carries
     * the SurfaceTexture and starts camera setup, and any other code throws. As an Executor it
     * runs each task at once on the calling thread instead of posting it.
     */
    static class MainHandler extends Handler implements Executor {
        MainActivity activity;
        final WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        void clearActivityRef() {
            activityRef.clear();
        }

        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }

        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            // The strong field holds the activity only while one message is handled and is cleared
            // afterwards.
            activity = activityRef.get();
            if (activityRef.get() == null) {
                return;
            }
            if (what != 0) {
                activity = null;
                throw new RuntimeException("unknown msg " + what);
            }
            activity.onSurfaceReady((SurfaceTexture) message.obj);
            activity = null;
        }
    }

    /**
     * Rebuilds the prompts and redraws for each inapp-message broadcast.
     */
    public class InAppMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("inapp-message")) {
                runOnUiThread(() -> {
                    rebuildPromptsAsync();
                    refreshUi();
                });
            }
        }
    }

    /**
     * Reconfigures the renderer when the device turns to a new quarter. Readings are ignored
     * before GL is ready, while recording, before the tutorial has been shown and while the
     * tracker is locked.
     */
    public class OrientationTracker extends OrientationEventListener {
        public boolean orientationLocked = false;
        /**
         * -1 until the first measure reads the display rotation.
         */
        public int rotation = -1;
        public int width = 0;
        public int height = 0;
        /**
         * Set once, by the first measure, and not changed afterwards.
         */
        private String orientationName = "UNKNOWN_ORIENTATION";

        public OrientationTracker(Context context) {
            super(context);
            measure();
        }

        public void measure() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics currentWindowMetrics = getWindowManager().getCurrentWindowMetrics();
                Insets insets = currentWindowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                height = currentWindowMetrics.getBounds().height() - insets.top - insets.bottom;
                width = currentWindowMetrics.getBounds().width() - insets.left - insets.right;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                height = metrics.heightPixels;
                width = metrics.widthPixels;
            }
            updateOrientation();
        }

        public void updateOrientation() {
            if (rotation == -1) {
                int displayRotation;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    displayRotation = getDisplay().getRotation();
                } else {
                    displayRotation = getWindowManager().getDefaultDisplay().getRotation();
                }
                if (displayRotation == Surface.ROTATION_90) {
                    rotation = 90;
                } else if (displayRotation == Surface.ROTATION_180) {
                    rotation = 180;
                } else if (displayRotation == Surface.ROTATION_270) {
                    rotation = 270;
                } else {
                    rotation = 0;
                }
            }
            if (width > height) {
                if (orientationName.equals("UNKNOWN_ORIENTATION")) {
                    orientationName = "LANDSCAPE";
                }
            } else if (orientationName.equals("UNKNOWN_ORIENTATION")) {
                orientationName = "PORTRAIT";
            }
        }

        /**
         * Pushes the current sizes and rotations to the renderer; skipped until both a renderer
         * and a record size exist.
         */
        private void reconfigureRenderer() {
            if (renderer != null && recordSize != null) {
                renderer.configure(recordSize.getWidth(), recordSize.getHeight(), videoBitrate, getDisplayOffset(),
                        getPreviewRotation(), getDeviceRotation(), getSensorOrientation(), isFrontCamera());
            }
        }

        /**
         * Readings within 35 degrees of upright, and the unknown reading -1, set 0. Turned
         * readings map to 180 for 145-215, 270 for 55-125 and 90 for 235-305, and the gaps between
         * bands keep the current value, so small wobbles near a border do not flip it back and
         * forth. Example: a reading of 100 sets 270 and reconfigures once, and a later 130 changes
         * nothing.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            if (!glReady) {
                return;
            }
            if (recording) {
                return;
            }
            if (!TorteTor.getBoolean("hasShownTutorial", false)) {
                return;
            }
            if (orientationLocked) {
                return;
            }
            if (orientation >= 35 && orientation <= 325 || rotation == 0) {
                if (orientation > 145 && orientation < 215 && rotation != 180) {
                    rotation = 180;
                    measure();
                    reconfigureRenderer();
                } else if (orientation > 55 && orientation < 125 && rotation != 270) {
                    rotation = 270;
                    measure();
                    reconfigureRenderer();
                } else if (orientation > 235 && orientation < 305 && rotation != 90) {
                    rotation = 90;
                    measure();
                    reconfigureRenderer();
                }
            } else {
                rotation = 0;
                measure();
                reconfigureRenderer();
            }
        }
    }

    /**
     * Action run after a stop completes, through runStopCallback.
     */
    interface StopCallback {
        void onComplete();
    }

    /**
     * Orders sizes by pixel area, computed in long so large sizes cannot overflow; used to pick
     * the smallest or the largest candidate.
     */
    static class SizeAreaComparator implements Comparator<Size> {

        public int compareArea(Size s1, Size s2) {
            return Long.signum((long) s1.getWidth() * s1.getHeight() -
                    (long) s2.getWidth() * s2.getHeight());
        }

        @Override
        public int compare(Size s1, Size s2) {
            return compareArea(s1, s2);
        }
    }

    /**
     * Tap action of a prompt; PromptDismissListener below is its close action.
     */
    interface PromptTapListener {
        void onTap();
    }

    interface PromptDismissListener {
        void onDismiss();
    }
}
