/*
 * Publishes the page locally once the server accepts the request. The flag is set and saved, and
 * the adapter is told to redraw. Then the activity refresh and the Success alert are posted to the
 * UI thread through finishWithSuccess. A failure only shows an error alert.
 */
package app.comments;

import app.network.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class PublishCallback implements HttpRequest.ResponseListener {
    final PageFragment fragment;
    PublishCallback(PageFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs on the UI thread; the context passed in must be a BottomNavigationActivity.
     */
    private static void finishWithSuccess(Context context) {
        ((BottomNavigationActivity)context).refreshContent();
        TorteTor.showAlert(context, "Success");
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        fragment.adapter.page.published = true;
        fragment.adapter.page.save();
        fragment.adapter.notifyChanged();
        // The context is read once into a local that the lambda captures, so the posted work uses
        // this same object.
        Context context = fragment.getHostContext();
        if (context == null) return;
        ((BottomNavigationActivity)context).runOnUiThread(() -> finishWithSuccess(context));
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }

}
