/*
 * Shows one stored notification as a list row and lets the user act on it. The constructor
 * inflates the row layout, and bindViews finds its child views and wires their taps to the action
 * methods. setNotification loads a Notification by id, and updateView resets the reused row, then
 * fills its text, buttons, avatar and relative time according to the notification's type. The
 * action methods each flip or set a field on the shared notification, save it, send server
 * requests whose callbacks do nothing, and call updateView to redraw. Each action returns early
 * while notification is null, and the navigation methods cast the context to
 * BottomNavigationActivity, so the row must be hosted by that activity.
 */
package com.tortetor.community;

import app.resources.ids.ColorRes;
import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import app.comments.Comment;
import app.comments.CommentsFragment;
import app.comments.Notification;
import app.comments.Page;
import app.comments.PageFragment;

import app.network.HttpRequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.AvatarColors;

import androidx.appcompat.content.res.AppCompatResources;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.json.JSONObject;

public class NotificationView extends FrameLayout {

    /**
     * These view references are filled in by bindViews during construction, and updateView uses
     * all of them without null checks.
     */
    public TextView titleView;
    public TextView subtitleView;
    public TextView timeView;
    public ImageView likeButton;
    public ImageView actionIcon;
    public ImageView avatarView;
    public ImageView acceptButton;
    public ImageView dismissButton;
    public Button followButton;

    /**
     * The notification currently bound to this row. setNotification replaces it, every action
     * reads it, and toggleLike, toggleFollow, acceptFollowRequest and dismiss change its fields
     * and save them.
     */
    public Notification notification;
    public View contentRow;

    /**
     * The layout is inflated without a parent and added as the only child. bindViews must run
     * after addView, because findViewById only searches views already attached under this frame.
     */
    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(inflate(context, LayoutIds.notificationView, null));
        bindViews();
    }

    /**
     * Click handlers registered in bindViews. Each one only forwards to a public method, so the
     * same actions can be triggered from code without a tap.
     */
    private void onContentClicked(View view) {
        openNotificationTarget();
    }

    private void onLikeClicked(View view) {
        toggleLike();

    }

    /**
     * It is static so that it can be registered as NotificationView::onIconClicked. It does
     * nothing with the tap.
     */
    private static void onIconClicked(View view) {
    }

    private void onAcceptClicked(View view) {
        acceptFollowRequest();
    }

    private void onDeclineClicked(View view) {
        dismiss();
    }

    private void onFollowClicked(View view) {
        toggleFollow();

    }

    private void onAvatarClicked(View view) {
        openProfile();

    }

    /**
     * Needs a sender (from) and a page (parent). For example, with parent "p1" and from "u7" it
     * posts to "/page/p1/follow_request/u7" and then deletes the notification on the server.
     * Neither request is awaited, so the local approval below happens at once, whatever the server
     * answers.
     */
    public void acceptFollowRequest() {
        if (notification == null) return;
        if (notification.from == null) return;
        if (notification.parent == null) return;

        TorteTor.postRequest("/page/"+notification.parent+"/follow_request/"+notification.from, null,null, getContext(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
            }

            @Override
            public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
            }
        });

        // delete the notification
        TorteTor.deleteRequest("/notification/" + notification.notificationId, null, getContext(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
            }

            @Override
            public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
            }
        });
        // updateView's follow_request branch reads approved: once it is set, the accept and
        // dismiss buttons are swapped for the follow button.
        notification.approved = true;
        notification.save();

        updateView();
    }

    public void toggleFollow() {
        if (notification == null) return;
        if (notification.from == null) return;

        notification.liked = !notification.liked;
        notification.save();

        // check for a local copy of the page
        Page page = Page.fetch(notification.from);
        // When the sender's page is cached locally, its isFollowed flag is brought into line with
        // liked and page.pageId is used in the URL. Otherwise the raw sender id notification.from
        // is used.
        if (page != null) {
            // The page is saved only when its flag actually changes, so toggling to a state it
            // already holds causes no write.
            if (page.isFollowed != notification.liked) {
                page.isFollowed = notification.liked;
                page.save();
            }
            // actually follow or unfollow the channel
            if (page.isFollowed) {
                //FOLLOW
                TorteTor.postRequest("/page/" + page.pageId + "/follow",null, null, getContext(), new HttpRequest.ResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                    }

                    @Override
                    public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
                    }
                });
            } else {
                // UNFOLLOW
                TorteTor.deleteRequest("/page/" + page.pageId + "/follow",null, null, new HttpRequest.ResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                    }

                    @Override
                    public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
                    }
                });
            }

        } else {
            // no local copy of the page

            if (notification.liked) {
                // FOLLOW
                TorteTor.postRequest("/page/" + notification.from + "/follow",null, null, getContext(), new HttpRequest.ResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                    }

                    @Override
                    public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
                    }
                });
            }else {
                // UNFOLLOW
                TorteTor.deleteRequest("/page/" + notification.from + "/follow",null, getContext(), new HttpRequest.ResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                    }

                    @Override
                    public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
                    }
                });
            }
        }

        // delete the notification
        TorteTor.deleteRequest("/notification/" + notification.notificationId, null, getContext(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
            }

            @Override
            public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
            }
        });

        // The server copy of the notification is deleted, while this row stays and redraws its
        // follow button as "Following" or "Follow" from the flipped flag.
        updateView();
    }


    /**
     * Each lookup expects the id to exist in the inflated layout. A missing id returns null, and
     * the setOnClickListener call that follows would then throw. The taps are routed as follows:
     * content row opens the target, avatar opens the profile, the like button toggles the like,
     * accept approves the request, dismiss deletes the notification and follow toggles the follow.
     */
    public void bindViews() {

        titleView = findViewById(ViewIds.notificationTitle);
        subtitleView = findViewById(ViewIds.notificationSubtitle);
        timeView = findViewById(ViewIds.timeLabel);

        avatarView = findViewById(ViewIds.avatarImage);
        contentRow = findViewById(ViewIds.contentRow);
        contentRow.setOnClickListener(this::onContentClicked);

        likeButton = findViewById(ViewIds.likeButton);
        likeButton.setOnClickListener(this::onLikeClicked);

        actionIcon = findViewById(ViewIds.actionIcon);
        actionIcon.setOnClickListener(NotificationView::onIconClicked);

        acceptButton = findViewById(ViewIds.acceptButton);
        acceptButton.setOnClickListener(this::onAcceptClicked);

        dismissButton = findViewById(ViewIds.dismissButton);
        dismissButton.setOnClickListener(this::onDeclineClicked);

        followButton = findViewById(ViewIds.followButton);
        followButton.setOnClickListener(this::onFollowClicked);

    }

    /**
     * Flips and saves liked for any notification type, but it only sends or delegates a real like
     * for "comment" notifications. type and parentType must be non-null, because equals is called
     * on them. Every other type only changes the local flag and the icon that updateView draws.
     */
    public void toggleLike() {
        if (notification == null) return;

        notification.liked = !notification.liked;
        notification.save();

        // for comment notifications, like the comment itself or its parent comment
        if (notification.type.equals("comment")) {
            // When a comment was made on a post, the new comment (child) is liked. When it was a
            // reply to a comment, the comment being replied to (parent) is liked instead.
            if (notification.parentType.equals("post")) {
                // toggle like on the created comment
                // may have a local copy saved, fetch it if it exists
                Comment comment = Comment.fetch(notification.child);
                if (comment != null) {
                    // When a local Comment exists, the like is handed to it rather than sent from
                    // here.
                    comment.toggleLike();
                }else {
                    // no local copy exists
                    if (notification.liked) {
                        // With no local copy, the direction follows the just-flipped flag: a POST
                        // when it is now liked, a DELETE on the same path when it is unliked.
                        TorteTor.postRequest("/comment/" + notification.child + "/like",null,null, getContext(), new HttpRequest.ResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                            }

                            @Override
                            public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
                            }
                        });
                    }else {
                        TorteTor.deleteRequest("/comment/" + notification.child + "/like",null, getContext(), new HttpRequest.ResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                            }

                            @Override
                            public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
                            }
                        });
                    }
                }
            } else if (notification.parentType.equals("comment")) {
                // like the parent

                // may have a local copy saved, fetch it if it exists
                Comment comment = Comment.fetch(notification.parent);
                if (comment != null) {
                    comment.toggleLike();
                }else {
                    // no local copy exists
                    if (notification.liked) {
                        TorteTor.postRequest("/comment/" + notification.parent + "/like",null,null, getContext(), new HttpRequest.ResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                            }

                            @Override
                            public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
                            }
                        });
                    }else {
                        TorteTor.deleteRequest("/comment/" + notification.parent + "/like",null, getContext(), new HttpRequest.ResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                            }

                            @Override
                            public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {
                            }
                        });
                    }
                }

            }
        }
        // Redraws so the like icon reflects the new value of liked.
        updateView();
    }

    /**
     * follow and follow_request open the sender's profile. post, comment and like open a
     * CommentsFragment titled with notification.name. Other types do nothing on tap. For example,
     * type "like" with parentType "comment" and child "c9" opens the comments for id "c9". With
     * parentType "post", the parent id is used instead.
     */
    public void openNotificationTarget() {

        if (notification == null) return;

            if (notification.type.equals("follow") || notification.type.equals("follow_request")) {
                openProfile();
            }else if (notification.type.equals("post") || notification.type.equals("comment") || notification.type.equals("like")) {
                if (notification.parentType.equals("post")) {
                    CommentsFragment commentsFragment = new CommentsFragment();
                    commentsFragment.setPostId(notification.parent);
                    ((BottomNavigationActivity)getContext()).pushFragment(commentsFragment,true, notification.name , true);
                }
                if (notification.parentType.equals("comment")) {
                    CommentsFragment commentsFragment = new CommentsFragment();
                    commentsFragment.setPostId(notification.child);
                    ((BottomNavigationActivity)getContext()).pushFragment(commentsFragment,true, notification.name , true);
                }
            }
    }

    /**
     * Binding the id that is already shown is a no-op, so a recycled row that gets the same id
     * again is not redrawn.
     */
    public void setNotification(String notificationId) {
        if (notification != null) {
            // The currently bound notification must carry a non-null notificationId, because
            // equals is called on it.
            if (notification.notificationId.equals(notificationId)) {
                // exit early as we're already showing the notification on the UI
                return;
            }
        }
        // If fetch returns null, notification becomes null and updateView is skipped. The row
        // keeps whatever it last displayed, and every action on it becomes a no-op.
        notification = Notification.fetch(notificationId);
        // check we got a valid notification
        if (notification == null) return;

        updateView();
    }

    /**
     * The guards reject a null name and a sender id that is null, "NaN", empty, or "null" in any
     * letter case. Only after passing them is a PageFragment pushed for that sender, titled with
     * the name.
     */
    public void openProfile() {
        if (notification == null) return;
        if (notification.from == null || notification.name == null) return;
        if (notification.from.equals("NaN")) return;
        if (notification.from.equals("")) return;
        if (notification.from.equalsIgnoreCase("null")) return;

        PageFragment pageFragment = new PageFragment();
        pageFragment.setPageId(notification.from);
        ((BottomNavigationActivity) getContext()).pushFragment(pageFragment,true, notification.name, true);
    }

    /**
     * Deletes on the server without waiting for the result, then marks the notification deleted
     * locally and saves it. updateView does not read deleted, so the redraw here does not hide the
     * row.
     */
    public void dismiss() {
        if (notification == null) return;

        TorteTor.deleteRequest("/notification/"+notification.notificationId,null, getContext(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {

            }

            @Override
            public void onFailure(String errorMessage, int statusCode, JSONObject errorResponse) {

            }
        });

        notification.deleted = true;
        notification.save();

        updateView();

    }

    /**
     * Requires a non-null notification and completed bindViews. It starts by resetting every piece
     * of state that a type branch may change, so a row reused for another notification does not
     * keep the previous buttons, icon or visibility.
     */
    public void updateView() {

        // CLEAR ANY REUSED VIEW SETTINGS

        likeButton.setVisibility(VISIBLE);
        actionIcon.setVisibility(GONE);
        followButton.setVisibility(GONE);
        acceptButton.setVisibility(GONE);
        dismissButton.setVisibility(GONE);
        subtitleView.setVisibility(VISIBLE);
        avatarView.setScaleType(ImageView.ScaleType.CENTER);
        avatarView.setImageDrawable(AppCompatResources.getDrawable(getContext(),DrawableIds.avatarPlaceholder));
        // The placeholder's background colour is derived from the sender name, and the white
        // filter tints the placeholder glyph. Both are overridden below for system notifications
        // and for downloaded avatars.
        avatarView.setBackgroundColor(AvatarColors.colorFor(notification.name));
        avatarView.setColorFilter(Color.WHITE);

        // The row is made visible again because the default branch may have hidden it for an
        // earlier, unknown notification type.
        setVisibility(VISIBLE);

        // type must be non-null, since a switch on a null String throws. Each case sets the title
        // from a localized template with "%@" replaced by the sender name (an empty string when
        // name is null) and sets the subtitle either from description or from a fixed localized
        // text.
        switch (notification.type) {
            case "subscription":
                titleView.setText(TorteTor.getLocalizedString(getContext(),"GiftReceived").replace("%@", notification.name != null ? notification.name : ""));
                subtitleView.setText(TorteTor.getLocalizedString(getContext(),"SubscriptionReceived"));
                likeButton.setVisibility(GONE);
                actionIcon.setVisibility(GONE);
                avatarView.setScaleType(ImageView.ScaleType.CENTER);
                avatarView.setImageDrawable(AppCompatResources.getDrawable(getContext(),DrawableIds.giftIcon));
                // System notifications use the colour for an empty name, so all of them get the
                // same background regardless of sender.
                avatarView.setBackgroundColor(AvatarColors.colorFor(""));
                break;
            case "follow":
                titleView.setText(TorteTor.getLocalizedString(getContext(),"XFollowedYou").replace("%@", notification.name != null ? notification.name : ""));
                subtitleView.setText(notification.description != null ? notification.description : "");
                likeButton.setVisibility(GONE);
                actionIcon.setVisibility(GONE);
                followButton.setVisibility(VISIBLE);
                break;
            case "follow_request":
                titleView.setText(TorteTor.getLocalizedString(getContext(),"XWantsToFollowYou").replace("%@", notification.name != null ? notification.name : ""));
                subtitleView.setText(TorteTor.getLocalizedString(getContext(),"FollowRequestDescription"));
                likeButton.setVisibility(GONE);
                actionIcon.setVisibility(GONE);
                followButton.setVisibility(GONE);
                acceptButton.setVisibility(VISIBLE);
                dismissButton.setVisibility(VISIBLE);

                // An approved request then looks like an ordinary follow notification, showing
                // only the follow button.
                if (notification.approved) {
                    acceptButton.setVisibility(GONE);
                    dismissButton.setVisibility(GONE);
                    followButton.setVisibility(VISIBLE);
                }
                break;
            case "ban":
                titleView.setText(TorteTor.getLocalizedString(getContext(),"AccountBannedNotification").replace("%@", notification.name != null ? notification.name : ""));
                // Below 100, the sender name is substituted into the description. At 100 or more,
                // the description template is shown without substitution.
                if (notification.count < 100) {
                    subtitleView.setText(TorteTor.getLocalizedString(getContext(),"AccountBannedDescription").replace("%@", notification.name != null ? notification.name : ""));
                }else {
                    subtitleView.setText(TorteTor.getLocalizedString(getContext(),"AccountBannedDescription"));
                }
                likeButton.setVisibility(GONE);
                actionIcon.setVisibility(GONE);
                avatarView.setScaleType(ImageView.ScaleType.CENTER);
                avatarView.setImageDrawable(AppCompatResources.getDrawable(getContext(),DrawableIds.warningIcon));
                avatarView.setBackgroundColor(AvatarColors.colorFor(""));
                break;
            case "removal":
                titleView.setText(TorteTor.getLocalizedString(getContext(),"ContentRemoved").replace("%@", notification.name != null ? notification.name : ""));
                subtitleView.setText(TorteTor.getLocalizedString(getContext(),"ContentRemovedBody"));
                likeButton.setVisibility(GONE);
                actionIcon.setVisibility(GONE);
                avatarView.setScaleType(ImageView.ScaleType.CENTER);
                avatarView.setImageDrawable(AppCompatResources.getDrawable(getContext(),DrawableIds.warningIcon));
                avatarView.setBackgroundColor(AvatarColors.colorFor(""));
                break;
            case "post":
                titleView.setText(TorteTor.getLocalizedString(getContext(),"XPosted").replace("%@", notification.name != null ? notification.name : ""));
                subtitleView.setText(notification.description != null ? notification.description : "");
                break;
            case "tag":
                titleView.setText(TorteTor.getLocalizedString(getContext(),"XTaggedYou").replace("%@", notification.name != null ? notification.name : ""));
                subtitleView.setText(notification.description != null ? notification.description : "");
                break;
            case "like":
                    // Likes are grouped by count. A count of 1 or less names only the sender, and
                    // 2 reads "sender and 1 other". Larger counts replace the first "%@" with the
                    // name and the remaining ones with count-1. For example, count 5 with name
                    // "Ann" gives "Ann" and "4". A parentType other than post or comment leaves
                    // the title and subtitle unset.
                    if (notification.parentType.equals("post")) {
                        if (notification.count <= 1) {
                            titleView.setText(TorteTor.getLocalizedString(getContext(),"XLikedYourPost").replace("%@", notification.name != null ? notification.name : ""));
                            subtitleView.setText(notification.description != null ? notification.description : "");
                        }else if (notification.count == 2) {
                            titleView.setText(TorteTor.getLocalizedString(getContext(),"XAnd1OtherLikeYourPost").replace("%@", notification.name != null ? notification.name : ""));
                            subtitleView.setText(notification.description != null ? notification.description : "");
                        }else {
                            titleView.setText(TorteTor.getLocalizedString(getContext(),"XAndXPeopleLikeYourPost").replaceFirst("%@", notification.name != null ? notification.name : "").replace("%@", "" + (notification.count-1)));
                            subtitleView.setText(notification.description != null ? notification.description : "");
                        }
                    }else if (notification.parentType.equals("comment")){
                        if (notification.count <= 1) {
                            titleView.setText(TorteTor.getLocalizedString(getContext(),"XLikedYourComment").replace("%@", notification.name != null ? notification.name : ""));
                            subtitleView.setText(notification.description != null ? notification.description : "");
                        }else if (notification.count == 2) {
                            titleView.setText(TorteTor.getLocalizedString(getContext(),"XAnd1OtherLikeYourComment").replace("%@", notification.name != null ? notification.name : ""));
                            subtitleView.setText(notification.description != null ? notification.description : "");
                        }else {
                            // As for a post: the sender and count-1 others.
                            titleView.setText(TorteTor.getLocalizedString(getContext(),"XAndXPeopleLikeYourComment").replaceFirst("%@", notification.name != null ? notification.name : "").replace("%@", "" + (notification.count-1)));
                            subtitleView.setText(notification.description != null ? notification.description : "");
                        }
                    }
                // Like rows never show the like button, whatever the parent type.
                likeButton.setVisibility(GONE);
                actionIcon.setVisibility(GONE);
                break;
            case "comment":
                // Uses the same count scheme as likes: 1 or less, exactly 2, or the name plus
                // count-1 others.
                if (notification.count <= 1) {
                    titleView.setText(TorteTor.getLocalizedString(getContext(),"XCommented").replace("%@", notification.name != null ? notification.name : ""));
                    subtitleView.setText(notification.description != null ? notification.description : "");
                }else if (notification.count == 2) {
                    titleView.setText(TorteTor.getLocalizedString(getContext(),"XAnd1OtherCommented").replace("%@", notification.name != null ? notification.name : ""));
                    subtitleView.setText(notification.description != null ? notification.description : "");
                }else {
                    titleView.setText(TorteTor.getLocalizedString(getContext(),"XAndXPeopleCommented").replaceFirst("%@", notification.name != null ? notification.name : "").replace("%@", "" + (notification.count-1)));
                    subtitleView.setText(notification.description != null ? notification.description : "");
                }
                break;
            // No title or subtitle is set for unknown types. Because the row is hidden, the
            // remaining updates below have no visible effect.
            default:
                // unknown notification types are hidden
                setVisibility(GONE);
                break;
        }

        // The like icon shows the liked state. The follow button below reads the same flag,
        // because toggleFollow stores follow state in liked.
        if (notification.liked) {
            likeButton.setImageDrawable(AppCompatResources.getDrawable(getContext(),DrawableIds.likedIcon));
        }else {
            likeButton.setImageDrawable(AppCompatResources.getDrawable(getContext(),DrawableIds.likeIcon));
        }

        // The label and tinted icon follow the liked flag: "Following" with colorFollowing when it
        // is set, otherwise "Follow" with colorFollow. The icon is placed at the button's start.
        if (notification.liked) {
            followButton.setText(TorteTor.getLocalizedString(getContext(),"Following"));
            Drawable icon = AppCompatResources.getDrawable(getContext(),DrawableIds.followingIcon);
            icon.setColorFilter(getContext().getColor(ColorRes.colorFollowing), PorterDuff.Mode.SRC_ATOP);
            followButton.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
        }else {
            followButton.setText(TorteTor.getLocalizedString(getContext(),"Follow"));
            Drawable icon = AppCompatResources.getDrawable(getContext(),DrawableIds.followIcon);
            icon.setColorFilter(getContext().getColor(ColorRes.colorFollow), PorterDuff.Mode.SRC_ATOP);
            followButton.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
        }

        // AVATAR
        if (notification.from != null) {
            // The avatar is tappable only when there is a sender. The image is downloaded only
            // when the sender's page is cached locally and reports an avatar; otherwise the
            // placeholder set at the top stays.
            avatarView.setOnClickListener(this::onAvatarClicked);
            Page page = Page.fetch(notification.from);
            if (page != null) {
                if (page.hasAvatar) {
                    // download avatar
                    String notificationId = notification.notificationId;
                    // The id is captured before the asynchronous fetch, so that a bitmap arriving
                    // after this row was rebound to another notification is dropped instead of
                    // overwriting the other notification's avatar.
                    TorteTor.fetchBitmap("/page/" + page.pageId + "/avatar", new TorteTor.ImageLoadCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            // ignore results for a notification this view no longer shows
                            if (!notificationId.equals(notification.notificationId)) return;
                            // The photo is cropped to fill the view, and the white tint from the
                            // reset is removed so the photo is not washed out.
                            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            avatarView.setImageBitmap(bitmap);
                            avatarView.setColorFilter(null);
                        }

                        @Override
                        public void onError(int statusCode) {
                        }
                    });
                }
            }
        }

        // TIME
        long currentEpoch = System.currentTimeMillis();
        // Elapsed whole seconds, truncated. For example, a notification 1,500,000 ms old gives
        // 1500 s, which falls into the minutes branch as 25.
        long secAgo = (long) ((currentEpoch - notification.time) / 1000.0);
        Calendar cal = Calendar.getInstance(); // creates calendar

        cal.setTimeInMillis(notification.time); // sets calendar time/date

        // The thresholds are checked in order: under 300 s reads "just now", under 3600 s shows
        // minutes, under 7200 s "an hour ago", under 86400 s "today", and under 172800 s
        // "yesterday". Under 365 days it shows day and month, and anything older shows month and
        // year. "Today" and "Yesterday" mean within 24 and 48 hours, not calendar days.
        if (secAgo < 60*5) {
            timeView.setText(TorteTor.getLocalizedString(getContext(),"JustNow"));
        }else if (secAgo < 60 * 60){
            // Minutes are always at least 5 here, because anything under 300 s was handled above.
            // The "#" in the template is replaced by the number.
            int minutes = (int) (secAgo / 60.0);
            timeView.setText(TorteTor.getLocalizedString(getContext(), "#MinutesAgo").replace("#", "" + minutes));
        }else if (secAgo < 60 * 60 * 2){
            timeView.setText(TorteTor.getLocalizedString(getContext(), "AnHourAgo"));
        }else if (secAgo < 60 * 60 * 24){
            timeView.setText(TorteTor.getLocalizedString(getContext(),"Today"));
        }else if (secAgo < 60 * 60*24*2){
            // yesterday
            timeView.setText(TorteTor.getLocalizedString(getContext(),"Yesterday"));
        }else if (secAgo < 60 * 60*24*365){
            // month date
            try {
                // Calendar.MONTH is zero-based, which matches the index into getMonths(). Month
                // names come from the default locale. For example, 3 March gives "3 March". Any
                // exception leaves a single space as the time text.
                timeView.setText(String.format("%1$s %2$s", cal.get(Calendar.DATE), new DateFormatSymbols().getMonths()[cal.get(Calendar.MONTH)]));
            }catch (Exception e){
                timeView.setText(" ");
            }
        }else {
            // full date format
            timeView.setText(String.format("%1$s %2$s", new DateFormatSymbols().getMonths()[cal.get(Calendar.MONTH)], cal.get(Calendar.YEAR)));
        }

        // An empty subtitle is collapsed so the title can take its space. The reset at the top
        // makes it visible again for the next bind.
        if (subtitleView.getText().equals("")) {
            subtitleView.setVisibility(GONE);
        }

        // Requests a redraw through postInvalidate, which may be called from a thread other than
        // the UI thread.
        postInvalidate();
    }
}
