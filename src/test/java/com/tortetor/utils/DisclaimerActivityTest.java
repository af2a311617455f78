package com.tortetor.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {
    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly. It returns the first match in child order, or null, and the caller's performClick
     * would then throw.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void acceptingSavesTheChoiceAndReturnsToTheMainScreen() {
        DisclaimerActivity activity = Robolectric.setupActivity(DisclaimerActivity.class);
        // The saved choice starts out false, so the true read after the click can only come from
        // accepting.
        assertFalse(TorteTor.getBoolean("disclaimerAccepted", false));
        find(activity.getWindow().getDecorView(), "I understand").performClick();
        assertTrue(TorteTor.getBoolean("disclaimerAccepted", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decliningLeavesItUnaccepted() {
        DisclaimerActivity activity = Robolectric.setupActivity(DisclaimerActivity.class);
        find(activity.getWindow().getDecorView(), "Leave").performClick();
        assertFalse(TorteTor.getBoolean("disclaimerAccepted", false));
        assertTrue(activity.isFinishing());
    }
}
