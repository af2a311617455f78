/*
 * Shows a sibling app's store listing, named by the intent's "app" extra, or closes at once when
 * the extra is missing or empty. openStore tries the store's market link first, then the same
 * listing over https, and alerts when neither opens. It finishes the screen in every case, while
 * close only finishes.
 */
package com.tortetor.utils;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Offers a sibling app that is not installed: the "app" extra names its package, and the button
 * opens that package's page in the store app (or, without one, in the browser).
 */
public class AppInstallerActivity extends Activity {
    /**
     * Set in onCreate before the layout exists; openStore puts it into both links.
     */
    String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("app");
        if (packageName == null || packageName.isEmpty()) {
            finish();
            return;
        }
        setContentView(LayoutIds.activityAppInstaller);
        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
        ((TextView) findViewById(ViewIds.appInstallerPackage)).setText(packageName);
    }

    public void openStore(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException noStore) {
            // Reached only when no app handles market: links; the https page needs a browser
            // instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException noBrowser) {
                TorteTor.showAlert(this, "No browser detected!");
            }
        }
        finish();
    }

    public void close(View view) {
        finish();
    }
}
