/*
 * Tests VideoLayoutActivity, the layout picker opened by a long press on MainActivity's record
 * button. setUp grants the camera and microphone and marks the tutorial and disclaimer as done.
 * Most tests add a front camera, show the GL surfaces through GlHost and wait for a capture
 * session before drawing. Choosing a layout must store it under "videoLayout", swap the label
 * tints and the preview image, and change the record button once the main screen resumes. The
 * tests also check that closing releases the camera and its surface, that landscape opens no
 * picker, and that without a camera the choices still work.
 */
package com.tortetor.vox;

import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.addFrontCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.camera2.CameraDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetor.host.Backend;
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
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class VideoLayoutActivityTest {
    @Rule
    public final Backend backend = new Backend();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Granted before any activity is built, so both screens can open the camera without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TorteTor.saveBoolean("hasShownTutorial", true);
        TorteTor.saveBoolean("disclaimerAccepted", true);
    }

    @After
    public void tearDown() {
        // Only the tests that open MainActivity set main; the others leave it null and skip this.
        if (main != null) main.pauseAll(); // ends the main screen's audio loop and camera
    }

    /**
     * Depth-first search for the first TextView whose text equals label exactly. It returns null
     * when nothing matches, so a missing label fails with a NullPointerException at the click.
     */
    private static View button(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * PorterDuffColorFilter equality compares colour and mode, so the assertions can check the
     * selected tint (#A39A9A) and the unselected tint (#686161) exactly.
     */
    private static PorterDuffColorFilter tint(String color) {
        return new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void aLongPressOpensTheLayoutsOverThePreviewAndTheChoiceShowsOnTheRecordButton() throws Exception {
        addFrontCamera();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // The long press starts the picker; Robolectric records the intent without launching it,
        // so the picker is built from that intent below.
        main.findViewById(R.id.btnToggleRecording).performLongClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoLayoutActivity.class.getName(), opened.getComponent().getClassName());

        VideoLayoutActivity activity = Robolectric.buildActivity(VideoLayoutActivity.class, opened).setup().get();
        GlHost.showSurfaces(activity);
        // The capture session opens only once the surfaces exist, and not within the call that
        // shows them, so await polls until it is set.
        await(() -> activity.captureSession != null);
        GlHost.drawFrame(activity);
        View root = activity.getWindow().getDecorView();
        // Before any choice, the default label carries the selected tint.
        assertEquals(tint("#A39A9A"), ((ImageView) activity.findViewById(R.id.default_label)).getColorFilter());

        button(root, "TikTok").performClick();
        // The choice is stored on click, before Apply is pressed.
        assertEquals("TIKTOK", TorteTor.getString("videoLayout", "DEFAULT"));
        assertEquals(tint("#A39A9A"), ((ImageView) activity.findViewById(R.id.tiktok_label)).getColorFilter());
        assertEquals(tint("#686161"), ((ImageView) activity.findViewById(R.id.default_label)).getColorFilter());
        assertEquals(R.drawable.v3_componentlabel_tiktok_layout_modal,
                shadowOf(((ImageView) activity.findViewById(R.id.layout_selection_dialog)).getDrawable()).getCreatedFromResId());
        // A second choice overwrites the first under the same key.
        button(root, "Reels").performClick();
        assertEquals("INSTA_REELS", TorteTor.getString("videoLayout", "DEFAULT"));

        button(root, "Apply").performClick();
        assertTrue(activity.isFinishing());
        // Pausing and resuming the main screen makes it pick up the stored "INSTA_REELS", so the
        // record button background comes from record_button_reels.
        screen.pause().resume();
        idle();
        assertEquals(R.drawable.record_button_reels,
                shadowOf(main.findViewById(R.id.btnToggleRecording).getBackground()).getCreatedFromResId());
    }

    @Test
    public void closingTheScreenGivesBackTheCameraAndItsSurface() throws Exception {
        addFrontCamera();
        ActivityController<VideoLayoutActivity> screen = Robolectric.buildActivity(VideoLayoutActivity.class).setup();
        VideoLayoutActivity activity = screen.get();
        GlHost.showSurfaces(activity);
        await(() -> activity.captureSession != null);
        // Read by reflection because cameraDevice is private; it is kept so it can be probed after
        // destroy.
        CameraDevice camera = ReflectionHelpers.getField(activity, "cameraDevice");
        screen.pause().stop().destroy();
        // A closed CameraDevice throws IllegalStateException from createCaptureRequest, which
        // shows that destroy released the camera.
        assertThrows("the camera is closed", IllegalStateException.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertFalse(activity.previewSurface.isValid());
    }

    @Test
    public void inLandscapeTheLongPressOpensNoLayouts() {
        addFrontCamera();
        // The landscape qualifier is set before MainActivity is built, so the long press happens
        // in a landscape configuration and starts nothing.
        RuntimeEnvironment.setQualifiers("land");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnToggleRecording).performLongClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutACameraTheScreenStaysOpenWithoutAPreviewAndTheChoicesWork() {
        // No camera is added here, so the session stays null. The activity must still stay open,
        // and choosing a layout must still store it.
        VideoLayoutActivity activity = Robolectric.buildActivity(VideoLayoutActivity.class).setup().get();
        GlHost.showSurfaces(activity);
        idle();
        assertNull(activity.captureSession);
        assertFalse(activity.isFinishing());
        button(activity.getWindow().getDecorView(), "TikTok").performClick();
        assertEquals("TIKTOK", TorteTor.getString("videoLayout", "DEFAULT"));
    }
}
