/*
 * Once the server accepts the request it sets setupComplete, persists the page and reloads it
 * through the adapter. A failure leaves the page unchanged.
 */
package app.comments;

import app.network.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

/** Marks the page setup as complete once the server accepts it. */
class MarkCompleteCallback implements HttpRequest.ResponseListener {
    final PageFragment fragment;

    MarkCompleteCallback(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        // The flag is saved before reloadPage(), so the reload already sees setupComplete as true.
        fragment.adapter.page.setupComplete = true;
        fragment.adapter.page.save();
        fragment.adapter.reloadPage();
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }

}
