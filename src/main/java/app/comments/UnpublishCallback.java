/*
 * Reverses publishing once the server accepts it. The published flag is cleared and saved, and the
 * adapter redraws. Then the activity refresh and the Success alert are posted to the UI thread. A
 * failure leaves published unchanged and shows a generic error alert.
 */
package app.comments;

import app.network.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class UnpublishCallback implements HttpRequest.ResponseListener {
    final PageFragment fragment;
    UnpublishCallback(PageFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Posted via runOnUiThread with the host context read before posting; that host must be a
     * BottomNavigationActivity.
     */
    private static void finishWithSuccess(Context context) {
        ((BottomNavigationActivity)context).refreshContent();
        TorteTor.showAlert(context, "Success");
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        // Saving and notifyChanged() run on the calling thread before anything is posted; only the
        // activity work goes through runOnUiThread.
        fragment.adapter.page.published = false;
        fragment.adapter.page.save();
        fragment.adapter.notifyChanged();
        Context context = fragment.getHostContext();
        // With no host context the local change is still saved, but no refresh or alert follows.
        if (context == null) return;
        ((BottomNavigationActivity)context).runOnUiThread(() -> finishWithSuccess(context));
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }

}
