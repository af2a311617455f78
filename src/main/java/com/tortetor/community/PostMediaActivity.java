/*
 * Shows one post's media full screen, either a web page for a link post or a fetched photo that
 * can be swiped through. onCreate loads the post from the id in the intent, builds a PostView for
 * it and wires the like, more, comments and close buttons. The like and more buttons work through
 * that PostView's own buttons, and the activity then re-reads the post from it. Photos come from
 * TorteTor.fetchBitmap using a "/post/<id>/photo/<index>" path, and swipes from the
 * ZoomableImageView pass through onSwipe to load the next one. The comments button returns the
 * post id to the caller before closing.
 */
package com.tortetor.community;

import app.comments.Post;

import app.resources.ids.ColorRes;
import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.tortetor.ui.ZoomableImageView;
import com.tortetor.utils.TorteTor;

import androidx.core.content.ContextCompat;

public class PostMediaActivity extends Activity {
    Post post;
    PostView postView;
    ImageView commentsButtonView;
    ImageView moreButtonView;
    ImageView hiddenButton;
    ImageView likeButtonView;
    ImageView closeButtonView;
    int mediaIndex = 0;
    WebView webView;
    ZoomableImageView zoomableImage;

    private static void ignoreClick(View view) {
    }

    /**
     * Lets PostView carry out the like, then reads its post back so isLiked matches, then redraws
     * this activity's like icon.
     */
    private void onLikeClick(View view) {
        this.postView.likeButton.callOnClick();
        this.post = this.postView.getPost();
        this.updateLikeIconAsync();
    }

    private void onMoreClick(View view) {
        this.postView.moreButton.callOnClick();
    }

    /**
     * Hands the post id back under "openCommentsForPost" with RESULT_OK, so the caller decides how
     * to open comments after this activity closes.
     */
    private void onCommentsClick(View view) {
    	Intent intent = new Intent();
    	intent.putExtra("openCommentsForPost", this.post.postId);
    	this.setResult(RESULT_OK, intent);
    	this.finish();
    }

    private void onCloseClick(View view) {
        this.finish();
    }

    /**
     * offset is added to the current index. Below zero the index resets to 0 and nothing
     * loads. At or past totalPhotos it is set to the last photo and nothing loads. With 3 photos at
     * index 2, a +1 swipe leaves index 2 without a fetch.
     */
    private void onSwipe(int offset) {
        this.mediaIndex += offset;
        if(this.mediaIndex < 0) {
            this.mediaIndex = 0;
            return;
        }
        if(this.mediaIndex >= this.post.totalPhotos) {
            this.mediaIndex = this.post.totalPhotos - 1;
            return;
        }
        // For example, postId 7 at index 1 gives "/post/7/photo/1"; the result goes to a new
        // MediaBitmapListener, which uses setImageBitmapAndPresent.
        StringBuilder builder = new StringBuilder("/post/").append(this.post.postId).append("/photo/").append(this.mediaIndex);
        TorteTor.fetchBitmap(builder.toString(), new MediaBitmapListener(this));
    }

    /**
     * Returns without change if the like view or the post is not set yet, so it can run at any
     * time after onCreate starts.
     */
    private void updateLikeIcon() {
        if(this.likeButtonView == null) {
            return;
        }
        if(this.post == null) {
            return;
        }
        Drawable likeIcon = ContextCompat.getDrawable(this, this.post.isLiked ? DrawableIds.likedIcon : DrawableIds.unlikedIcon);
        this.likeButtonView.setImageDrawable(likeIcon);
    }

    public void updateLikeIconAsync() {
        this.runOnUiThread(()->PostMediaActivity.this.updateLikeIcon());
    }

    @Override  // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.postMedia);
        this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
        try {
            // A missing extras bundle, a missing id or a failed fetch all close the activity
            // before any view is set up.
            this.post = Post.fetch(this.getIntent().getExtras().getString("post_id"));
        } catch(Exception e) {
            this.finish();
            return;
        }
        try {
            // Bundle.getInt gives 0 when "media_id" is absent, so this catch only handles a
            // missing extras bundle.
            this.mediaIndex = getIntent().getExtras().getInt("media_id");
        } catch(Exception e) {
            this.finish();
            return;
        }

        
        // The PostView is what onLikeClick and onMoreClick drive through its likeButton and
        // moreButton.
        this.postView = new PostView(this);
        
        this.postView.setPost(this.post);
        
        this.hiddenButton = this.findViewById(ViewIds.hiddenButton);
        // The hidden button swallows clicks and is also taken out of the layout.
        this.hiddenButton.setOnClickListener(PostMediaActivity::ignoreClick);
        this.hiddenButton.setVisibility(View.GONE);
        
        this.likeButtonView = this.findViewById(ViewIds.likeButton);
        this.likeButtonView.setOnClickListener(this::onLikeClick);
        this.updateLikeIconAsync();
        
        this.moreButtonView = this.findViewById(ViewIds.moreButton);
        this.moreButtonView.setOnClickListener(this::onMoreClick);
        
        this.commentsButtonView = this.findViewById(ViewIds.commentsButton);
        this.commentsButtonView.setOnClickListener(this::onCommentsClick);
        
        this.closeButtonView = this.findViewById(ViewIds.closeButton);
        this.closeButtonView.setOnClickListener(this::onCloseClick);

        this.zoomableImage = this.findViewById(ViewIds.zoomableImage);
        this.webView = this.findViewById(ViewIds.webView);
        // Both media views start hidden, and at most one is shown below, so a post with no link
        // and no photos shows neither.
        this.webView.setVisibility(View.GONE);
        this.zoomableImage.setVisibility(View.GONE);
        
        // A link takes priority, and the early return means photos are never loaded for a post
        // that has one.
        if(this.post.link != null) {
            this.webView.setVisibility(View.VISIBLE);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.loadUrl(this.post.link);
            this.webView.setWebViewClient(new UrlLoadingWebViewClient());
            return;
        }
        
        if(this.post.totalPhotos > 0) {
            zoomableImage.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder("/post/").append(this.post.postId).append("/photo/").append(mediaIndex);
            // The first photo uses setImageBitmap, while later swipes go through
            // MediaBitmapListener and setImageBitmapAndPresent.
            TorteTor.fetchBitmap(builder.toString(), new TorteTor.ImageLoadCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    runOnUiThread( ()-> showBitmap(bitmap) );
                }

                private void showBitmap(Bitmap bitmap) {
                    PostMediaActivity.this.zoomableImage.setImageBitmap(bitmap);
                }

                @Override
                public void onError(int code) {
                }
            });
            // The image view gets the starting index and photo count, and each swipe offset it
            // reports goes to onSwipe.
            zoomableImage.currentIndex = mediaIndex;
            zoomableImage.photoCount = this.post.totalPhotos;
            zoomableImage.setSwipeHandler(offset -> PostMediaActivity.this.onSwipe(offset));
        }
    }

    /**
     * Loads every requested URL in the same WebView and returns true so the WebView does not also
     * handle the request itself.
     */
    private static class UrlLoadingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }
    }
}
