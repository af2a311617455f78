/*
 * Handles the reply to a request that removes a page's access requirement. On success it clears
 * the code, saves the page and reloads it. On failure it picks the alert from the status class.
 */
package app.comments;

import app.network.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

/** Clears the page's access code and access requirement once the server accepts the request. */
class AccessResetCallback implements HttpRequest.ResponseListener {
    final PageFragment fragment;

    AccessResetCallback(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        TorteTor.showAlert(fragment.getHostContext(), "Success");
        // Both fields are cleared before save(), so the stored page and the reload that follows
        // see the same reset state.
        fragment.adapter.page.accessCode = null;
        fragment.adapter.page.requiresAccess = false;
        fragment.adapter.page.save();
        fragment.adapter.reloadPage();
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        // Any 4xx status, for example 403, shows NotAuthorised. Every other status, including 5xx,
        // shows ServerError.
        if (400 <= statusCode && statusCode < 500) {
            TorteTor.showAlert(fragment.getHostContext(), "NotAuthorised");
        } else {
            TorteTor.showAlert(fragment.getHostContext(), "ServerError");
        }
    }

}
