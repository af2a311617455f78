/*
 * Purchase popup that takes a title and description from its launch intent, or from saved state,
 * and shows a `SubscriptionFragmentNew` paywall built with them in `purchaseContainer`.
 * `showSubscriptionFragment` and `hideSubscriptionFragment` add and remove a `ProductCatalog` in
 * the same container. The title and description are written to the saved state so they survive
 * recreation.
 */
package com.tortetor.billing;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public class PurchasePopupActivity extends AppCompatActivity {
   String title = null;
   String description = null;
   /**
    * Created on the first call to `showSubscriptionFragment` and reused afterwards;
    * `hideSubscriptionFragment` removes this same instance.
    */
   ProductCatalog subscriptionFragment = null;

   public void showSubscriptionFragment() {
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      if (this.subscriptionFragment == null) {
         this.subscriptionFragment = new ProductCatalog(false);
      }

      transaction.add(ViewIds.purchaseContainer, this.subscriptionFragment);
      transaction.commit();
   }

   public void hideSubscriptionFragment() {
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      transaction.remove(this.subscriptionFragment);
      transaction.commit();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null) {
         // Saved values are read before the intent, so a non-null intent's extras overwrite them,
         // including with null when an extra is absent.
         this.onRestoreInstanceState(savedInstanceState);
      }

      this.setContentView(LayoutIds.activityPurchasePopup);
      Intent intent = this.getIntent();
      if (intent != null) {
         this.title = intent.getStringExtra("title");
         this.description = intent.getStringExtra("description");
      }

      this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      SubscriptionFragmentNew paywall = SubscriptionFragmentNew.newInstance(true, this.title, this.description);
      // `replace` clears the container, so a recreated activity shows a fresh paywall rather than
      // a duplicate.
      transaction.replace(ViewIds.purchaseContainer, paywall);
      transaction.commit();
   }

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      this.title = savedInstanceState.getString("title", null);
      this.description = savedInstanceState.getString("description", null);
   }

   @Override
   public void onResume() {
      super.onResume();
      ActionBar actionBar = this.getSupportActionBar();
      // Throws if the theme provides no action bar; otherwise the bar is hidden on every resume.
      Objects.requireNonNull(actionBar);
      actionBar.hide();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putString("title", this.title);
      outState.putString("description", this.description);
   }
}
