/*
 * Handles the server's answer to a banner image upload. A success other than 202 puts the sent
 * bitmap in the image cache, then marks the page as having a banner that is no longer uploading,
 * and saves it. A 202 only shows a thanks alert. Both success paths then refresh the host
 * activity. On failure, a 405 also opens an email-verification dialog and a 404 clears the banner
 * flag.
 */
package app.comments;

import app.network.HttpRequest;

import android.content.Context;
import android.graphics.Bitmap;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class BannerUploadCallback implements HttpRequest.ResponseListener {
    final PageFragment fragment;
    /**
     * The bitmap that was sent, kept so it can be cached once the server accepts it.
     */
    final Bitmap banner;
    BannerUploadCallback(PageFragment pageFragment, Bitmap banner) {
        this.fragment = pageFragment;
        this.banner = banner;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject object) {
        // A 202 leaves the cache and the page's banner fields untouched. Any other success code,
        // such as 200, commits the banner locally.
        if (statusCode != 202) {
            // Caches the uploaded banner under the page's banner path
            TorteTor.getInstance().imageCache.putBitmap("/page/"
                    + fragment.adapter.page.pageId + "/banner", banner);
            fragment.adapter.page.hasBanner = true;
            fragment.adapter.page.bannerUploading = false;
            fragment.adapter.page.save();
        } else {
            TorteTor.showAlert(fragment.getHostContext(), "ThanksForContribution");
        }
        Context context = fragment.getHostContext();
        if (context == null) return;
        ((BottomNavigationActivity)context).refreshContent();
    }

    @Override
    public void onFailure(String error, int statusCode, JSONObject object) {
        // This alert is shown for every failure, so a 405 shows both the alert and the dialog.
        TorteTor.showAlert(fragment.getHostContext(), "ThereWasAnError");
        if (statusCode == 405) {
            TorteTor.showMessageDialog(fragment.getHostContext(),
                    "VerifyEmailNagTitle",
                    "EmailVerificationError");
        } else if (statusCode == 404) {
            // On 404 the page is saved with hasBanner false, and bannerUploading is left as it
            // was.
            fragment.adapter.page.hasBanner = false;
            fragment.adapter.page.save();
        }
    }

}
