/*
 * Opens HalloweenView, an activity, with a TestStore in place. It checks the offer's price text
 * and the days left in the month, then checks that a purchase attempt leaves the user without pro
 * status with the offer still on screen, and that Close finishes the activity.
 */
package com.tortetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tortetor.billing.TestStore;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HalloweenViewTest {
    private static String text(HalloweenView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theOfferShowsItsPriceAndDaysLeftAndItsPurchaseEndsUnpaid() throws Exception {
        // The store is made before the activity starts; the object itself is not kept.
        new TestStore();
        HalloweenView view = Robolectric.setupActivity(HalloweenView.class);
        // Runs the main looper's queued work, so the texts are filled in before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Subscribe for $4.99 a month while the Halloween offer lasts.", text(view, R.id.costDescription));
        // The offer runs to the end of a 31-day month, today included.
        int daysLeft = 32 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // On day 31 this gives 1 and the label reads "Last day!"; on day 1 it gives 31, read as
        // "31 days left".
        assertEquals(daysLeft <= 1 ? "Last day!" : daysLeft + " days left", text(view, R.id.daysLeftLabel));

        view.findViewById(R.id.purchaseButton).performClick();
        // Idling lets whatever the click posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // isPro stays false after the purchase flow has run, so the purchase ended unpaid.
        assertFalse(TorteTor.isPro());
        assertEquals("the offer is back", View.VISIBLE, view.findViewById(R.id.purchaseArea).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.purchaseButton).getVisibility());
        assertEquals("Close", text(view, R.id.closeButton));

        view.findViewById(R.id.closeButton).performClick();
        assertTrue(view.isFinishing());
    }
}
