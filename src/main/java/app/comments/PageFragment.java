package app.comments;

import app.network.HttpRequest;

import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.tortetor.community.ClaimBusinessActivity;
import com.tortetor.utils.TorteTor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page screen, shown in BottomNavigationActivity (showFragment/pushFragment): a page's banner,
 * avatar, name, counts and fields. Others follow it, star a business, claim a business that nobody
 * owns and suggest changes; its owner edits its fields, banner and avatar, publishes it, marks its
 * setup complete and resets its access code. Give it the page before it is shown: setPageId (or
 * locationId), or setGooglePageId for a Google place.
 */
public class PageFragment extends Fragment {
    /** The fields that the owner edits, as [the Page JSON key, the label's localisation key]. */
    static final String[][] FIELDS = {{"headline", "Headline"}, {"summary", "Summary"}, {"slug", "Slug"},
            {"phone", "Phone"}, {"website", "Website"}, {"facebook", "Facebook"}, {"instagram", "Instagram"},
            {"tiktok", "TikTok"}, {"youtube", "YouTube"}, {"linkedin", "LinkedIn"}};

    /** The id of the page shown (a location is a page too); known once a Google place's page loaded. */
    public String locationId;
    /** The Google place shown, looked up by GET /page/google/<id>. */
    String googlePageId;
    public PageAdapter adapter;

    private final ActivityResultLauncher<String> bannerPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> onPicturePicked(uri, true));
    private final ActivityResultLauncher<String> avatarPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> onPicturePicked(uri, false));

    public void setPageId(String pageId) {
        this.locationId = pageId;
    }

    public void setGooglePageId(String googlePageId) {
        this.googlePageId = googlePageId;
    }

    /** The activity that shows the screen; null once it is gone. */
    public Context getHostContext() {
        return getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentPage, container, false);
    }

    /** Shows the saved page at once, then loads it again (each time the view is made). */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (adapter == null) adapter = new PageAdapter(this);
        view.findViewById(ViewIds.followButton).setOnClickListener(v -> adapter.toggleFollow());
        view.findViewById(ViewIds.starButton).setOnClickListener(v -> {
            adapter.page.toggleStar();
            adapter.notifyChanged();
        });
        view.findViewById(ViewIds.claimButton).setOnClickListener(v -> adapter.claim());
        view.findViewById(ViewIds.suggestButton).setOnClickListener(v -> adapter.suggestChange());
        view.findViewById(ViewIds.bannerButton).setOnClickListener(v -> bannerPicker.launch("image/*"));
        view.findViewById(ViewIds.avatarButton).setOnClickListener(v -> avatarPicker.launch("image/*"));
        view.findViewById(ViewIds.publishButton).setOnClickListener(v -> adapter.togglePublished());
        view.findViewById(ViewIds.setupButton).setOnClickListener(v -> adapter.markSetupComplete());
        view.findViewById(ViewIds.accessButton).setOnClickListener(v -> adapter.resetAccess());
        if (locationId != null) adapter.page = Page.fetch(locationId);
        adapter.notifyChanged();
        adapter.reloadPage();
    }

    /** A picture picked for the banner or the avatar goes up as a JPEG. */
    private void onPicturePicked(Uri uri, boolean banner) {
        if (uri == null || adapter.page == null) return;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture == null) throw new IOException("not a picture: " + uri);
            File file = new File(requireContext().getCacheDir(), banner ? "banner.jpg" : "avatar.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            adapter.uploadPicture(file, picture, banner);
        } catch (IOException e) {
            TorteTor.showAlert(getHostContext(), "ThereWasAnError");
        }
    }

    /**
     * Binds the page to the screen's views and makes the screen's requests, each handed its
     * callback. It outlives the views, which BottomNavigationActivity.refreshContent rebuilds.
     */
    public static class PageAdapter {
        public final PageFragment fragment;
        /** The page shown; null until one is saved or loaded. */
        public Page page;
        /** The localisation key of the error shown in place of the page; null when none is. */
        String errorKey;

        PageAdapter(PageFragment fragment) {
            this.fragment = fragment;
        }

        private String path() {
            return "/page/" + page.pageId;
        }

        /**
         * Loads the page from the backend (a Google place's by the place id until its page id is
         * known), saves it and shows it; a page the backend does not know shows the error.
         */
        public void reloadPage() {
            String path = fragment.locationId != null ? "/page/" + fragment.locationId : "/page/google/" + fragment.googlePageId;
            TorteTor.getRequest(path, null, false, fragment.getHostContext(), new HttpRequest.ResponseListener() {
                @Override
                public void onSuccess(int code, JSONObject json) {
                    if (json == null) {
                        onFailure(null, code, null);
                        return;
                    }
                    page = new Page(json);
                    page.loadStarred();
                    page.save();
                    fragment.locationId = page.pageId;
                    errorKey = null;
                    notifyChanged();
                }

                @Override
                public void onFailure(String message, int code, JSONObject json) {
                    if (code == 404) page = null;
                    errorKey = code == 404 ? "PageNotFound" : "ThereWasAnError";
                    notifyChanged();
                }
            });
        }

        /** Shows the page as it is now (on the UI thread), when the screen has its views. */
        public void notifyChanged() {
            if (fragment.getActivity() == null) return;
            fragment.getActivity().runOnUiThread(() -> {
                if (fragment.getView() != null) bind(fragment.getView());
            });
        }

        private void bind(View view) {
            Context context = view.getContext();
            TextView error = view.findViewById(ViewIds.pageError);
            // A failed reload leaves a page that was shown in place (a page the backend does not know is none).
            boolean shown = page != null;
            error.setVisibility(shown || errorKey == null ? View.GONE : View.VISIBLE);
            if (errorKey != null) error.setText(TorteTor.getLocalizedString(context, errorKey));
            view.findViewById(ViewIds.pageContent).setVisibility(shown ? View.VISIBLE : View.GONE);
            if (!shown) return;

            boolean others = TorteTor.isLoggedIn() && !page.canEdit;
            boolean business = page.type.equals("business");
            ((TextView) view.findViewById(ViewIds.pageName)).setText(page.name);
            ((TextView) view.findViewById(ViewIds.pageDetails)).setText(page.formattedAddress);
            ((TextView) view.findViewById(ViewIds.pageCounts)).setText(
                    TorteTor.getLocalizedString(context, "FollowerCount").replace("#", String.valueOf(page.totalFollowers))
                            + "  ·  " + TorteTor.getLocalizedString(context, "PostCount").replace("#", String.valueOf(page.totalPosts)));
            Button follow = view.findViewById(ViewIds.followButton);
            follow.setVisibility(others ? View.VISIBLE : View.GONE);
            follow.setText(TorteTor.getLocalizedString(context, page.isFollowed ? "Unfollow" : "Follow"));
            Button star = view.findViewById(ViewIds.starButton);
            star.setVisibility(TorteTor.isLoggedIn() && business ? View.VISIBLE : View.GONE);
            star.setText(TorteTor.getLocalizedString(context, page.starred ? "Unstar" : "Star"));
            view.findViewById(ViewIds.claimButton).setVisibility(others && business && !page.isClaimed ? View.VISIBLE : View.GONE);
            view.findViewById(ViewIds.suggestButton).setVisibility(others ? View.VISIBLE : View.GONE);

            view.findViewById(ViewIds.pageOwnerActions).setVisibility(page.canEdit ? View.VISIBLE : View.GONE);
            ((Button) view.findViewById(ViewIds.publishButton)).setText(TorteTor.getLocalizedString(context, page.published ? "Unpublish" : "Publish"));
            view.findViewById(ViewIds.setupButton).setVisibility(page.setupComplete ? View.GONE : View.VISIBLE);
            view.findViewById(ViewIds.accessButton).setVisibility(page.requiresAccess ? View.VISIBLE : View.GONE);

            ViewGroup fields = view.findViewById(ViewIds.pageFields);
            fields.removeAllViews();
            JSONObject json = page.toJson();
            for (String[] field : FIELDS) {
                String value = json.optString(field[0]);
                if (value.isEmpty() && !page.canEdit) continue;
                View row = LayoutInflater.from(context).inflate(LayoutIds.rowPageField, fields, false);
                ((TextView) row.findViewById(ViewIds.pageFieldLabel)).setText(TorteTor.getLocalizedString(context, field[1]));
                ((TextView) row.findViewById(ViewIds.pageFieldValue)).setText(value.isEmpty() ? TorteTor.getLocalizedString(context, "TapToAdd") : value);
                if (page.canEdit) row.setOnClickListener(v -> ask(field[1], value, text -> updateField(field[0], text)));
                fields.addView(row);
            }

            ImageView banner = view.findViewById(ViewIds.pageBanner);
            banner.setAlpha(page.bannerUploading ? 0.5f : 1f);
            if (page.hasBanner && !page.bannerUploading) showImage(path() + "/banner", banner);
            if (page.hasAvatar) showImage(path() + "/avatar", view.findViewById(ViewIds.pageAvatar));
        }

        private static void showImage(String path, ImageView view) {
            TorteTor.fetchBitmap(path, new TorteTor.ImageLoadCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    view.setImageBitmap(bitmap);
                }

                @Override
                public void onError(int code) {
                }
            });
        }

        /** A text dialog titled by titleKey, holding value; Save hands done the text. */
        private void ask(String titleKey, String value, Consumer<String> done) {
            Context context = fragment.getHostContext();
            EditText input = new EditText(context);
            input.setText(value);
            new AlertDialog.Builder(context)
                    .setTitle(TorteTor.getLocalizedString(context, titleKey))
                    .setView(input)
                    .setPositiveButton(TorteTor.getLocalizedString(context, "Save"), (dialog, which) -> done.accept(input.getText().toString()))
                    .setNegativeButton(TorteTor.getLocalizedString(context, "Cancel"), null)
                    .show();
        }

        /** Follows or unfollows at once (saved); the request's answer is reported. */
        void toggleFollow() {
            page.isFollowed = !page.isFollowed;
            page.totalFollowers += page.isFollowed ? 1 : -1;
            page.save();
            notifyChanged();
            if (page.isFollowed) {
                TorteTor.postRequest(path() + "/follow", null, null, fragment.getHostContext(), new FollowCallback(fragment));
            } else {
                TorteTor.deleteRequest(path() + "/follow", null, fragment.getHostContext(), new UnfollowCallback(fragment));
            }
        }

        /** The owner's new value of a field ("" clears it). */
        void updateField(String key, String value) {
            JSONObject body = new JSONObject();
            try {
                body.put(key, value);
            } catch (JSONException ignored) {
            }
            TorteTor.postRequest(path(), body, null, fragment.getHostContext(), fieldCallback(key, value));
        }

        private HttpRequest.ResponseListener fieldCallback(String key, String value) {
            switch (key) {
                case "headline": return new UpdateHeadlineCallback(fragment, value);
                case "summary": return new UpdateSummaryCallback(fragment, value);
                case "slug": return new UpdateSlugCallback(fragment, value);
                case "phone": return new UpdatePhoneCallback(fragment, value);
                case "website": return new UpdateWebsiteCallback(fragment, value);
                case "facebook": return new UpdateFacebookCallback(fragment, value);
                case "instagram": return new UpdateInstagramCallback(fragment, value);
                case "tiktok": return new UpdateTiktokCallback(fragment, value);
                case "youtube": return new UpdateYoutubeCallback(fragment, value);
                default: return new UpdateLinkedinCallback(fragment, value);
            }
        }

        /** The banner shows dimmed while it goes up; a new avatar shows once the screen reloads. */
        void uploadPicture(File file, Bitmap picture, boolean banner) {
            String path = path() + (banner ? "/banner" : "/avatar");
            String[] files = {file.getAbsolutePath()};
            if (banner) {
                page.bannerUploading = true;
                page.save();
                if (fragment.getView() != null) ((ImageView) fragment.getView().findViewById(ViewIds.pageBanner)).setImageBitmap(picture);
                notifyChanged();
                TorteTor.postRequest(path, null, files, fragment.getHostContext(), new BannerUploadCallback(fragment, picture));
            } else {
                TorteTor.getInstance().imageCache.remove(path);
                TorteTor.postRequest(path, null, files, fragment.getHostContext(), new AvatarUploadCallback(fragment));
            }
        }

        void togglePublished() {
            if (page.published) {
                TorteTor.deleteRequest(path() + "/publish", null, fragment.getHostContext(), new UnpublishCallback(fragment));
            } else {
                TorteTor.postRequest(path() + "/publish", null, null, fragment.getHostContext(), new PublishCallback(fragment));
            }
        }

        void markSetupComplete() {
            TorteTor.postRequest(path() + "/setup", null, null, fragment.getHostContext(), new MarkCompleteCallback(fragment));
        }

        void resetAccess() {
            TorteTor.deleteRequest(path() + "/access", null, fragment.getHostContext(), new AccessResetCallback(fragment));
        }

        /** Another user's suggested change, which the backend keeps for review. */
        void suggestChange() {
            ask("SuggestAChange", "", text -> {
                JSONObject body = new JSONObject();
                try {
                    body.put("text", text);
                } catch (JSONException ignored) {
                }
                TorteTor.postRequest(path() + "/contribution", body, null, fragment.getHostContext(), new ContributionCallback(this));
            });
        }

        /** The claim screen reads the page as saved. */
        void claim() {
            page.save();
            fragment.startActivity(new Intent(fragment.getHostContext(), ClaimBusinessActivity.class).putExtra("page", page.pageId));
        }
    }
}
