/*
 * Handles an avatar upload result: on success it asks the host activity to refresh its content,
 * and on failure it shows a generic error alert.
 */
package app.comments;

import app.network.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class AvatarUploadCallback implements HttpRequest.ResponseListener {
    final PageFragment fragment;
    AvatarUploadCallback(PageFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        Context context = fragment.getHostContext();
        // With no host context there is nothing to refresh; otherwise the host must be a
        // BottomNavigationActivity or the cast throws ClassCastException.
        if (context == null) return;
        ((BottomNavigationActivity)context).refreshContent();
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
    }

}
