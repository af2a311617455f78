/*
 * Reports a follow request's outcome as a Success or ThereWasAnError alert, and changes no page
 * state.
 */
package app.comments;

import app.network.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class FollowCallback implements HttpRequest.ResponseListener {
    final PageFragment fragment;
    FollowCallback(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        // The null check guards only the success alert; onFailure passes the host context to
        // showAlert as it is.
        if (fragment.getHostContext() == null) return;
        TorteTor.showAlert(fragment.getHostContext(), "Success");
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }

}
