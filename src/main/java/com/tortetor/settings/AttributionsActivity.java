package com.tortetor.settings;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;

import android.app.Activity;
import android.os.Bundle;

/** The credits for the libraries the app is built on, opened from the about screen. */
public class AttributionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityAttributions);
        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
    }
}
