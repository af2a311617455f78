/*
 * Turns a contribution response into feedback: a thanks alert for 202, a page reload for any other
 * success, and an email-verification dialog for a 405 failure.
 */
package app.comments;

import app.network.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

/** Handles the server response to a contribution; 202 means it awaits review. */
class ContributionCallback implements HttpRequest.ResponseListener {
    /**
     * Holds the adapter, not the fragment; the host context is reached through adapter.fragment.
     */
    final PageFragment.PageAdapter adapter;
    ContributionCallback(PageFragment.PageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        if (statusCode == 202) {
            TorteTor.showAlert(adapter.fragment.getHostContext(), "ThanksForContribution");
        } else {
            adapter.fragment.adapter.reloadPage();
        }
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        // Failures other than 405 produce no message.
        if (statusCode == 405) {
            TorteTor.showMessageDialog(adapter.fragment.getHostContext(),
                    "VerifyEmailNagTitle",
                    "EmailVerificationError");
        }
    }

}
