package com.tortetor.utils;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shown by the main screen until the disclaimer is accepted: the main screen checks
 * "disclaimerAccepted" on every resume and goes on only once it is set.
 */
public class DisclaimerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityDisclaimer);
        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
    }

    public void accept(View view) {
        TorteTor.saveBoolean("disclaimerAccepted", true);
        finish();
    }

    /**
     * Without the disclaimer accepted the main screen would only show it again, so declining
     * closes the app's screens.
     */
    public void decline(View view) {
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        decline(null);
    }
}
