/*
 * Host for a store product page: it hides the action bar, sets the layout and navigation bar
 * colour, then adds a `ProductFragment` to `shopifyContainer`. The launch intent's extras are
 * passed through unchanged as the fragment's arguments, so whatever the caller puts in the intent
 * reaches the fragment.
 */
package com.tortetor.billing;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import shopify.ProductFragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class ShopifyPurchaseActivity extends AppCompatActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (this.getSupportActionBar() != null) {
         this.getSupportActionBar().hide();
      }

      this.setContentView(LayoutIds.activityShopifyPurchase);
      this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
      Fragment fragment = new ProductFragment();
      // The extras are handed over as-is, so an intent without extras gives the fragment null
      // arguments.
      fragment.setArguments(this.getIntent().getExtras());
      this.getSupportFragmentManager().beginTransaction().add(ViewIds.shopifyContainer, fragment).commit();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }
}
