/*
 * Displays one comment as a list row and carries out the actions a user can take on it. setComment
 * binds a Comment into the inflated child views and skips the work when the same comment id is
 * bound again. It also starts an avatar download whose result is dropped if the view has moved on
 * to another comment. Taps open the author's page, toggle a like, or open bottom-sheet menus whose
 * items depend on whether the viewer is a moderator, an admin or the author; those menus lead to
 * delete, flag, block and ban requests. The delete, block and flag paths mark the comment deleted,
 * save it locally and ask the host BottomNavigationActivity to refresh, so the view's context must
 * be that activity.
 */
package com.tortetor.community;

import app.comments.Comment;
import app.comments.PageFragment;

import app.network.HttpRequest;

import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.StyleIds;
import app.resources.ids.ViewIds;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.AvatarColors;
import com.tortetor.utils.DensityUtils;
import com.tortetor.utils.TorteTor;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * A comment list entry with text, avatar, user information.
 */
public class CommentView extends FrameLayout {


    /**
     * Null until setComment is called; the menu, ban, block, flag and delete paths read it without
     * a check, so it must be set before they run.
     */
    public Comment comment;

    public TextView likesText;
    public TextView repliesText;
    public TextView authorName;
    public TextView commentText;
    public TextView timestampText;
    public View parentThreadLine;
    public ProgressBar avatarLoader;
    public ProgressBar loadingIndicator;

    public ImageView avatarView;

    public ImageView likeButton;
    public ImageView badgeIcon;
    public ImageView moreButton;

    /**
     * Id of the last comment fully bound; setComment compares against it to skip rebinding the
     * same comment.
     */
    public String commentId;

    private void onAuthorClicked(View view) {
        this.openAuthorPage();
    }

    private void onAvatarClicked(View view) {
        this.openAuthorPage();
    }

    private void onLikeClicked(View view) {
        this.toggleLike();
    }

    private void onMoreClicked(View view) {
        this.showCommentMenu();
    }

    public void toggleLike() {

        if (this.comment==null) {

            return;

        }

        // The model flips its own like state and returns the new value, which then drives the icon
        // swap and the count refresh.
        this.comment.isLiked = this.comment.toggleLike();
        this.likeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), this.comment.isLiked?DrawableIds.likedIcon:DrawableIds.unlikedIcon));
        this.refreshCounts();

    }

    public void openAuthorPage() {

        if (this.comment==null) {

            return;

        }

        PageFragment pageFragment = new PageFragment();
        pageFragment.setPageId(this.comment.author.pageId);
        // This cast fails unless the view sits inside a BottomNavigationActivity.
        BottomNavigationActivity activity = ((BottomNavigationActivity) getContext());
        activity.showFragment(pageFragment, true, this.comment.author.name, true);

    }

    public void showCommentMenu() {

        View menuLayout = LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_menu_general, null);

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext(), StyleIds.bottomSheetTheme);
        bottomSheetDialog.setContentView(menuLayout);

        Button deleteCommentMenuItem = bottomSheetDialog.findViewById(ViewIds.deleteButton);
        Button flagCommentMenuItem = bottomSheetDialog.findViewById(ViewIds.flagButton);
        Button blockUserMenuItem = bottomSheetDialog.findViewById(ViewIds.blockButton);
        Button cancelMenuItem = bottomSheetDialog.findViewById(ViewIds.closeButton);
        Button adminMenuItem = bottomSheetDialog.findViewById(ViewIds.adminButton);

        // Delete is offered to moderators and to the comment's author, recognised by the author's
        // page id matching the current profile.
        if (TorteTor.isModerator() || (comment.author.pageId.equals(TorteTor.getCurrentProfile()))) {
            deleteCommentMenuItem.setOnClickListener((view)->{onDeleteFromMenu(bottomSheetDialog, view);});
        } else {
            deleteCommentMenuItem.setVisibility(GONE);
        }
        // Authors cannot flag their own comments. Moderators see the item relabelled, because for
        // them flagging bans the account and deletes the comment, as flagComment shows.
        if (!comment.author.pageId.equals(TorteTor.getCurrentProfile())) {
            flagCommentMenuItem.setOnClickListener((view) -> {
                onFlagFromMenu(bottomSheetDialog, view);
            });
        } else {
            flagCommentMenuItem.setVisibility(GONE);
        }
        if (TorteTor.isModerator()) {
            flagCommentMenuItem.setText(TorteTor.getLocalizedString(this.getContext(),"Flag as..."));
        }
        // Block appears only for ordinary users looking at someone else's comment.
        if (TorteTor.isModerator() || (comment.author.pageId.equals(TorteTor.getCurrentProfile()))) {
            blockUserMenuItem.setVisibility(GONE);
        } else {
            blockUserMenuItem.setVisibility(VISIBLE);
            blockUserMenuItem.setOnClickListener((view)->{onBlockFromMenu(bottomSheetDialog,view);});
        }
        // The admin item, which opens the ban menu, needs an admin user and a comment written by
        // someone else.
        if (TorteTor.isAdminUser() && !comment.author.pageId.equals(TorteTor.getCurrentProfile())) {
            adminMenuItem.setOnClickListener((view) -> {
                onBanFromMenu(bottomSheetDialog, view);
            });
        } else {
            adminMenuItem.setVisibility(GONE);
        }

        cancelMenuItem.setOnClickListener((view)->{cancelSheet(bottomSheetDialog,view);});
        bottomSheetDialog.show();

    }

    private void onBanFromMenu(BottomSheetDialog bottomSheetDialog, View view) {

        this.showAdminMenu();
        bottomSheetDialog.dismiss();

    }

    private void onDeleteFromMenu(BottomSheetDialog bottomSheetDialog, View view) {

        this.deleteComment();
        bottomSheetDialog.dismiss();

    }

    private void onBlockFromMenu(BottomSheetDialog bottomSheetDialog, View view) {

        this.showBlockDialog();
        bottomSheetDialog.dismiss();

    }

    private void onFlagFromMenu(BottomSheetDialog bottomSheetDialog, View view) {

        bottomSheetDialog.dismiss();
        this.showFlagMenu();

    }

    private static void cancelSheet(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
    }

    private static void closeSheetFromMenu(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
    }

    private static void closeSheet(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
    }

    public void refreshCounts() {

        // The localized string carries a "#" placeholder. For example, "# replies" with totalComments
        // 3 becomes "3 replies".
        this.repliesText.setText(TorteTor.getLocalizedString(this.getContext(),"#replies").replace("#",""+this.comment.totalComments));
        this.repliesText.setVisibility(this.comment.totalComments>0? VISIBLE : GONE);
        this.likesText.setText(TorteTor.getLocalizedString(this.getContext(),"#likes").replace("#",""+this.comment.totalLikes));
        // The like count text is filled in, but the label stays hidden in every case.
        this.likesText.setVisibility(GONE);

    }

    public void showAdminMenu() {

        // The admin sheet stays open after a ban button is tapped; only its cancel item dismisses
        // it.
        View menuLayout = LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_admin_menu, null);

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext(), StyleIds.bottomSheetTheme);
        bottomSheetDialog.setContentView(menuLayout);

        Button cancelMenuItem = bottomSheetDialog.findViewById(ViewIds.closeButton);
        Button banAccountMenuItem = bottomSheetDialog.findViewById(ViewIds.banAccountButton);
        Button banPageMenuItem = bottomSheetDialog.findViewById(ViewIds.banPageButton);

        cancelMenuItem.setOnClickListener((view)->{closeSheetFromMenu(bottomSheetDialog,view);});
        banAccountMenuItem.setOnClickListener(this::onBanAccountClicked);
        banPageMenuItem.setOnClickListener(this::onBanPageClicked);

        bottomSheetDialog.show();

    }

    private void onBanPageClicked(View view) {

        // Bans the author's page. PageBanCallback only reports the outcome and leaves the comment
        // on screen.
        TorteTor.postRequest("/page/" + this.comment.author.pageId + "/ban",null,null,this.getContext(),new PageBanCallback(this));

    }

    private void onBanAccountClicked(View view) {

        // Bans the commenter's account, using the comment's account field. On success,
        // AccountBanCallback also deletes this comment.
        TorteTor.postRequest("/account/" + this.comment.account + "/ban",null,null,this.getContext(),new AccountBanCallback(this));

    }

    public void showBlockDialog() {

        // The dialog cannot be cancelled, so it closes only through Yes or No. No has no listener
        // and simply dismisses it.
        new AlertDialog.Builder(this.getContext())
                .setCancelable(false)
                .setTitle(TorteTor.getLocalizedString(TorteTor.getInstance(), "BlockUser"))
                .setPositiveButton(TorteTor.getLocalizedString(TorteTor.getInstance(),"Yes"), this::confirmBlockUser)
                .setNegativeButton(TorteTor.getLocalizedString(TorteTor.getInstance(),"No"),null)
                .create().show();

    }

    private void confirmBlockUser(DialogInterface dialogInterface, int which) {

        // BlockUserCallback handles the reply, hiding the comment and refreshing the screen on
        // success.
        TorteTor.postRequest("/page/" + this.comment.author.pageId + "/block",null,null,this.getContext(),new BlockUserCallback(this));

    }

    public void copyComment() {

        // Does nothing when no comment is bound or the comment has no text.
        if ((this.comment!=null)&&(this.comment.text!=null)) {

            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", this.comment.text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), TorteTor.getLocalizedString(this.getContext(),"TextCopied"), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Set the data to show in this view
     * @param comment The comment to show
     */
    public void setComment(Comment comment) {

        // Stored before the null check, so passing null clears the model the actions use while the
        // widgets keep showing the previous comment.
        this.comment = comment;

        if (comment==null) {

            return;

        }

        // Rebinding the same comment would reset the widgets and restart the avatar fetch for no
        // change, so a repeat id returns early.
        if (comment.commentId.equals(this.commentId)) {

            return;

        }

        this.commentId = comment.commentId;

        if (comment.author!=null) {

            // Shows a centred placeholder icon, tinted white, on a background colour derived from
            // the author's name until a real avatar arrives.
            avatarView.setImageDrawable(ContextCompat.getDrawable(getContext(), DrawableIds.placeholderAvatar));
            avatarView.setScaleType(ImageView.ScaleType.CENTER);
            avatarView.setColorFilter(Color.WHITE);
            avatarView.setBackgroundColor(AvatarColors.colorFor(comment.author.name));

            if (comment.author.hasAvatar) {

                String pageId = comment.author.pageId;
                // pageId is captured here so onSuccess can compare it with whatever comment the
                // view holds when the image arrives.
                TorteTor.fetchBitmap("/page/" + comment.author.pageId + "/avatar", new TorteTor.ImageLoadCallback() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(int statusCode) {

                        // A 404 records on the comment that the author has no avatar and saves it,
                        // so later binds skip the request.
                        if (statusCode==404) {
                            comment.author.hasAvatar = false;
                            comment.save();
                        }

                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {


                        // The view may have been reused for another comment, or none, meanwhile
                        if (CommentView.this.comment == null || CommentView.this.comment.author == null || !pageId.equals(CommentView.this.comment.author.pageId)) {

                            return;

                        }
                        // Removes the white tint and crops the bitmap so it fills the view.
                        avatarView.setColorFilter(null);
                        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatarView.setImageBitmap(bitmap);
                    }

                });

            }

            TextView nameText = findViewById(ViewIds.authorName);
            nameText.setText(comment.author.name);

        }

        TextView bodyText = findViewById(ViewIds.commentText);
        bodyText.setText(comment.text);
        Calendar calendar = Calendar.getInstance();
        long timestamp = comment.timestamp;
        // Age in whole seconds, which picks the band. For example, 200 s gives "JustNow", 1800 s
        // gives 30 minutes, 5000 s gives "AnHourAgo", 36000 s gives "Today" and 100000 s gives
        // "Yesterday". The bands measure elapsed time, not calendar days.
        long diff = (System.currentTimeMillis() - timestamp)/1000;
        calendar.setTimeInMillis(timestamp);
        if (diff<60*5) {
            timestampText.setText(TorteTor.getLocalizedString(getContext(),"JustNow"));
        } else if (diff<3600) {
            int minutes = (int)(diff/60);
            timestampText.setText(TorteTor.getLocalizedString(getContext(),"#MinutesAgo").replace("#",""+minutes));
        } else if (diff<3600*2) {
            timestampText.setText(TorteTor.getLocalizedString(getContext(),"AnHourAgo"));
        } else if (diff<3600*24) {
            timestampText.setText(TorteTor.getLocalizedString(getContext(),"Today"));
        } else if (diff<3600*48) {
            timestampText.setText(TorteTor.getLocalizedString(getContext(),"Yesterday"));
        } else if (diff<3600*24*365) {
            try {
                // Within a year, the label shows the day of the month and then the month's name.
                // Calendar.MONTH is zero-based, matching the index of the getMonths array, and the
                // names follow the default locale.
                timestampText.setText(String.format("%1$s %2$s", "" + calendar.get(Calendar.DAY_OF_MONTH), new java.text.DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)]));
            } catch (Exception e) {
                timestampText.setText("");
            }
        } else {
            // Comments a year old or more show the month's name followed by the year.
            timestampText.setText(String.format("%1$s %2$s", new java.text.DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)], "" + calendar.get(Calendar.YEAR)));
        }
        // Replies get a 30 dp left indent. Top-level comments get no indent and hide the thread
        // line and avatar loader.
        if (comment.parentCommentId!=null) {
            this.setPadding(DensityUtils.dpToPx(getContext(), 30), DensityUtils.dpToPx(getContext(), 5), DensityUtils.dpToPx(getContext(), 10), DensityUtils.dpToPx(getContext(), 5));
        } else {
            this.setPadding(DensityUtils.dpToPx(getContext(), 0), DensityUtils.dpToPx(getContext(), 5), DensityUtils.dpToPx(getContext(), 10), DensityUtils.dpToPx(getContext(), 5));
            parentThreadLine.setVisibility(GONE);
            avatarLoader.setVisibility(GONE);
        }
        likeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), comment.isLiked?DrawableIds.likedIcon:DrawableIds.unlikedIcon));

        this.refreshCounts();
        // The loading indicator is hidden only once all content has been bound.
        this.loadingIndicator.setVisibility(GONE);
        postInvalidate();

    }

    public void deleteComment() {

        // On success the comment is marked deleted and saved locally, and the host activity
        // refreshes; on failure an error alert appears.
        TorteTor.deleteRequest("/comment/" + this.comment.commentId,null,this.getContext(),new HttpRequest.ResponseListener() {

            @Override
            public void onSuccess(int statusCode, JSONObject payload) {

                comment.isDeleted = true;
                comment.save();

                BottomNavigationActivity activity = ((BottomNavigationActivity) getContext());
                activity.refreshContent();

            }

            @Override
            public void onFailure(String message, int statusCode, JSONObject payload) {

                TorteTor.showAlert(CommentView.this.getContext(),"ThereWasAnError");

            }

        });
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates comment_view as the single child. bindViews must run afterwards, because every
        // widget field is looked up inside that child.
        addView(View.inflate(context, LayoutIds.comment_view, null));

        this.bindViews();

    }

    public void showFlagMenu() {

        View menuLayout = LayoutInflater.from(getContext()).inflate(LayoutIds.dialog_menu_report, null);

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext(), StyleIds.bottomSheetTheme);
        bottomSheetDialog.setContentView(menuLayout);

        Button cancelReportItem = bottomSheetDialog.findViewById(ViewIds.closeButton);
        Button nudityItem = bottomSheetDialog.findViewById(ViewIds.nudityButton);
        Button illegalActivitiesItem = bottomSheetDialog.findViewById(ViewIds.illegalActivitiesButton);
        Button violenceItem = bottomSheetDialog.findViewById(ViewIds.violenceButton);
        Button harassmentItem = bottomSheetDialog.findViewById(ViewIds.harassmentButton);
        Button suicideItem = bottomSheetDialog.findViewById(ViewIds.suicideButton);
        Button racismItem = bottomSheetDialog.findViewById(ViewIds.racismButton);
        Button spamItem = bottomSheetDialog.findViewById(ViewIds.spamButton);
        Button copyrightItem = bottomSheetDialog.findViewById(ViewIds.copyrightButton);

        cancelReportItem.setOnClickListener((view) -> {
            closeSheet(bottomSheetDialog, view);
        });

        // One listener serves every reason button; onFlagReasonSelected tells them apart by view
        // id.
        View.OnClickListener listener = (view) -> this.onFlagReasonSelected(bottomSheetDialog,view);

        nudityItem.setOnClickListener(listener);
        illegalActivitiesItem.setOnClickListener(listener);
        violenceItem.setOnClickListener(listener);
        harassmentItem.setOnClickListener(listener);
        suicideItem.setOnClickListener(listener);
        racismItem.setOnClickListener(listener);
        spamItem.setOnClickListener(listener);
        copyrightItem.setOnClickListener(listener);

        bottomSheetDialog.show();

    }

    private void onFlagReasonSelected(BottomSheetDialog bottomSheetDialog,View view) {

        // Each button id maps to the reason string placed in the flag URL; an id that matches none
        // sends "other".
        if (view.getId()==ViewIds.nudityButton) {

            flagComment("nudity");

        } else if (view.getId()==ViewIds.illegalActivitiesButton) {

            flagComment("illegalActivities");

        } else if (view.getId()==ViewIds.violenceButton) {

            flagComment("violence");

        } else if (view.getId()==ViewIds.harassmentButton) {

            flagComment("harrassment");

        } else if (view.getId()==ViewIds.suicideButton) {

            flagComment("suicideOrSelfHarm");

        } else if (view.getId()==ViewIds.racismButton) {

            flagComment("racism");

        } else if (view.getId()==ViewIds.spamButton) {

            flagComment("spam");

        } else if (view.getId()==ViewIds.copyrightButton) {

            flagComment("copyright");

        } else {

            flagComment("other");

        }

        bottomSheetDialog.dismiss();

    }

    public void flagComment(String reason) {

        // Moderators do not file a report. The account ban is posted with its reply ignored, and
        // the comment is deleted on the server.
        if (TorteTor.isModerator()) {

            TorteTor.postRequest("/account/" + this.comment.account + "/ban",null,null,this.getContext(),new HttpRequest.ResponseListener() {

                @Override
                public void onSuccess(int statusCode, JSONObject payload) {



                }

                @Override
                public void onFailure(String message, int statusCode, JSONObject payload) {



                }

            });

            this.deleteComment();

        } else {

            // Other users send a report with the chosen reason, and the reply is ignored.
            TorteTor.postRequest("/comment/" + this.comment.commentId + "/flag/" + reason,null,null,this.getContext(), new HttpRequest.ResponseListener() {

                @Override
                public void onSuccess(int statusCode, JSONObject payload) {



                }

                @Override
                public void onFailure(String message, int statusCode, JSONObject payload) {

                }

            });

        }

        // After thanking the reporter, the confirm action offers to block the comment's author.
        if (!TorteTor.isModerator()) {
            TorteTor.showConfirmDialog(this.getContext(), "ThanksForFeedback", () -> {
                CommentView.this.showBlockDialog();
            });
        }
        // The comment is hidden locally straight away, without waiting for either request to
        // finish.
        this.comment.isDeleted = true;
        this.comment.save();

        BottomNavigationActivity activity = ((BottomNavigationActivity) getContext());
        activity.refreshContent();

    }

    public void bindViews() {

        parentThreadLine = findViewById(ViewIds.parentThreadLine);
        avatarLoader = findViewById(ViewIds.avatarLoader);
        loadingIndicator = findViewById(ViewIds.actionProgress);
        timestampText = findViewById(ViewIds.timestampText);
        likesText = findViewById(ViewIds.likesText);
        repliesText = findViewById(ViewIds.repliesText);
        badgeIcon = findViewById(ViewIds.badgeIcon);
        commentText = findViewById(ViewIds.commentText);
        // A long press copies the comment text. Returning true consumes the event, so no click is
        // delivered after it.
        commentText.setOnLongClickListener((view) -> {
            return onCommentLongClick(view);
        });
        authorName = findViewById(ViewIds.authorName);
        authorName.setOnClickListener(this::onAuthorClicked);
        avatarView = findViewById(ViewIds.avatarView);
        avatarView.setOnClickListener(this::onAvatarClicked);
        likeButton = findViewById(ViewIds.likeButton);
        likeButton.setOnClickListener(this::onLikeClicked);
        moreButton = findViewById(ViewIds.moreButton);
        moreButton.setOnClickListener(this::onMoreClicked);

    }

    private boolean onCommentLongClick(View view) {

        this.copyComment();
        return true;

    }

}
