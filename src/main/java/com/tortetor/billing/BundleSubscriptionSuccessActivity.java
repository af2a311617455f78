package com.tortetor.billing;

import app.resources.ids.ColorRes;

import android.app.Activity;
import android.os.Bundle;

import com.tortetor.vox.R;

/**
 * Shown once a bundle purchase went through: thanks the user and says what the bundle unlocks.
 * Done closes it, and the bundle paywall under it, now subscribed, closes itself on resuming.
 */
public class BundleSubscriptionSuccessActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_bundle_subscription_success);
      this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
      this.findViewById(R.id.bundleSuccessDoneButton).setOnClickListener(view -> this.finish());
   }
}
