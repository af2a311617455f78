/*
 * Lets the user pick one of three video layouts while a live camera preview plays behind the
 * choice. The choice is saved as the enum name under "videoLayout" and restored in onCreate.
 * setupGlView builds a GL renderer and a main-looper CameraHandler, and message 0 on that handler
 * delivers the SurfaceTexture. onSurfaceReady then wraps the texture in a Surface and opens the
 * selected camera under a one-permit semaphore. Once the device opens, a repeating record-template
 * request feeds that Surface, and each new frame triggers a GL redraw. onDestroy closes the
 * session, device and Surface.
 */
package com.tortetor.vox;

import app.resources.ids.ColorRes;

import layout.VideoLayout;

import voxres.DrawableIds;
import voxres.LayoutIds;
import voxres.ResourceIds;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.tortetor.ui.AspectFrameLayout;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VideoLayoutActivity extends Activity  implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Static, so one recorder is shared by every instance of this activity. onCreate points it at
     * the current activity, and setupGlView hands it to the renderer.
     */
    private final static VideoRecorder recorder = new VideoRecorder(null);

    /**
     * Applies nothing itself, because each layout button has already saved its choice; this only
     * closes the screen.
     */
    public void applyButton(View v)
    {
        finish();
    }

    /**
     * Current selection, overwritten in onCreate from the saved "videoLayout" string.
     */
    VideoLayout layoutMode = VideoLayout.DEFAULT;

    /**
     * Each of the three layout handlers sets the mode, persists its enum name so that
     * VideoLayout.valueOf can read it back, and refreshes the button tints.
     */
    public void instaReelsButton(View v)
    {
        layoutMode = VideoLayout.INSTA_REELS;
        TorteTor.saveString("videoLayout", layoutMode.name());

        updateLayoutButtons();
    }

    public void defaultButton(View v)
    {
        layoutMode = VideoLayout.DEFAULT;
        TorteTor.saveString("videoLayout", layoutMode.name());
        updateLayoutButtons();
    }

    public void tiktokButton(View v)
    {
        layoutMode = VideoLayout.TIKTOK;
        TorteTor.saveString("videoLayout", layoutMode.name());
        updateLayoutButtons();
    }

    private CameraDevice cameraDevice;
    private GLSurfaceView glView;
    private VideoLayoutRenderer renderer;
    private CameraHandler cameraHandler;
    View previewContainer;
    Surface previewSurface;
    SurfaceTexture surfaceTexture;
    String[] cameraIds;

    /**
     * Set in onDestroy and checked by scheduleRender so that its repeated posting stops.
     */
    boolean destroyed = false;


    @Override
    public void onDestroy() {
        // The session is closed before the device, and the Surface is released last. Each is
        // null-checked because the camera may never have opened.
        super.onDestroy();
        destroyed = true;
        if (captureSession != null)
            captureSession.close();
        if (cameraDevice != null)
            cameraDevice.close();
        if (previewSurface != null)
            previewSurface.release();
    }

    /**
     * Called for each new camera frame. With RENDERMODE_WHEN_DIRTY set in setupGlView, the GL view
     * draws only on such requests.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st)
    {
        glView.requestRender();
    }

    /**
     * Enumeration results. Only the first front and the first back camera with codec sizes are
     * kept, so cameraCount ends at 0, 1 or 2.
     */
    String frontCameraId = null;
    CameraCharacteristics frontCharacteristics = null;

    String backCameraId = null;
    CameraCharacteristics backCharacteristics = null;

    /**
     * The camera actually opened. When none is preselected, a lone camera is used, and if both
     * exist the front one wins.
     */
    String selectedCameraId = null;

    CameraCharacteristics selectedCharacteristics = null;

    int cameraCount = 0;
    boolean camerasEnumerated = false;
    /**
     * Keeps only sizes whose width/height exactly equals aspectRatio's. Among those, it prefers
     * the smallest, by MainActivity.SizeAreaComparator, that covers the view; otherwise the
     * largest that falls short; otherwise choices[0] regardless of ratio. Example: with aspect
     * 1280x720 and a 1080x1920 view, 1920x1080 counts as big enough (1920 >= 1920, 1080 >= 1080),
     * while 1280x720 goes to the short list.
     */
    private Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();

        float ratio = (float) aspectRatio.getWidth() / aspectRatio.getHeight();

        for (Size option : choices) {
            if ((float) option.getWidth() / option.getHeight() == ratio) {
                // Camera sizes are landscape, so width is compared against the view height
                if (option.getWidth() >= textureViewHeight && option.getHeight() >= textureViewWidth) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new MainActivity.SizeAreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new MainActivity.SizeAreaComparator());
        } else {
            return choices[0];
        }
    }

    /**
     * Returns choices[0] unless a later entry passes the square test with a smaller width. The
     * test uses integer division, so any size with height <= width < 2*height passes; for
     * 1280x720, 1280 / 720 is 1. A null or empty array gives null.
     */
    private Size chooseSquareSize(Size[] choices) {
        if (choices == null)
            return null;

        Size chosen = null;
        for (Size option : choices) {
            if (chosen == null)
                chosen = option;
            else if (option.getWidth() / option.getHeight() == 1 && option.getWidth() < chosen.getWidth())
                chosen = option;
        }

        return chosen;
    }
    /**
     * Defaults until openCameraDevice replaces them. previewSize becomes the square pick from the
     * codec sizes. captureSize becomes the chooseOptimalSize result, which also sets the
     * SurfaceTexture buffer size.
     */
    Size previewSize = new Size(1280,720);
    Size captureSize = new Size(1280,720);

    public Size [] previewSizes;

    Matrix transformMatrix;
    /**
     * Changes the matrix only for ROTATION_90 or ROTATION_270; for 0 and 180 it stays identity. In
     * landscape, the swapped buffer rectangle is centred on the view rectangle and mapped, then
     * scaled by the larger size ratio. It is then rotated by 90*(rotation-2): -90 degrees for
     * ROTATION_90 (value 1) and 90 for ROTATION_270 (value 3).
     */
    private void configureTransform() {
        int displayRotation  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? getDisplay().getRotation()
                : getWindowManager().getDefaultDisplay().getRotation();

        transformMatrix = new Matrix();
        RectF viewRect = new RectF(0, 0, previewSize.getWidth(), previewSize.getHeight());
        RectF bufferRect = new RectF(0, 0, captureSize.getHeight(), captureSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == displayRotation || Surface.ROTATION_270 == displayRotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            transformMatrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) previewSize.getHeight() / captureSize.getHeight(),
                    (float) previewSize.getWidth() / captureSize.getWidth()
            );
            transformMatrix.postScale(scale, scale, centerX, centerY);
            transformMatrix.postRotate(90 * (displayRotation - 2), centerX, centerY);
        }
    }

    /**
     * Order matters here. surfaceTexture and previewSurface must be set before ensureCameraOpen,
     * because openCameraDevice returns early without a texture. createCameraPreviewSession returns
     * at once if the device has not opened yet; onOpened calls it again.
     */
    private void onSurfaceReady(SurfaceTexture st)
    {
        surfaceTexture = st;

        previewSurface = new Surface(surfaceTexture);

        st.setOnFrameAvailableListener(this);

        ensureCameraOpen();
        createCameraPreviewSession();
    }

    /**
     * Queued onto the GL thread by openCameraDevice after selectedCharacteristics is set, which
     * getPreviewOrientation needs.
     */
    private void applyRenderSize()
    {
        renderer.setViewSize(captureSize.getWidth(), captureSize.getHeight());
        renderer.setRotation(getPreviewOrientation());
    }

    /**
     * Enumerates cameras only once, then on each call takes the permit and sizes the preview from
     * the selected camera's stream map. It sets the layout aspect ratio and buffer size before
     * calling openCamera. It returns quietly when there is no texture, no usable camera or no
     * stream map, while a missing CAMERA permission finishes the activity.
     */
    private void openCameraDevice()
    {
        if (isFinishing())
            return;

        if (surfaceTexture == null)
            return;

        CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        // True while this call holds the permit; once openCamera is called the callbacks release it.
        boolean holdsPermit = false;

        try {
            if (camerasEnumerated == false)
            {
                cameraIds = manager.getCameraIdList();
                for ( String id : cameraIds) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    StreamConfigurationMap map = characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null)
                        continue;
                    Size[] codecSizes = map.getOutputSizes(MediaCodec.class);
                    Size squareSize = chooseSquareSize(codecSizes);
                    if (squareSize != null) {
                        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                            if (frontCharacteristics != null)
                                continue;
                            frontCharacteristics = characteristics;
                            frontCameraId = id;
                            cameraCount++;
                        } else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                            if (backCharacteristics != null)
                                continue;
                            backCharacteristics = characteristics;
                            backCameraId = id;
                            cameraCount++;
                        }

                        if ((selectedCameraId != null) && (selectedCameraId.equals(id)))
                            selectedCharacteristics = characteristics;
                    }
                }

                camerasEnumerated = true;

                // No camera had codec sizes. camerasEnumerated is already true, so later calls
                // skip straight to the permit, find selectedCharacteristics null and return.
                if (cameraCount == 0)
                    return;

                if (selectedCameraId == null)
                {
                    if (cameraCount == 1)
                    {
                        if (frontCameraId != null)
                        {
                            selectedCameraId = frontCameraId;
                            selectedCharacteristics = frontCharacteristics;
                        }
                        else {
                            selectedCameraId = backCameraId;
                            selectedCharacteristics = backCharacteristics;
                        }
                    }
                    else {
                        selectedCameraId = frontCameraId;
                        selectedCharacteristics = frontCharacteristics;
                    }
                }
            }

            // Waits up to 3.5 s for an earlier open to finish. A timeout throws, the exception is
            // caught by the RuntimeException handler below, and no camera is opened on this call.
            if (!cameraOpenLock.tryAcquire(3500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            holdsPermit = true;

            CameraCharacteristics characteristics = selectedCharacteristics;
            if (characteristics == null)
                return;

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map == null)
                return;

            previewSizes = map.getOutputSizes(MediaCodec.class);
            Size[] choices = map.getOutputSizes(SurfaceTexture.class);
            previewSize = chooseSquareSize(previewSizes);

            if (previewSize == null)
                return;

            captureSize = chooseOptimalSize(choices,
                    previewContainer.getWidth(),
                    previewContainer.getHeight(),
                    previewSize);

            // Height over width of the capture size, e.g. 720/1280 = 0.5625 for 1280x720, which is
            // passed to the AspectFrameLayout.
            double ratio = (double)captureSize.getHeight() / captureSize.getWidth();
            AspectFrameLayout previewLayout = findViewById(ResourceIds.previewLayout);

            previewLayout.setAspectRatio(ratio);
            surfaceTexture.setDefaultBufferSize(captureSize.getWidth(), captureSize.getHeight());
            // The renderer is updated only on the GL thread, so the size and rotation change is
            // queued rather than applied here.
            glView.queueEvent(() -> applyRenderSize());
            configureTransform();

            if (PackageManager.PERMISSION_GRANTED
                    != ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) {
                throw new SecurityException();
            }

            manager.openCamera(selectedCameraId, stateCallback, cameraHandler);
            // From here on, the permit belongs to stateCallback, and clearing holdsPermit keeps
            // finally from releasing it a second time.
            holdsPermit = false;
        }
        catch(SecurityException se)
        {
            finish();
        }
        catch(NullPointerException npe)
        {
            npe.printStackTrace();
        }
        catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        finally {
            // Releases only on exits between acquiring the permit and calling openCamera, such as
            // the null checks above.
            if (holdsPermit)
                cameraOpenLock.release();
        }
    }


    /**
     * A single permit means one camera open in flight. Once openCamera is called, only the
     * stateCallback methods release it.
     */
    private final Semaphore cameraOpenLock = new Semaphore(1);

    /**
     * Every callback releases the permit taken in openCameraDevice. onOpened stores the device and
     * builds the session; a disconnect or an error finishes the activity.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            VideoLayoutActivity.this.cameraDevice = cameraDevice;
            cameraOpenLock.release();

            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraOpenLock.release();
            cameraDevice.close();
            VideoLayoutActivity.this.cameraDevice = null;

            finish();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraOpenLock.release();

            finish();
        }
    };

    /**
     * Opens only when all recording permissions are granted and no device is held; without the
     * permissions the screen closes.
     */
    public void ensureCameraOpen()
    {
        if (PermissionUtils.hasAllRecordingPermissions(this))
        {
            if (cameraDevice == null) {
                openCameraDevice();
            }
        }
        else {
            finish();
        }
    }

    CameraCaptureSession captureSession;
    CaptureRequest.Builder previewRequestBuilder;
    /**
     * Needs the device, the texture and the Surface, so it does nothing until both onSurfaceReady
     * and onOpened have run.
     */
    public void createCameraPreviewSession() {
        if (cameraDevice == null)
            return;

        if (surfaceTexture == null)
            return;

        if (previewSurface == null) {
            return;
        }

        try {

            // Uses the record template with auto control mode, and the preview Surface is its only
            // target.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewRequestBuilder.addTarget(previewSurface);

            previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

            CameraCaptureSession.StateCallback
                    sessionStateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Stored so that onDestroy can close it. The repeating request keeps frames
                    // flowing into the SurfaceTexture, and each one reaches onFrameAvailable.
                    captureSession = session;

                    HandlerThread thread = new HandlerThread("CameraPreview");
                    thread.start();

                    try {
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, cameraHandler );
                    }
                    catch(CameraAccessException | IllegalStateException ise)
                    {
                        ise.printStackTrace();
                    }
                }
                @Override
                public void onConfigureFailed(CameraCaptureSession session)
                {
                    // A configuration failure only shows a toast; nothing is retried.
                    Toast.makeText(VideoLayoutActivity.this, "Camera Capture Failed", Toast.LENGTH_SHORT).show();
                }
            };

            // On API 28+, cameraHandler doubles as the session's Executor. Its execute runs
            // callbacks inline on the delivering thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                // Both branches configure a single output, the preview Surface. API 28+ wraps it
                // in a SessionConfiguration with cameraHandler as the Executor.
                OutputConfiguration outputConfig = new OutputConfiguration(previewSurface);

                SessionConfiguration config = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, Collections.singletonList(outputConfig), cameraHandler, sessionStateCallback);

                cameraDevice.createCaptureSession(
                        config);

            } else {
                cameraDevice.createCaptureSession(Collections.singletonList(previewSurface), sessionStateCallback, cameraHandler);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Main-looper Handler that also serves as the camera Executor. The activity is held through a
     * WeakReference, so the handler alone does not keep it reachable, and messages are dropped
     * once it is gone. Message 0 carries the SurfaceTexture for onSurfaceReady, and any other what
     * value throws.
     */
    static class CameraHandler extends Handler implements Executor {

        final WeakReference activityRef;

        VideoLayoutActivity currentActivity;

        CameraHandler(VideoLayoutActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference(activity);
        }

        @Override
        public void execute(Runnable r)
        {
            r.run();
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            currentActivity = (VideoLayoutActivity)activityRef.get();

            if (activityRef.get() == null)
                return;

            switch (what) {
                case 0: {
                     currentActivity.onSurfaceReady((SurfaceTexture)msg.obj);
                    }
                    break;
                default:
                    currentActivity = null;
                    throw new RuntimeException("unknown msg " + what);
            }

            // Cleared after each message so that no strong reference to the activity outlives
            // handling.
            currentActivity = null;
        }
    }

    /**
     * Each of the view, handler and renderer is created only when missing; an existing renderer
     * just receives the shared recorder again. As GLSurfaceView requires,
     * setEGLContextClientVersion comes before setRenderer and setRenderMode comes after it.
     */
    public void setupGlView()
    {
        if (glView == null)
            glView = findViewById(ResourceIds.cameraPreview);

        if (cameraHandler == null)
        {
            cameraHandler = new CameraHandler(this, Looper.getMainLooper() );
        }

        if (renderer == null) {
            glView.setEGLContextClientVersion(2);
            renderer = new VideoLayoutRenderer(cameraHandler, recorder);
            renderer.lastFilterMode = 1;
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.setVisibility(View.VISIBLE);
        }
        else
        {
            renderer.setRecorder(recorder);
        }

        glView.setKeepScreenOn(true);
    }


    /**
     * Precondition: selectedCharacteristics is non-null, because its LENS_FACING is read without a
     * check. Back cameras get an extra 180 degrees: a sensor at 90 gives 270 for a back camera and
     * stays 90 for a front one, and the modulo keeps the result in 0..359.
     */
    public int getPreviewOrientation()
    {
        int rotation = getSensorOrientation();
        CameraCharacteristics characteristics = selectedCharacteristics;
        boolean mirrored = (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT);

        rotation = (rotation + 360) % 360;
        if (!mirrored) {
            rotation = (rotation + 180) % 360;
        }

        if (rotation < 0)
        {
            rotation = -1 * rotation;
            rotation = 360 - rotation;
        }

        return rotation;
    }

    public int getSensorOrientation() {
        // Get the camera's characteristics
        CameraCharacteristics characteristics = selectedCharacteristics;

        // No camera is selected yet; otherwise the sensor's mounting angle is returned.
        if (characteristics == null)
            return 0;

        // Get the sensor orientation from the characteristics
        return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_video_layout);
        getWindow().setNavigationBarColor(getColor(ColorRes.backgroundColor));

        // VideoLayout.valueOf throws IllegalArgumentException for a stored string that names no
        // constant. The default "DEFAULT" covers the first run.
        layoutMode = VideoLayout.valueOf(TorteTor.getString("videoLayout", "DEFAULT"));

        // Points the shared recorder at this instance before setupGlView passes it to the
        // renderer.
        recorder.setActivity(this);
        previewContainer= findViewById(ResourceIds.previewContainer);

        setupGlView();
        updateLayoutButtons();

        scheduleRender();
    }

    /**
     * Resets all three labels to the first tint, then gives only the selected layout's label the
     * second tint and swaps the dialog image to match.
     */
    public void updateLayoutButtons()
    {
        ((ImageView)findViewById(ResourceIds.defaultLabel)).setColorFilter(Color.parseColor("#686161"), PorterDuff.Mode.SRC_IN);
        ((ImageView)findViewById(ResourceIds.tiktokLabel)).setColorFilter(Color.parseColor("#686161"), PorterDuff.Mode.SRC_IN);
        ((ImageView)findViewById(ResourceIds.instaReelsLabel)).setColorFilter(Color.parseColor("#686161"), PorterDuff.Mode.SRC_IN);

        switch (layoutMode)
        {
            case INSTA_REELS:
                ((ImageView)findViewById(ResourceIds.layoutSelectionDialog)).setImageDrawable(AppCompatResources.getDrawable(this, DrawableIds.v3_componentlabel_insta_reels));
                (((ImageView)findViewById(ResourceIds.instaReelsLabel))).setColorFilter(Color.parseColor("#A39A9A"), PorterDuff.Mode.SRC_IN);
                break;
            case DEFAULT:
                ((ImageView)findViewById(ResourceIds.layoutSelectionDialog)).setImageDrawable(AppCompatResources.getDrawable(this, DrawableIds.v3_componentlabel_layout_selection_dialog));
                (((ImageView)findViewById(ResourceIds.defaultLabel))).setColorFilter(Color.parseColor("#A39A9A"), PorterDuff.Mode.SRC_IN);
                break;
            case TIKTOK:
                ((ImageView)findViewById(ResourceIds.layoutSelectionDialog)).setImageDrawable(AppCompatResources.getDrawable(this, DrawableIds.v3_componentlabel_tiktok_layout_modal));
                (((ImageView)findViewById(ResourceIds.tiktokLabel))).setColorFilter(Color.parseColor("#A39A9A"), PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Reposts itself every 200 ms on the main looper in all three layout modes, and stops once
     * destroyed is set.
     */
    public void scheduleRender()
    {
        if (destroyed)
            return;

        switch (layoutMode)
        {
            case DEFAULT:
            case INSTA_REELS:
            case TIKTOK:
                // Poll again in 200 ms until the activity is destroyed
                 new Handler(getMainLooper()).postDelayed(this::scheduleRender, 200);
                break;
        }

    }
}
