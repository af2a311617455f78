/*
 * The recipient Bundle is the state that moves around: onCreateView restores it from saved state,
 * it goes out as extras when the form opens, the form's result extras replace it,
 * onSaveInstanceState writes it back, and showRecipient renders it each time it changes.
 * showRecipient writes to recipientLabel, so onCreateView must assign that view before
 * showRecipient runs.
 */
package shopify;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.tortetor.billing.ShopifyRecipientActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * One merch item of the store, named by the "sku" argument: shows it, opens its page in the store,
 * and takes an optional gift recipient (ShopifyRecipientActivity), which is kept across recreation
 * and handed back to that form when it is opened again.
 */
public class ProductFragment extends Fragment {
   /**
    * A product page is this prefix plus the lower-cased, URL-encoded sku.
    */
   private static final String STORE_PRODUCTS_URL = "https://app.example/en-au/products/";

   /**
    * Stays empty unless an "sku" argument is found, so with none the SKU text has its "#" replaced
    * by nothing and the store link ends at the prefix.
    */
   private String sku = "";
   /** The gift recipient as the form returned it (recipientName, recipientEmail, recipientMessage, scheduleDate). */
   private Bundle recipient = new Bundle();
   private TextView recipientLabel;

   /**
    * Registered as a field initializer, since the Activity Result API needs registration before
    * the fragment is created. Only RESULT_OK with data changes the recipient, so cancelling the
    * form keeps the earlier one.
    */
   private final ActivityResultLauncher<Intent> recipientForm = this.registerForActivityResult(
         new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
               Bundle extras = result.getData().getExtras();
               // Null result extras become an empty Bundle, which has no recipientName, so the
               // label is hidden.
               this.recipient = extras == null ? new Bundle() : extras;
               this.showRecipient();
            }
         });

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_shopify_product, container, false);
      Bundle args = this.getArguments();
      if (args != null && args.getString("sku") != null) {
         this.sku = args.getString("sku");
      }
      if (savedInstanceState != null && savedInstanceState.getBundle("recipient") != null) {
         this.recipient = savedInstanceState.getBundle("recipient");
      }

      ((TextView) root.findViewById(R.id.productSku)).setText(
            TorteTor.getLocalizedString(this.requireContext(), "SKU").replace("#", this.sku));
      this.recipientLabel = root.findViewById(R.id.productRecipient);
      root.findViewById(R.id.productBuyButton).setOnClickListener(view -> this.openInStore());
      root.findViewById(R.id.productGiftButton).setOnClickListener(view -> this.openRecipientForm());
      root.findViewById(R.id.productCloseButton).setOnClickListener(view -> this.requireActivity().finish());
      this.showRecipient();
      return root;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBundle("recipient", this.recipient);
   }

   /** The item's page in the store; with no browser an alert says so. */
   private void openInStore() {
      try {
         // Uri.encode escapes the sku for a path segment: sku "AB 12" becomes "ab%2012".
         this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PRODUCTS_URL + Uri.encode(this.sku.toLowerCase()))));
      } catch (Exception e) {
         // Any exception from startActivity ends here, such as when no app handles the view
         // intent.
         TorteTor.showAlert(this.requireContext(), "No browser detected!");
      }
   }

   private void openRecipientForm() {
      Intent intent = new Intent(this.requireContext(), ShopifyRecipientActivity.class);
      intent.putExtras(this.recipient);
      this.recipientForm.launch(intent);
   }

   private void showRecipient() {
      // The name alone decides visibility: a Bundle that holds only scheduleDate still hides the
      // label.
      String name = this.recipient.getString("recipientName");
      if (name == null) {
         this.recipientLabel.setVisibility(View.GONE);
         return;
      }
      String text = TorteTor.getLocalizedString(this.requireContext(), "GiftFor@").replace("@", name);
      // scheduleDate is read as epoch milliseconds and shown on a second line as a medium-style
      // date in the default locale.
      if (this.recipient.containsKey("scheduleDate")) {
         text += "\n" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(this.recipient.getLong("scheduleDate")));
      }
      this.recipientLabel.setText(text);
      this.recipientLabel.setVisibility(View.VISIBLE);
   }
}
