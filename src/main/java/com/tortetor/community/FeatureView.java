/*
 * Shows one page entry and opens that page on tap. setPage stores the page and fills in its name
 * and address. It then shows a tinted placeholder avatar and, when the page has an avatar, loads
 * it through PostView.loadImage. openPage reads the stored page to build a PageFragment.
 */
package com.tortetor.community;

import app.comments.Page;
import app.comments.PageFragment;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.AvatarColors;
import com.tortetor.utils.DensityUtils;
import com.tortetor.vox.R;

/** A featured location in the feed: its avatar, name and address; a tap opens its page. */
public class FeatureView extends LinearLayout {
    private Page page;
    private final ImageView avatarView;
    private final TextView nameText;
    private final TextView addressText;

    public FeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int padding = DensityUtils.dpToPx(context, 10);
        setPadding(padding, padding, padding, padding);
        inflate(context, R.layout.feature_view, this);
        avatarView = findViewById(R.id.featureAvatar);
        nameText = findViewById(R.id.featureName);
        addressText = findViewById(R.id.featureAddress);
        setOnClickListener(view -> openPage());
    }

    public void setPage(Page page) {
        this.page = page;
        nameText.setText(page.name);
        addressText.setText(page.formattedAddress);
        // The placeholder is reset on every call, so a reused view does not keep the previous
        // page's avatar.
        avatarView.setImageResource(R.drawable.icon_avatar_placeholder);
        avatarView.setColorFilter(Color.WHITE);
        // A null name is colored as the empty string, so colorFor always gets a value.
        avatarView.setBackgroundColor(AvatarColors.colorFor(page.name == null ? "" : page.name));
        if (!page.hasAvatar) {
            return;
        }
        // The check against the captured page drops a late image if the view was given another
        // page in the meantime.
        Page shown = page;
        PostView.loadImage("/page/" + page.pageId + "/avatar", () -> this.page == shown, bitmap -> {
            // Clears the white tint set for the placeholder, so the real avatar shows in its own
            // colors.
            avatarView.setColorFilter(null);
            avatarView.setImageBitmap(bitmap);
        });
    }

    private void openPage() {
        // A tap before setPage does nothing.
        if (page == null) {
            return;
        }
        PageFragment fragment = new PageFragment();
        // The view's context must be a BottomNavigationActivity, since it is cast to one to show
        // the page.
        fragment.setPageId(page.pageId);
        ((BottomNavigationActivity) getContext()).showFragment(fragment, true, page.name, true);
    }
}
