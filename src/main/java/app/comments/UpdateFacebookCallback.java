/*
 * Applies a confirmed change to the page's facebook field. A 200 stores the sent value, saves the
 * page and refreshes the host activity. Any other success code, such as 202, keeps the old value
 * and only shows a thanks alert. A 405 failure opens the email-verification dialog, and any other
 * failure shows a generic alert.
 */
package app.comments;

import app.network.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

/** Result of updating the page Facebook link; an empty value clears it. */
class UpdateFacebookCallback implements HttpRequest.ResponseListener {
    final PageFragment fragment;
    /**
     * The value sent with the request; it is written into the page only after a 200.
     */
    final String value;
    UpdateFacebookCallback(PageFragment fragment, String value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        if (statusCode == 200) {
            fragment.adapter.page.facebook = value;
            // equals is called on the stored value, so value must be non-null here; "" ends up as
            // null.
            if (fragment.adapter.page.facebook.equals("")) fragment.adapter.page.facebook = null;
            fragment.adapter.page.save();
            Context context = fragment.getHostContext();
            // The page is already saved by this point, so a missing host skips only the refresh.
            if (context == null) return;
            ((BottomNavigationActivity)context).refreshContent();
        } else {
            TorteTor.showAlert(fragment.getHostContext(), "ThanksForContribution");
        }
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        // A 405 gets the verification dialog instead of the generic alert, not both.
        if (statusCode == 405) {
            TorteTor.showMessageDialog(fragment.getHostContext(),
                    "VerifyEmailNagTitle",
                    "EmailVerificationError");
        } else {
            TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
        }
    }

}
