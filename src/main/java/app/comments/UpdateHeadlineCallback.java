/*
 * Applies a confirmed headline change. A 200 stores the sent value as it is, saves the page and
 * refreshes the host activity. Any other success code keeps the old headline and shows a thanks
 * alert. A 405 failure opens the email-verification dialog, and any other failure shows a generic
 * alert.
 */
package app.comments;

import app.network.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

/** Result of updating the page headline. */
class UpdateHeadlineCallback implements HttpRequest.ResponseListener {
    final PageFragment fragment;
    /**
     * The headline sent with the request; it is copied into the page only after a 200.
     */
    final String value;
    UpdateHeadlineCallback(PageFragment fragment, String value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        if (statusCode == 200) {
            // Unlike the link fields, an empty headline is stored as "" and is not turned into
            // null.
            fragment.adapter.page.headline = value;
            fragment.adapter.page.save();
            Context context = fragment.getHostContext();
            // The page is already saved, so a missing host skips only the refresh.
            if (context == null) return;
            ((BottomNavigationActivity)context).refreshContent();
        } else {
            TorteTor.showAlert(fragment.getHostContext(), "ThanksForContribution");
        }
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        // A 405 gets the verification dialog in place of the generic alert.
        if (statusCode == 405) {
            TorteTor.showMessageDialog(fragment.getHostContext(),
                    "VerifyEmailNagTitle",
                    "EmailVerificationError");
        } else {
            TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
        }
    }

}
