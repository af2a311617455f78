/*
 * Merch screen: `topButton` opens the online merch collection page in an external browser, and
 * `bottomButton` closes the screen.
 */
package com.tortetor.billing;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.tortetor.utils.TorteTor;

public class MerchActivity extends Activity {
   public void topButton(View view) {
      // When no app can handle the `ACTION_VIEW` intent, `startActivity` throws; the screen then
      // shows an alert and closes.
      try {
         this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/en-au/collections/merch")));
      } catch (Exception e) {
         TorteTor.showAlert(this, "No browser detected!");
         this.finish();
      }
   }

   public void bottomButton(View view) {
      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(LayoutIds.activityMerch);
      this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
   }
}
