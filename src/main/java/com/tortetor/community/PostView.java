package com.tortetor.community;

import app.comments.CommentsFragment;
import app.comments.Page;
import app.comments.PageFragment;
import app.comments.Post;

import app.network.HttpRequest;

import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.StyleIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.AvatarColors;
import com.tortetor.utils.DensityUtils;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * One post: its author (avatar and name), time and place, text, up to three photos, link preview,
 * likes and comments. Like toggles the post's like, comments opens the post's comments, a photo or
 * the link opens the media viewer (PostMediaActivity, extras post_id and media_id) through the
 * media launcher (a post with a video: PostPlaybackActivity, whose Comment opens the comments), and
 * more opens the post's menu: edit (its author, in ShareExperienceActivity), delete (its author or a
 * moderator), flag, block its author. After a change the community host reloads the shown screen;
 * another screen (the media viewer) closes and asks its caller to refresh.
 */
public class PostView extends LinearLayout {
    /** Photos a post shows; the media viewer shows them all. */
    private static final int SHOWN_PHOTOS = 3;

    private Post post;
    private ActivityResultLauncher<Intent> mediaPostLauncher;

    public ImageView likeButton;
    public ImageView moreButton;
    private final ImageView avatarView;
    private final TextView authorName;
    private final TextView timeText;
    private final TextView locationText;
    private final TextView postText;
    private final View photos;
    private final ImageView[] photoViews = new ImageView[SHOWN_PHOTOS];
    private final View linkView;
    private final TextView linkTitle;
    private final TextView linkDomain;
    private final TextView likesText;
    private final TextView commentsText;

    public PostView(Context context) {
        this(context, null);
    }

    public PostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = DensityUtils.dpToPx(context, 10);
        setPadding(padding, padding, padding, padding);
        inflate(context, R.layout.post_view, this);
        avatarView = findViewById(R.id.postAvatar);
        authorName = findViewById(R.id.postAuthor);
        timeText = findViewById(R.id.postTime);
        locationText = findViewById(R.id.postLocation);
        postText = findViewById(R.id.postText);
        photos = findViewById(R.id.postPhotos);
        photoViews[0] = findViewById(R.id.postPhoto0);
        photoViews[1] = findViewById(R.id.postPhoto1);
        photoViews[2] = findViewById(R.id.postPhoto2);
        linkView = findViewById(R.id.postLink);
        linkTitle = findViewById(R.id.postLinkTitle);
        linkDomain = findViewById(R.id.postLinkDomain);
        likesText = findViewById(R.id.postLikes);
        commentsText = findViewById(R.id.postComments);
        likeButton = findViewById(ViewIds.likeButton);
        moreButton = findViewById(ViewIds.moreButton);

        likeButton.setOnClickListener(view -> toggleLike());
        moreButton.setOnClickListener(view -> showMenu());
        findViewById(R.id.commentsButton).setOnClickListener(view -> openComments());
        avatarView.setOnClickListener(view -> openPage(post.author));
        authorName.setOnClickListener(view -> openPage(post.author));
        locationText.setOnClickListener(view -> openPage(post.location));
        linkView.setOnClickListener(view -> openMedia(0));
        for (int i = 0; i < SHOWN_PHOTOS; i++) {
            int index = i;
            photoViews[i].setOnClickListener(view -> {
                if (post.hasVideo) playVideo(); else openMedia(index);
            });
        }
    }

    public void setPost(Post post) {
        this.post = post;
        render();
    }

    public Post getPost() {
        return post;
    }

    /** What opens the media viewer, so that its result (open the comments, refresh) reaches the screen. */
    public void setMediaPostLauncher(ActivityResultLauncher<Intent> mediaPostLauncher) {
        this.mediaPostLauncher = mediaPostLauncher;
    }

    /** Fills the views from the post; images come as they load, for the post still shown. */
    public void render() {
        if (post == null) {
            return;
        }
        Post shown = post;
        Page author = post.author;
        authorName.setText(author == null ? "" : author.name);
        avatarView.setImageDrawable(getContext().getDrawable(DrawableIds.placeholderAvatar));
        avatarView.setScaleType(ImageView.ScaleType.CENTER);
        avatarView.setColorFilter(Color.WHITE);
        avatarView.setBackgroundColor(AvatarColors.colorFor(author == null ? "" : author.name));
        if (author != null && author.hasAvatar) {
            loadImage("/page/" + author.pageId + "/avatar", shown, bitmap -> {
                avatarView.setColorFilter(null);
                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatarView.setImageBitmap(bitmap);
            });
        }
        timeText.setText(DateUtils.getRelativeTimeSpanString(post.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        locationText.setVisibility(post.location == null ? GONE : VISIBLE);
        locationText.setText(post.location == null ? "" : post.location.name);
        postText.setText(post.text);
        postText.setVisibility(post.text == null || post.text.isEmpty() ? GONE : VISIBLE);

        // A video shows in the first photo's place (a play sign until a photo comes).
        int shownPhotos = Math.max(post.totalPhotos, post.hasVideo ? 1 : 0);
        photos.setVisibility(shownPhotos > 0 ? VISIBLE : GONE);
        for (int i = 0; i < SHOWN_PHOTOS; i++) {
            ImageView photo = photoViews[i];
            photo.setImageDrawable(post.hasVideo ? getContext().getDrawable(DrawableIds.play) : null);
            photo.setScaleType(post.hasVideo ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            photo.setVisibility(i < shownPhotos ? VISIBLE : GONE);
            if (i < post.totalPhotos) {
                loadImage("/post/" + post.postId + "/photo/" + i, shown, photo::setImageBitmap);
            }
        }
        boolean hasLink = post.link != null && !post.link.isEmpty();
        linkView.setVisibility(hasLink ? VISIBLE : GONE);
        linkTitle.setText(post.linkTitle != null ? post.linkTitle : post.link);
        linkDomain.setText(post.linkDomain);

        likeButton.setImageDrawable(getContext().getDrawable(post.isLiked ? DrawableIds.likedIcon : DrawableIds.unlikedIcon));
        likesText.setText(TorteTor.getLocalizedString(getContext(), "#likes").replace("#", "" + post.totalLikes));
        commentsText.setText(TorteTor.getLocalizedString(getContext(), "#comments").replace("#", "" + post.totalComments));
    }

    interface BitmapTarget {
        void show(Bitmap bitmap);
    }

    /** An image of the backend, shown only if this view still shows the post it was asked for. */
    private void loadImage(String path, Post forPost, BitmapTarget target) {
        loadImage(path, () -> post == forPost, target);
    }

    /** An image of the backend (e.g. "/page/<id>/avatar"), shown if still wanted when it comes. */
    static void loadImage(String path, java.util.function.BooleanSupplier stillWanted, BitmapTarget target) {
        TorteTor.fetchBitmap(path, new TorteTor.ImageLoadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                if (stillWanted.getAsBoolean()) {
                    target.show(bitmap);
                }
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    private void toggleLike() {
        if (post == null) {
            return;
        }
        post.toggleLike();
        render();
    }

    private void openComments() {
        CommentsFragment fragment = new CommentsFragment();
        fragment.setPostId(post.postId);
        fragment.showKeyboardOnStart = true;
        ((BottomNavigationActivity) getContext()).showFragment(fragment, true, TorteTor.getLocalizedString(getContext(), "Comments"), true);
    }

    private void openPage(Page page) {
        if (page == null) {
            return;
        }
        PageFragment fragment = new PageFragment();
        fragment.setPageId(page.pageId);
        ((BottomNavigationActivity) getContext()).showFragment(fragment, true, page.name, true);
    }

    /** The media viewer on the photo at index (a link post shows its link's page). */
    private void openMedia(int index) {
        Intent intent = new Intent(getContext(), PostMediaActivity.class);
        intent.putExtra("post_id", post.postId);
        intent.putExtra("media_id", index);
        mediaPostLauncher.launch(intent);
    }

    /** The post's video (PostPlaybackActivity); its Comment answers the post, whose comments open here. */
    private void playVideo() {
        launchForResult(new Intent(getContext(), PostPlaybackActivity.class).putExtra("post", post), data -> {
            if (data != null && data.hasExtra("post")) openComments();
        });
    }

    /** One's own post opens in the share screen; once saved, it shows as the cache now has it. */
    private void editPost() {
        launchForResult(new Intent(getContext(), ShareExperienceActivity.class).putExtra("post_id", post.postId),
                data -> setPost(Post.fetch(post.postId)));
    }

    /**
     * Starts intent and hands its RESULT_OK answer to done, through the host activity's result
     * registry (where its screens' launchers are registered too), for this one answer. A host that
     * has no registry (the media viewer) just starts it.
     */
    private void launchForResult(Intent intent, Consumer<Intent> done) {
        if (!(getContext() instanceof ComponentActivity)) {
            getContext().startActivity(intent);
            return;
        }
        AtomicReference<ActivityResultLauncher<Intent>> launcher = new AtomicReference<>();
        launcher.set(((ComponentActivity) getContext()).getActivityResultRegistry().register("PostView " + post.postId,
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    launcher.get().unregister();
                    if (result.getResultCode() == Activity.RESULT_OK) done.accept(result.getData());
                }));
        launcher.get().launch(intent);
    }

    /** The post's menu: edit for its author, delete for its author or a moderator, flag and block for others. */
    public void showMenu() {
        if (post == null) {
            return;
        }
        View menu = LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_menu_general, null);
        BottomSheetDialog sheet = new BottomSheetDialog(getContext(), StyleIds.bottomSheetTheme);
        sheet.setContentView(menu);
        bindMenuItem(sheet, menu, ViewIds.editButton, post.canEdit, this::editPost);
        bindMenuItem(sheet, menu, ViewIds.deleteButton, post.canEdit || TorteTor.isModerator(), this::deletePost);
        bindMenuItem(sheet, menu, ViewIds.flagButton, !post.canEdit, this::showFlagMenu);
        bindMenuItem(sheet, menu, ViewIds.blockButton, !post.canEdit && !TorteTor.isModerator(), this::confirmBlock);
        menu.findViewById(ViewIds.adminButton).setVisibility(GONE);
        bindMenuItem(sheet, menu, ViewIds.closeButton, true, () -> { });
        sheet.show();
    }

    private static void bindMenuItem(BottomSheetDialog sheet, View menu, int id, boolean shown, Runnable action) {
        View item = menu.findViewById(id);
        item.setVisibility(shown ? VISIBLE : GONE);
        item.setOnClickListener(view -> {
            sheet.dismiss();
            action.run();
        });
    }

    /** The reasons to flag the post; each button's tag is the reason sent. */
    private void showFlagMenu() {
        View menu = LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_menu_report, null);
        BottomSheetDialog sheet = new BottomSheetDialog(getContext(), StyleIds.bottomSheetTheme);
        sheet.setContentView(menu);
        ViewGroup reasons = menu.findViewById(R.id.reportReasons);
        for (int i = 0; i < reasons.getChildCount(); i++) {
            View item = reasons.getChildAt(i);
            String reason = (String) item.getTag();
            bindMenuItem(sheet, menu, item.getId(), true, reason == null ? () -> { } : () -> flagPost(reason));
        }
        sheet.show();
    }

    /** Reports the post, hides it here, thanks and offers to block its author. */
    private void flagPost(String reason) {
        TorteTor.postRequest("/post/" + post.postId + "/flag/" + reason, null, null, getContext(), changeListener(null));
        TorteTor.showConfirmDialog(getContext(), "ThanksForFeedback", this::confirmBlock);
        hidePost();
    }

    private void deletePost() {
        TorteTor.deleteRequest("/post/" + post.postId, null, getContext(), changeListener(this::hidePost));
    }

    private void confirmBlock() {
        new AlertDialog.Builder(getContext())
                .setTitle(TorteTor.getLocalizedString(getContext(), "BlockUser"))
                .setPositiveButton(TorteTor.getLocalizedString(getContext(), "Yes"), (dialog, which) -> blockAuthor())
                .setNegativeButton(TorteTor.getLocalizedString(getContext(), "No"), null)
                .show();
    }

    /** The author's posts and comments no longer reach this account. */
    private void blockAuthor() {
        String pageId = post.author.pageId;
        TorteTor.postRequest("/page/" + pageId + "/block", null, null, getContext(), changeListener(() -> {
            Page page = Page.fetch(pageId);
            if (page != null) {
                page.blocked = true;
                page.save();
            }
            hidePost();
        }));
    }

    /** Runs done after the backend took the change; a refusal is reported. */
    private HttpRequest.ResponseListener changeListener(Runnable done) {
        return new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject payload) {
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onFailure(String message, int statusCode, JSONObject payload) {
                if (done != null) {
                    TorteTor.showAlert(getContext(), "ThereWasAnError");
                }
            }
        };
    }

    /** Marks the post gone here, and has the screen show that. */
    private void hidePost() {
        post.deleted = true;
        post.save();
        Context context = getContext();
        if (context instanceof BottomNavigationActivity) {
            ((BottomNavigationActivity) context).refreshContent();
        } else if (context instanceof Activity) {
            ((Activity) context).setResult(Activity.RESULT_OK, new Intent().putExtra("needsRefresh", true));
            ((Activity) context).finish();
        }
    }
}
