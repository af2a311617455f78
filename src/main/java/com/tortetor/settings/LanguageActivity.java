package com.tortetor.settings;

import app.language.LanguageAdapter;
import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * Lists the supported languages (LanguageAdapter). Tapping one saves it under "languageCode" and
 * closes the screen; a locked one opens the purchase popup instead.
 */
public class LanguageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityLanguage);
        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
        // Brings the supported and free flags up to date (also when this screen is restored
        // without the main screen having started first); flags are only ever added.
        LanguageAdapter.initLanguages();
        ((ListView) findViewById(ViewIds.languageList)).setAdapter(new LanguageAdapter(this));
    }

    public void close(View view) {
        finish();
    }
}
