/*
 * Drives PhotoEditActivity under Robolectric with native graphics, so bitmaps are really encoded
 * and decoded. open writes a noisy JPEG and starts the editor with a byte limit of 150000 and a
 * size limit of 1024. The tests then move the CropView's frame with raw touch events, press the
 * editor's buttons by their text, and check the result code and the file that the result intent
 * names.
 */
package com.tortetor.media;

import static com.tortetor.host.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.tortetor.vox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditActivityTest {
    /** Opens the editor as the share screen does, on a picture of width x height of fine detail. */
    private static PhotoEditActivity open(int width, int height) throws Exception {
        // One ARGB int per pixel: 3000 x 2000 makes 6,000,000 entries, about 24 MB before
        // encoding.
        int[] pixels = new int[width * height];
        // A fixed seed gives the same picture on every run, so sizes and results repeat from run
        // to run.
        Random random = new Random(7);
        // Full alpha over a random 24-bit colour. Noise of this kind compresses poorly, so the
        // JPEG is far larger than 150000 bytes and the editor has to shrink its output to meet the
        // limit.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        // Every call writes to the same name, so each open replaces the previous picture.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The stream goes in as the file Uri's string; the checks after Done compare the result
        // against max_file_size and max_image_size.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture).toString())
                .putExtra("max_file_size", 150000)
                .putExtra("max_image_size", 1024)
                .putExtra("fixed_resolution", 0f);
        // setup() takes the activity through create, start and resume and makes its window
        // visible; idle() then runs the work it posted, so the views are ready when the test reads
        // them.
        PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /**
     * Clicks the first view whose text holds the given text. TextView's FIND_VIEWS_WITH_TEXT match
     * ignores case and accepts a part of the text, so an earlier view whose label contains the
     * text would be clicked instead. With no match, get(0) throws.
     */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * A bare one-pointer event with zero times and no meta state, sent through dispatchTouchEvent
     * so the view's own touch handling sees it.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void aLargePictureComesBackCroppedWithinTheLimits() throws Exception {
        // 3000 x 2000 is wider than max_image_size, so the saved result has to be scaled down.
        PhotoEditActivity editor = open(3000, 2000);
        CropView cropView = editor.findViewById(R.id.cropView);
        // The frame starts on the whole picture; its bottom right corner is dragged up and left.
        assertEquals(new Rect(0, 0, cropView.getWidth(), cropView.getHeight()), cropView.cropRect);
        // The last pixel inside the view rather than its width, so the touch lands on the corner
        // handle and stays inside the bounds.
        float right = cropView.getWidth() - 1, bottom = cropView.getHeight() - 1;
        touch(cropView, MotionEvent.ACTION_DOWN, right, bottom);
        touch(cropView, MotionEvent.ACTION_MOVE, right - 100, bottom - 40);
        touch(cropView, MotionEvent.ACTION_UP, right - 100, bottom - 40);
        // A copy, so a later change to cropRect shows up as a difference instead of changing both
        // sides of the comparison.
        Rect frame = new Rect(cropView.cropRect);
        // Only the width is pinned here: the 100 px pulled to the left come off it exactly.
        assertEquals(cropView.getWidth() - 100, frame.width());
        cropView.requestLayout(); // a relayout keeps the crop
        idle();
        assertEquals(frame, cropView.cropRect);

        click(editor, "Done");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File edited = new File(shadowOf(editor).getResultIntent().getStringExtra("file_path"));
        // When the 150000-byte limit is broken, the failure message carries the actual size.
        assertTrue(edited.length() + " bytes", edited.length() <= 150000);
        Bitmap result = BitmapFactory.decodeFile(edited.getPath());
        // The width is at most 1024 px and more than half of that, so the crop was scaled to fit
        // but not shrunk far below the limit.
        assertTrue(result.getWidth() + "px", result.getWidth() <= 1024 && result.getWidth() > 1024 / 2);
        // The saved picture keeps the frame's width-to-height ratio within 0.02, so the crop was
        // carried through the scaling.
        assertEquals((float) frame.width() / frame.height(), (float) result.getWidth() / result.getHeight(), 0.02f);
    }

    /** Drags from (x, y) by (dx, dy). */
    private static void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    @Test
    public void withAFixedRatioATopCornerDragKeepsTheBottomEdge() throws Exception {
        CropView cropView = open(900, 600).findViewById(R.id.cropView);
        // Sets a 1:1 ratio directly on the view's field; toggling cropping off and on then
        // rebuilds the frame under it.
        cropView.aspectRatio = 1;
        cropView.toggleCropping();
        cropView.toggleCropping(); // the frame starts again, as a square
        Rect start = new Rect(cropView.cropRect);
        // The drag moves 20 right and 5 down. Under a 1:1 ratio the top edge follows the larger
        // 20, so the square loses 20 on each side while its bottom and right edges stay put.
        drag(cropView, start.left, start.top, 20, 5); // top left handle
        assertEquals(new Rect(start.left + 20, start.top + 20, start.right, start.bottom), cropView.cropRect);
        // The top right handle now sits at start.top + 20. Pulling it 20 left and 5 down again
        // costs 20 each way, giving top start.top + 40 and right start.right - 20, with the bottom
        // edge still fixed.
        drag(cropView, start.right, start.top + 20, -20, 5); // top right handle
        assertEquals(new Rect(start.left + 20, start.top + 40, start.right - 20, start.bottom), cropView.cropRect);
    }

    @Test
    public void cancelReturnsNothing() throws Exception {
        // A small 300 x 200 picture is enough, since nothing gets saved.
        PhotoEditActivity editor = open(300, 200);
        click(editor, "Cancel");
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // Cancel leaves no result intent at all, not even an empty one.
        assertNull(shadowOf(editor).getResultIntent());
    }
}
