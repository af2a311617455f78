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
     * Posted via runOnUiThread and reads the host context again when it runs; that host must be a
     * BottomNavigationActivity.
     */
    private void finishWithSuccess() {
        ((BottomNavigationActivity)fragment.getHostContext()).refreshContent();
        TorteTor.showAlert(fragment.getHostContext(), "Success");
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        // The flag is cleared and saved before the host check, so it persists without a host
        // context.
        fragment.adapter.page.published = false;
        fragment.adapter.page.save();
        fragment.adapter.notifyChanged();
        Context context = fragment.getHostContext();
        if (context == null) return;
        ((BottomNavigationActivity)context).runOnUiThread(() -> finishWithSuccess());
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }

}
