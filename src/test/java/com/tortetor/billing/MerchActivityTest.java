/*
 * Robolectric tests of the merch screen, whose buttons are found by their label among the children
 * of the content view's first child. One test checks the browser intent started by the top button.
 * Another makes intent resolution strict, so that no browser exists, and expects an alert and the
 * screen finishing. The last test checks that Close finishes the screen.
 */
package com.tortetor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MerchActivityTest {
    /**
     * Every child of the root layout is cast to TextView, so any other kind of child would throw
     * ClassCastException; if no label matches, an AssertionError names the label.
     */
    private static View button(MerchActivity activity, String label) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (((TextView) child).getText().toString().equals(label)) return child;
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void topButtonOpensTheMerchPageInABrowser() {
        MerchActivity activity = Robolectric.setupActivity(MerchActivity.class);
        button(activity, "Visit the Merch Store").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://app.example/en-au/collections/merch", started.getDataString());
    }

    @Test
    public void withNoBrowserTheAlertShowsAndTheScreenCloses() {
        // With activity checking on, starting an intent that nothing resolves throws, as it would
        // on a device without a browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MerchActivity activity = Robolectric.setupActivity(MerchActivity.class);
        button(activity, "Visit the Merch Store").performClick();
        // The alert appears only after the main looper runs, so it is idled before the dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("No browser detected!", shadowOf(alert).getMessage().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomButtonCloses() {
        MerchActivity activity = Robolectric.setupActivity(MerchActivity.class);
        button(activity, "Close").performClick();
        assertTrue(activity.isFinishing());
    }
}
