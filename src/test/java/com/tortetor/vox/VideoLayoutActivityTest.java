package com.tortetor.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoLayoutActivityTest {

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

    @Test
    public void aTappedChoiceIsSavedAsTheVideoLayoutAndApplyCloses() {
        VideoLayoutActivity activity = Robolectric.setupActivity(VideoLayoutActivity.class);
        View root = activity.getWindow().getDecorView();

        button(root, "TikTok").performClick();
        assertEquals("TIKTOK", TorteTor.getString("videoLayout", "DEFAULT"));
        button(root, "Reels").performClick();
        assertEquals("INSTA_REELS", TorteTor.getString("videoLayout", "DEFAULT"));

        button(root, "Apply").performClick();
        assertTrue(activity.isFinishing());
    }
}
