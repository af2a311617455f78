/*
 * Shows one post and its comment threads in a swipe-refreshable list, with an input bar for
 * writing a comment or a reply. The inner adapter holds the list state. It loads the post from the
 * local store or the network, pages in top-level comment ids as the user scrolls near the end, and
 * fetches any comment bodies missing from the store in one batch request. loadReplies pulls
 * replies for one thread at a time and splices them into the same id list just below the tapped
 * row. State changes are followed by scheduleRefresh, which rebuilds the rows on the list's
 * message queue, and submitComment inserts the created comment locally without reloading.
 */
package app.comments;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import app.account.CipherHelper;

import app.network.HttpRequest.ResponseListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tortetor.authentication.LinkSubscriptionActivity;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.community.CommentView;
import com.tortetor.community.PostView;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The post id must be set through setPostId or the public field before onCreateView, because that
 * is where the first load starts. The adapter instance outlives the view, so loaded comments
 * survive a rebuilt view.
 */
public class CommentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    // Number of item views the list keeps cached.
    private static final int    COMMENT_PREFETCH  = 30;
    /**
     * Localized-string key for the confirm dialog shown when a user who is not logged in tries to
     * send; confirming opens the login screen.
     */
    private static final String LOGIN_MESSAGE_ID = "YouNeedToLogIn";

    /**
     * These values are both the RecyclerView view types and the keys for the recycled-view pool
     * limits set in onCreateView. getItemViewType returns -1 for an out-of-range position, and
     * onCreateViewHolder treats that like the end row.
     */
    private static final int COMMENTS_ROW_TYPE_ERROR = 0;
    private static final int COMMENTS_ROW_TYPE_LOADING = 1;
    private static final int COMMENTS_ROW_TYPE_POST = 2;
    private static final int COMMENTS_ROW_TYPE_COMMENT = 3;
    private static final int COMMENTS_ROW_TYPE_END = 4;

    private RecyclerView recyclerView;
    /**
     * The load callbacks stop its spinner once a post or a reply page answers; onRefresh itself
     * only starts the reload.
     */
    SwipeRefreshLayout refreshLayout;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created once per fragment instance. onCreateView reuses an existing one, so commentIds and
     * the paging state outlive a destroyed and recreated view.
     */
    private CommentAdapter adapter;
    /**
     * Id of the post whose comments are shown. While it is null, the adapter shows the error row
     * and submitComment returns without sending.
     */
    public String postId = null;
    /**
     * Set before the view is created to focus the input and raise the keyboard 300 ms after
     * onCreateView.
     */
    public boolean showKeyboardOnStart = false;
    public EditText commentInput;
    public ImageView sendButton;
    public ProgressBar sendProgress;

    /**
     * Reply target. startReply sets all four fields together and a successful send clears them
     * together. replyToCommentId is the thread's top comment, and replyPosition is an index into
     * adapter.commentIds, not a list row position, since row 0 is the post.
     */
    String replyToUsername = null;
    String replyToCommentId = null;
    Comment replyToComment = null;
    Integer replyPosition = null;

    /**
     * Registered in onCreateView and handed to each bound PostView; its results arrive in
     * handleCommentResult.
     */
    ActivityResultLauncher<Intent> mediaPostLauncher;
    public TextView replyingToLabel;

    /**
     * Keeps the ordered comment id list and the paging flags, and buildRows derives a flat list of
     * CommentRow entries from them. Comment bodies are not held here: bindRow looks each id up
     * with Comment.fetch, so a row whose comment is not stored yet stays hidden until a batch
     * fetch saves it and the rows are refreshed.
     */
    private class CommentAdapter extends RecyclerView.Adapter {
        private class CommentRow {
            /**
             * For comment rows, the position in commentIds; the other row kinds use 0 and ignore
             * it.
             */
            final int index;
            final int rowType;

            public CommentRow(int index, int rowType) {
                this.index = index;
                this.rowType = rowType;
            }
        }

        /**
         * buildRows derives these from the fields below and replaces them all on each refresh.
         */
        final ArrayList<CommentRow> rows = new ArrayList();
        /**
         * Set from the local store or from the post request, and cleared by resetAdapter. While it
         * is null, buildRows shows only a loading row.
         */
        private Post post = null;
        /**
         * Post id the adapter loads. A null id makes loadPost show the error row instead of
         * sending a request.
         */
        public String postIdToLoad = null;
        /**
         * buildRows shows the post and its comments only while this is false and a post is held.
         */
        public boolean postLoaded = false;
        /**
         * Keeps loadComments from starting a second page request while one runs; it also makes
         * buildRows append a loading row after the comments.
         */
        public boolean loadingComments = false;
        /**
         * Next top-level page to request, starting at "0". Null means the last page was reached or
         * a page request failed, and it stops paging until resetAdapter.
         */
        public String nextPage = "0";
        /**
         * Ids in display order. Top-level ids are appended page by page. A thread's replies are
         * inserted right after the row that loaded them, and new comments go in at 0 or just below
         * the reply target.
         */
        public final ArrayList<String> commentIds = new ArrayList<>();
        public boolean postNotFound = false;
        /**
         * Keyed by top-level comment id, it holds the last reply id loaded for that thread.
         * bindRow uses it to pick the one reply row that may show the thread line.
         */
        public final HashMap<String, String> lastReplyIds = new HashMap<>();
        /**
         * Keyed by top-level comment id, it holds the next reply page to ask for. An absent entry
         * means page "0", and "-1" means the thread has no more replies.
         */
        public final HashMap<String, String> nextPageByComment = new HashMap<>();

        private class CommentViewHolder extends RecyclerView.ViewHolder {
            public TextView errorTitle;
            public TextView errorMessage;
            public ProgressBar loadingSpinner;
            public PostView postView;
            public CommentView commentView;

            /**
             * Looks up only the child views that the given row type has. Fields for the other
             * types stay null, and the end row looks up none.
             */
            public CommentViewHolder(View itemView, int type) {
                super(itemView);
                if (type == COMMENTS_ROW_TYPE_ERROR) {
                    this.errorTitle = itemView.findViewById(ViewIds.errorTitle);
                    this.errorMessage = itemView.findViewById(ViewIds.errorMessage);
                }
                if (type == COMMENTS_ROW_TYPE_LOADING) {
                    this.loadingSpinner = itemView.findViewById(ViewIds.loadingSpinner);
                }
                if (type == COMMENTS_ROW_TYPE_POST) {
                    this.postView = itemView.findViewById(ViewIds.postView);
                }
                if (type == COMMENTS_ROW_TYPE_COMMENT) {
                    this.commentView = itemView.findViewById(ViewIds.commentView);
                }
            }
        }

        public CommentAdapter() {
        }

        /** Rebuilds the rows and notifies the list. */
        private void refreshRows() {
            // The rows are rebuilt from state rather than diffed, so each refresh rebinds every
            // visible row.
            buildRows();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Guards positions past the rows list; -1 makes onCreateViewHolder fall through to the
            // end row.
            if(position >= rows.size()) {
                return -1;
            }
            return rows.get(position).rowType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates CommentViewHolder instances.
            bindRow((CommentViewHolder) holder, position);
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == COMMENTS_ROW_TYPE_ERROR) {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(LayoutIds.rowError, parent, false);
                return new CommentViewHolder(view, viewType);
            }
            else if(viewType == COMMENTS_ROW_TYPE_LOADING) {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(LayoutIds.rowLoading, parent, false);
                return new CommentViewHolder(view, viewType);
            }
            else if(viewType == COMMENTS_ROW_TYPE_POST) {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(LayoutIds.rowPost, parent, false);
                return new CommentViewHolder(view, viewType);
            }
            else if(viewType == COMMENTS_ROW_TYPE_COMMENT) {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(LayoutIds.rowComment, parent, false);
                return new CommentViewHolder(view, viewType);
            }
            else {
                // End of list row
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(LayoutIds.rowEnd, parent, false);
                return new CommentViewHolder(view, viewType);
            }
        }

        /**
         * Drops the cached entries keyed by the post and first-page endpoints, the same strings
         * loadPost and loadComments request. It then clears all paging and error state and loads
         * again from page "0"; a page still in flight is dropped when it answers.
         */
        public void resetAdapter() {
            // Only a post that was loaded has entries to drop; with no post held, the reload goes
            // straight to loadPost.
            if (this.post != null) {
                TorteTor
                        .getInstance()
                        .imageCache
                        .remove("/post/" + this.post.postId);
                TorteTor
                        .getInstance()
                        .imageCache
                        .remove(
                            "/post/"
                            + this.post.postId
                            + "/comments/page/0"
                        );
            }
            this.post = null;
            this.commentIds.clear();
            this.lastReplyIds.clear();
            this.nextPageByComment.clear();
            this.nextPage = "0";
            this.postNotFound = false;
            this.loadingComments = false;
            // Because post is now null, this shows a lone loading row at once while loadPost runs.
            scheduleRefresh();
            loadPost();
        }

        private void loadPost() {
            // Without an id there is nothing to fetch, so the list shows only the error row.
            if(postIdToLoad == null) {
                this.postLoaded = false;
                this.postNotFound = true;
                scheduleRefresh();
                return;
            }
            String endpoint = "/post/" + postIdToLoad;
            // A post already in the local store is shown without a post request, but its comments
            // still load from the network.
            this.post = Post.fetch(postIdToLoad);
            if (this.post != null) {
                loadComments();
                // Stops the pull-to-refresh spinner that onRefresh started.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                return;
            }
            TorteTor.getRequest(
                endpoint,
                null,
                true,
                getContext(),
                new ResponseListener() {
                    @Override
                    public void onSuccess(
                        int responseCode,
                        JSONObject response
                    ) {
                        // The post is saved to the local store, so a later loadPost for the same
                        // id takes the stored path.
                        post = new Post(response);
                        post.save();
                        loadComments();
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onFailure(
                        String message,
                        int responseCode,
                        JSONObject response
                    ) {
                        // Any failed post request, whatever its response code, is shown as the
                        // error row.
                        CommentAdapter.this.postNotFound = true;
                        CommentAdapter.this.postLoaded = false;
                        scheduleRefresh();
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }
            );
        }

        private void loadComments(){
            if (post == null) {
                // No post loaded, nothing to do
                return;
            }
            if (nextPage == null) {
                // There are no more comments, don't do anything...
                return;
            }
            if (loadingComments) {
                // Already loading...
                return;
            }
            // Set before the request and cleared when the page and any batch fetch answer, so
            // scrolling near the end during the request does not start a duplicate.
            this.loadingComments = true;
            scheduleRefresh();
            // Captured so the callbacks can tell an answer for the current page from one asked for
            // before resetAdapter moved nextPage. For example, if page "2" is in flight and a
            // reset sets nextPage to "0", the late answer for "2" is ignored.
            final String page = nextPage;
            String endpoint = "/post/" + post.postId + "/comments/page/" + nextPage;
            TorteTor.getRequest(
                endpoint,
                null,
                true,
                getContext(),
                new ResponseListener() {
                    @Override
                    public void onSuccess(int responseCode, JSONObject response) {
                        if (!page.equals(nextPage)) {
                            // A page asked for before a reset
                            return;
                        }
                        try {
                            // A response without next_page marks this as the last page, so
                            // loadComments stops paging.
                            nextPage = response.getString("next_page");
                        }
                        catch (Exception ignored) {
                            nextPage = null;
                        }
                        JSONArray comments = new JSONArray();
                        try {
                            comments = response.getJSONArray("comments");
                        }
                        catch (Exception ignored) {

                        }
                        // Ids are appended to commentIds even when their body is not stored yet.
                        // Those rows stay hidden in bindRow until the batch fetch below saves the
                        // bodies.
                        ArrayList<String> uncachedIds = new ArrayList<>();
                        for(int i = 0; i < comments.length(); i++) {
                            try {
                                commentIds.add(comments.getString(i));
                            }
                            catch (Exception ignored) {

                            }
                            try {
                                Comment comment = Comment.fetch(comments.getString(i));
                                if(comment == null) {
                                    uncachedIds.add(comments.getString(i));
                                }
                            }
                            catch (Exception ignored) {

                            }
                        }
                        // All bodies are already stored, so the page is done without a second
                        // request.
                        if(uncachedIds.size() == 0) {
                            loadingComments = false;
                            scheduleRefresh();
                        } else {
                            // One request covers all missing bodies, with the ids joined by
                            // commas; for example, ids a, b and c give comment_ids=a,b,c.
                            TorteTor.getRequest(
                                "/comments?&comment_ids=" + String.join(",", uncachedIds),
                                null,
                                false,
                                getContext(),
                                new ResponseListener() {
                                    @Override
                                    public void onSuccess(
                                        int responseCode,
                                        JSONObject response
                                    ) {
                                        JSONArray comments = new JSONArray();
                                        try {
                                            comments = response.getJSONArray("comments");
                                        }
                                        catch (Exception ignored) {

                                        }
                                        for (int i = 0; i < comments.length(); i++) {
                                            try {
                                                // Saving each body to the store is what makes its
                                                // row visible on the next refresh; an entry that
                                                // fails to parse is skipped.
                                                new Comment(
                                                    comments.getJSONObject(i)
                                                ).save();
                                            }
                                            catch (Exception ignored) {

                                            }
                                        }
                                        loadingComments = false;
                                        scheduleRefresh();
                                    }

                                    @Override
                                    public void onFailure(
                                        String message,
                                        int responseCode,
                                        JSONObject response
                                    ) {
                                        // After a failed batch the ids stay in commentIds, but
                                        // their rows remain hidden.
                                        loadingComments = false;
                                        scheduleRefresh();
                                    }
                                }
                            );
                        }
                    }
                    @Override
                    public void onFailure(String message, int responseCode, JSONObject response) {
                        if (!page.equals(nextPage)) {
                            return;
                        }
                        loadingComments = false;
                        // A failed page stops paging until a reset, because loadComments returns
                        // at once while nextPage is null.
                        nextPage = null;
                        scheduleRefresh();
                    }
                }
            );
        }

        public void setPostIdToLoad(String postId) {
            // Starts loading at once. It is called from onCreateView and, once the adapter exists,
            // from setPostId.
            this.postIdToLoad = postId;
            loadPost();
        }

        public void bindRow(CommentViewHolder holder, int position) {
            // Binding the row four from the end asks for the next page. With 24 rows, binding
            // position 20 does it; with fewer than 4 rows no position matches. The call is posted
            // because loadComments changes state and schedules a refresh, which RecyclerView does
            // not allow during a bind pass.
            if (position == rows.size() - 4) {
                recyclerView.post(() -> {
                    CommentAdapter.this.loadComments();
                });
            }

            final CommentRow row = rows.get(position);
            if(row.rowType == COMMENTS_ROW_TYPE_ERROR) {
                holder.errorTitle.setText(
                    TorteTor.getLocalizedString(getContext(), "ThereWasAnError")
                );
                holder.errorMessage.setText(
                    TorteTor.getLocalizedString(
                        getContext(),
                        "ErrorFetchingItem"
                    )
                );
                return;
            }

            if(row.rowType == COMMENTS_ROW_TYPE_LOADING) {
                holder.loadingSpinner.animate();
                return;
            }

            if(row.rowType == COMMENTS_ROW_TYPE_POST) {
                // The post row stays in the list but is hidden while the post is missing or marked
                // deleted.
                if(adapter.post == null) {
                    holder.postView.setVisibility(View.GONE);
                    return;
                }
                if(adapter.post != null && adapter.post.deleted) {
                    holder.postView.setVisibility(View.GONE);
                    return;
                }
                holder.postView.setPost(adapter.post);
                holder.postView.setMediaPostLauncher(mediaPostLauncher);
                holder.postView.setVisibility(View.VISIBLE);
                holder.postView.render();
            }

            if(row.rowType == COMMENTS_ROW_TYPE_COMMENT) {
                // Rows built before commentIds shrank point past its end and are hidden. This
                // happens, for example, after resetAdapter clears the ids and before the posted
                // rebuild runs.
                if (row.index >= this.commentIds.size()) {
                    holder.commentView.setVisibility(View.GONE);
                    return;
                }
                holder.commentView.setVisibility(View.VISIBLE);
                // Bodies come from the local comment store; a missing or deleted one hides the row
                // rather than showing a placeholder.
                final Comment comment = Comment.fetch(this.commentIds.get(row.index));
                if(comment == null) {
                    holder.commentView.setVisibility(View.GONE);
                    return;
                }
                if(comment.isDeleted) {
                    holder.commentView.setVisibility(View.GONE);
                    return;
                }
                holder.commentView.setComment(comment);
                holder.commentView.setVisibility(View.VISIBLE);
                // Tapping the text loads this thread's replies, and tapping the badge starts a
                // reply to this comment.
                holder.commentView.commentText.setOnClickListener(v -> {
                    onRepliesClicked(row, holder, v);
                });
                holder.commentView.badgeIcon.setOnClickListener(v -> {
                    startReply(comment, row, v);
                });
                // The thread line shows only on a reply that is the last loaded reply of its
                // parent, and only when that parent has a further reply page.
                if(comment.parentCommentId == null) {
                    holder.commentView.parentThreadLine.setVisibility(View.GONE);
                    return;
                }
                if(adapter.lastReplyIds.get(comment.parentCommentId) == null) {
                    holder.commentView.parentThreadLine.setVisibility(View.GONE);
                    return;
                }
                if(!adapter.lastReplyIds.get(comment.parentCommentId).equals(comment.commentId)) {
                    holder.commentView.parentThreadLine.setVisibility(View.GONE);
                    return;
                }
                if(adapter.nextPageByComment.get(comment.parentCommentId) == null || adapter.nextPageByComment.get(comment.parentCommentId).equals("-1")) {
                    holder.commentView.parentThreadLine.setVisibility(View.GONE);
                    return;
                }
                holder.commentView.parentThreadLine.setVisibility(View.VISIBLE);
                holder.commentView.parentThreadLine.setOnClickListener(v -> {
                    onThreadClicked(row, holder, v);
                });
                // Reached only when the thread line is shown, that is, on the last loaded reply of
                // a thread that has another page.
                holder.commentView.avatarLoader.setVisibility(View.GONE);
            }
        }

        private void prepareReply() {
            // Any draft text is dropped when a reply starts. The label names the user being
            // answered by replacing "@" in the localized template.
            commentInput.setText("");
            commentInput.requestFocus();
            replyingToLabel.setText(
                TorteTor.getLocalizedString(
                    getContext(),
                    "ReplyingTo@"
                ).replace("@", replyToUsername)
            );
            replyingToLabel.setVisibility(View.VISIBLE);
        }

        private void startReply(Comment comment, CommentRow row, View v) {
            replyToUsername = comment.author.name;
            // Replying to a reply targets the reply's parent rather than the reply, so the sent
            // comment joins the same thread. The username still names the author of the tapped
            // comment.
            replyToCommentId = comment.parentCommentId != null ? comment.parentCommentId : comment.commentId;
            // row.index is the comment's position in commentIds; submitComment inserts the new
            // reply just after it.
            replyPosition = row.index;
            replyToComment = comment;

            requireActivity().runOnUiThread(() -> {
                prepareReply();
            });
        }

        private void onRepliesClicked(
            CommentRow row,
            CommentViewHolder holder,
            View view
        ) {
            loadReplies(row.index, holder.commentView);
        }

        private void onThreadClicked(
            CommentRow row,
            CommentViewHolder holder,
            View view
        ) {
            loadReplies(row.index, holder.commentView);
        }

        /**
         * The rows take one of three layouts. A failed post gives a lone error row, and no post
         * held gives a lone loading row. Otherwise the rows are the post, one row per id, a
         * loading row while a page loads, and an end row. For example, 3 ids during a page load
         * give POST, COMMENT 0, 1, 2, LOADING, END.
         */
        public void buildRows() {
            rows.clear();
            if (this.postNotFound) {
                rows.add(new CommentRow(0, COMMENTS_ROW_TYPE_ERROR));
                return;
            }
            if (this.post != null && !this.postLoaded) {
                rows.add(new CommentRow(0, COMMENTS_ROW_TYPE_POST));
                if (this.commentIds.size() > 0 || this.loadingComments) {
                    for (int i = 0; i < this.commentIds.size(); i++) {
                        rows.add(new CommentRow(i, COMMENTS_ROW_TYPE_COMMENT));
                    }
                    if (this.loadingComments) {
                        rows.add(new CommentRow(0, COMMENTS_ROW_TYPE_LOADING));
                    }
                }
                rows.add(new CommentRow(0, COMMENTS_ROW_TYPE_END));
            } else {
                rows.add(new CommentRow(0, COMMENTS_ROW_TYPE_LOADING));
            }
        }

        public void scheduleRefresh() {
            // Rebuild the rows on the list's message queue
            recyclerView.post(() -> {
                CommentAdapter.this.refreshRows();
            });
        }
    }

    /**
     * The checks run in order: banned account, blank text, missing post id, then not logged in.
     * Each one stops the send, and the banned and login cases show a dialog.
     */
    public void submitComment() {
        if(TorteTor.isLocked()) {
            TorteTor.showConfirmDialog(
                getContext(),
                "YourAccountIsBanned",
                () -> {
                    doNothing();
                }
            );
            return;
        }

        final String inputValueString = commentInput.getText().toString();

        if(inputValueString.trim().length() == 0) {
            return;
        }

        if(postId == null) {
            return;
        }
        else if (!TorteTor.isLoggedIn()) {
            TorteTor.showConfirmDialog(
                getContext(),
                LOGIN_MESSAGE_ID,
                () -> {
                    openLogin();
                }
            );
            return;
        }

        // The spinner replaces the send button until the request answers, so the button cannot be
        // tapped again in the meantime.
        hideKeyboard();

        sendProgress.setVisibility(View.VISIBLE);
        sendProgress.animate();
        sendButton.setVisibility(View.GONE);

        JSONObject data = new JSONObject();
        try {
            data.put("text", inputValueString);
            data.put("post_id", postId);
            // A reply carries the thread's comment id, and the sent text gets the answered user's
            // handle prefixed: input "thanks" to ann is sent as "@ann thanks".
            if(replyToCommentId != null) {
                data.put("comment_id", replyToCommentId);
                data.put("text", "@" + replyToUsername + " " + inputValueString);
            }
            // The salt is a random number from 0 to 999999. The hash is the SHA-256 hex of the
            // account id, app variant, device id and salt joined by colons, such as
            // "acc:variant:dev:42", and both values go with the comment.
            String salt = "" + new SecureRandom().nextInt(1000000);
            String hashInput = TorteTor.getAccountId() + ":" + TorteTor.appVariant + ":" +
                TorteTor.getDeviceID() + ":" + salt;
            String hash = CipherHelper.instance.sha256Hex(hashInput);
            data.put("salt", salt);
            data.put("hash", hash);
        }
        catch (Exception err) {
            return;
        }

        TorteTor.postRequest(
            "/comment",
            data,
            null,
            getContext(),
            new ResponseListener() {
                @Override
                public void onSuccess(
                    int responseCode, JSONObject response
                ) {

                    // The response is filled out locally with the text, time, zero counters, the
                    // current user as author, and the parent ids, so the new comment can be shown
                    // at once without fetching it. The stored text is the raw input, without the
                    // "@name " prefix that was sent.
                    try {
                        response.put("text", inputValueString);
                    }
                    catch (Exception ignored) {}

                    try {
                        response.put(
                            "time",
                            System.currentTimeMillis()
                        );
                    } catch (Exception ignored) {}
                    try {
                        response.put("total_likes", 0);
                    } catch (Exception ignored) {}
                    try {
                        response.put("total_comments", 0);
                    } catch (Exception ignored) {}
                    JSONObject author = new JSONObject();
                    try {
                        author.put(
                            "page_id",
                            TorteTor.getCurrentProfile()
                        );
                    } catch (Exception ignored) {}
                    try {
                        author.put("name", TorteTor.getDisplayName());
                    } catch (Exception ignored) {}
                    try {
                        author.put("has_avatar", true);
                    } catch (Exception ignored) {}
                    try {
                        response.put("author", author);
                    } catch (Exception ignored) {}
                    try {
                        response.put("parent_comment_id", replyToCommentId);
                    } catch (Exception ignored){}

                    try {
                        response.put("parent_post_id", postId);
                    } catch (Exception ignored){}
                    Comment newComment = new Comment(response);
                    newComment.save();
                    // A top-level comment goes to the top of the list, and a reply goes right
                    // below the comment it answers; replyPosition 4 puts it at index 5.
                    int insertIndex = 0;
                    if(replyToComment != null) {
                        // The answered comment's reply count is raised in the local store to match
                        // the new reply.
                        replyToComment.totalComments += 1;
                        replyToComment.save();
                        insertIndex = replyPosition + 1;
                    }
                    adapter.commentIds.add(insertIndex, newComment.commentId);
                    // The reply is sent: the next comment answers nobody unless a reply is started again.
                    replyToUsername = null;
                    replyToCommentId = null;
                    replyToComment = null;
                    replyPosition = null;
                    // The fragment may have been detached while the request ran. The store and id
                    // list are already updated, so only the input reset is skipped.
                    if(getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        commentInput.setText("");
                        commentInput.clearFocus();
                        replyingToLabel.setVisibility(View.GONE);
                        sendProgress.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                        adapter.scheduleRefresh();
                    });

                }

                @Override
                public void onFailure(
                    String message,
                    int responseCode,
                    JSONObject response
                ) {

                    if(getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        // A 429 means the comment quota was hit. Subscribers whose subscription
                        // has no linked user id are offered to link it, and linked subscribers get
                        // an alert. Everyone else gets the purchase offer, a 405 shows the email
                        // verification dialog, and any other code shows a general error.
                        if(responseCode == 429) {
                            if(TorteTor.isSubscribed()) {
                                if (TorteTor.getSubscriptionUserId() == null) {
                                    TorteTor.showConfirmDialog(
                                        getContext(),
                                        "CommentQuotaReachedUnsubscribed",
                                        () -> {
                                            openLinkSubscription();
                                        }
                                    );
                                } else {
                                    TorteTor.showAlert(getContext(), "CommentQuotaReachedLinked");
                                }
                            } else {
                                TorteTor.showConfirmDialog(
                                    getContext(),
                                    "CommentQuotaReachedUnsubscribed",
                                    () -> {
                                        openPurchasePopup();
                                    }
                                );
                            }
                        } else if(responseCode == 405) {
                            TorteTor.showMessageDialog(getContext(), "VerifyEmailNagTitle", "EmailVerificationError");
                        } else{
                           TorteTor.showAlert(getContext(), "ThereWasAnError");
                        }
                        // The send button comes back in every failure case, and the text stays in
                        // the input so the user can retry.
                        sendProgress.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    });
                }
            }
        );
    }

    /**
     * Opens the purchase screen offered to an unsubscribed user who hits the comment quota.
     */
    private void openPurchasePopup() {
        Intent purchaseIntent = new Intent(getContext(), PurchasePopupActivity.class);
        purchaseIntent.putExtra("title", "UnlockExplore");
        purchaseIntent.putExtra("description", "UnlockExploreDescription");
        purchaseIntent.putExtra("isDark", true);
        startActivity(purchaseIntent);
    }

    private void openLinkSubscription() {
        Intent linkIntent = new Intent(getContext(), LinkSubscriptionActivity.class);
        startActivity(linkIntent);
    }

    /**
     * Action for the banned-account dialog: confirming only closes it.
     */
    private static void doNothing() {

    }

    /**
     * Started from the login prompt in submitComment.
     */
    private void openLogin() {
        Intent loginIntent = new Intent(getContext(), LoginActivity.class);
        requireContext().startActivity(loginIntent);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
            LayoutIds.fragmentComments,
            container,
            false
        );
        this.recyclerView = view.findViewById(ViewIds.commentsList);
        // Keeps up to 30 off-screen item views bound, and caps the recycled spares at 10 comment
        // views and 1 post view.
        this.recyclerView.setItemViewCacheSize(COMMENT_PREFETCH);
        this.recyclerView.getRecycledViewPool().setMaxRecycledViews(COMMENTS_ROW_TYPE_COMMENT, 10);
        this.recyclerView.getRecycledViewPool().setMaxRecycledViews(COMMENTS_ROW_TYPE_POST, 1);
        this.layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Reusing the existing adapter keeps the loaded comments when this fragment's view is
        // destroyed and created again.
        if(this.adapter == null) {
            this.adapter = new CommentAdapter();
        }
        this.recyclerView.setAdapter(this.adapter);

        this.refreshLayout = view.findViewById(ViewIds.swipeRefresh);
        this.refreshLayout.setOnRefreshListener(this);

        this.commentInput = view.findViewById(ViewIds.commentInput);
        this.sendButton = view.findViewById(ViewIds.sendButton);
        this.sendProgress = view.findViewById(ViewIds.sendProgress);
        this.replyingToLabel = view.findViewById(ViewIds.replyingToLabel);
        this.replyingToLabel.setVisibility(View.GONE);
        this.sendProgress.setVisibility(View.GONE);

        this.commentInput.setHint(
                TorteTor.getLocalizedString(getContext(), "WriteAComment")
        );
        this.commentInput.setHintTextColor(
                getContext().getColor(ColorRes.commentHint)
        );

        // The delay gives the view time to attach before the input takes focus;
        // showKeyboardDelayed does nothing if the fragment is gone by then.
        if(showKeyboardOnStart) {
            Handler handler = new Handler();
            handler.postDelayed(this::showKeyboardDelayed, 300);
        }

        // The registration happens here, before the fragment is started, and before any PostView
        // is bound with the launcher.
        this.mediaPostLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleCommentResult(result)
        );

        this.sendButton.setOnClickListener(v -> {
            onSendClicked(v);
        });

        // An adapter with no ids or no post starts loading. Otherwise the kept data is shown, and
        // only the scroll position saved by onSaveInstanceState is restored.
        if(adapter.commentIds.size() == 0 || adapter.post == null) {
            this.adapter.setPostIdToLoad(this.postId);
        } else {
            if(savedInstanceState != null) {
                Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable("LIST_STATE");
                if(savedRecyclerLayoutState != null) {
                    this.layoutManager.onRestoreInstanceState(savedRecyclerLayoutState);
                }
            }
        }
        return view;
    }

    private void onSendClicked(View v) {
        submitComment();
    }

    public void reloadAdapter() {
        if(adapter != null) {
            adapter.scheduleRefresh();
        }
    }

    /**
     * Loads the next reply page for the thread that holds the comment at index. The thread is
     * keyed by its top comment id, so tapping a reply and tapping its parent share one paging
     * entry.
     */
    public void loadReplies(int index, CommentView commentView) {
        Comment comment = Comment.fetch(adapter.commentIds.get(index));
        String commentId = comment.parentCommentId;
        if(commentId == null) {
            commentId = comment.commentId;
        }
        String nextPage = adapter.nextPageByComment.get(commentId);
        if(nextPage == null) {
            nextPage = "0";
        }
        if(nextPage.equals("-1")) {
            // no more replies
            return;
        }
        // Stops when the row below is already a reply, meaning this thread's replies are already
        // showing. Tapping a top comment whose first reply sits at index+1 does nothing, while
        // tapping the last loaded reply, with a top comment or nothing after it, fetches the next
        // page.
        if((index + 1) < adapter.commentIds.size()) {
            Comment nextComment = Comment.fetch(adapter.commentIds.get(index + 1));
            if(nextComment != null && nextComment.parentCommentId != null) {
                return;
            }
        }

        String endpoint =
                "/comment/" + commentId
                        + "/comments/"
                        + "page/" + nextPage;

        String finalCommentId = commentId;
        // Shows the loading indicator before the request. When the thread line is visible, it
        // shows the avatar spinner instead.
        requireActivity().runOnUiThread(() -> {
            toggleCommentViews(commentView);
        });
        TorteTor.getRequest(
                endpoint,
                null,
                true,
                getContext(),
                new ResponseListener() {
                    @Override
                    public void onSuccess(
                            int responseCode, JSONObject response
                    ) {
                        JSONArray comments = new JSONArray();
                        try {
                            comments = response.getJSONArray("comments");
                        } catch (Exception ignored) {

                        }
                        requireActivity().runOnUiThread(() -> {
                            commentView.parentThreadLine.setVisibility(View.GONE);
                        });
                        ArrayList<String> uncachedIds = new ArrayList<>();
                        String lastId = null;
                        int incrementedCount = 0;
                        // Replies go in order right after the tapped row, so tapping index 5 and
                        // getting three ids puts them at 6, 7 and 8. The tapped row is the top
                        // comment or the last loaded reply, so each new page follows the earlier
                        // ones.
                        for(int i = 0; i < comments.length(); i++) {
                            try {
                                adapter.commentIds.add(
                                        index + 1 + incrementedCount,
                                        comments.getString(i)
                                );
                                lastId = comments.getString(i);
                                incrementedCount += 1;
                            }
                            catch (Exception ignored) {}
                            try {
                                Comment comment = Comment.fetch(comments.getString(i));
                                if(comment == null) {
                                    uncachedIds.add(comments.getString(i));
                                }
                            }
                            catch (Exception ignored) {}
                        }
                        // A response without next_page marks the thread finished as "-1" and
                        // leaves lastReplyIds unchanged, because the put after it is skipped. With
                        // a next page, the last inserted id becomes the row that shows the thread
                        // line.
                        try {
                            adapter.nextPageByComment.put(
                                finalCommentId,
                                response.getString("next_page")
                            );
                            adapter.lastReplyIds.put(finalCommentId, lastId);
                        } catch (Exception err) {
                            adapter.nextPageByComment.put(finalCommentId, "-1");
                        }
                        // No bodies are missing, so the spinners are hidden and the rows rebuilt
                        // on the main thread.
                        if(uncachedIds.size() == 0) {
                            requireActivity().runOnUiThread(() -> {
                                commentView.loadingIndicator.setVisibility(View.GONE);
                                commentView.parentThreadLine.setVisibility(View.GONE);
                                commentView.avatarLoader.setVisibility(View.GONE);
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                }
                                reloadAdapter();
                            });
                        }
                        else {
                            // Missing bodies are fetched in one batch as in loadComments. The
                            // spinners are cleared and the rows rebuilt whether the batch succeeds
                            // or fails.
                            TorteTor.getRequest(
                                "/comments?&comment_ids=" + String.join(",", uncachedIds),
                                null,
                                false,
                                getContext(),
                                new ResponseListener() {
                                    @Override
                                    public void onSuccess(int responseCode, JSONObject response) {
                                        JSONArray comments = new JSONArray();
                                        try {
                                            comments = response.getJSONArray("comments");
                                        }
                                        catch (Exception ignored) {

                                        }
                                        for (int i = 0; i < comments.length(); i++) {
                                            try {
                                                new Comment(
                                                    comments.getJSONObject(i)
                                                ).save();
                                            }
                                            catch (Exception ignored) {

                                            }
                                        }
                                        commentView.loadingIndicator.setVisibility(View.GONE);
                                        commentView.parentThreadLine.setVisibility(View.GONE);
                                        commentView.avatarLoader.setVisibility(View.GONE);
                                        if (refreshLayout.isRefreshing()) {
                                            refreshLayout.setRefreshing(false);
                                        }
                                        reloadAdapter();
                                    }

                                    @Override
                                    public void onFailure(
                                        String message,
                                        int responseCode,
                                        JSONObject response
                                    ) {
                                        commentView.loadingIndicator.setVisibility(View.GONE);
                                        commentView.parentThreadLine.setVisibility(View.GONE);
                                        commentView.avatarLoader.setVisibility(View.GONE);
                                        if (refreshLayout.isRefreshing()) {
                                            refreshLayout.setRefreshing(false);
                                        }
                                        reloadAdapter();
                                    }
                                }
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            String message, int responseCode, JSONObject response
                    ) {
                        // A failed page leaves the thread's paging entry unchanged, so the next
                        // tap asks for the same page again.
                        commentView.loadingIndicator.setVisibility(View.GONE);
                        commentView.parentThreadLine.setVisibility(View.GONE);
                        commentView.avatarLoader.setVisibility(View.GONE);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        adapter.scheduleRefresh();
                    }
                }
        );


    }

    /**
     * Any failure here, such as a missing input service, is swallowed, and the send goes on with
     * the keyboard still showing.
     */
    public void hideKeyboard() {
        try {
            Context context = commentInput.getContext();
            View view = commentInput;
            if(view != null) {
                InputMethodManager imm =
                        (InputMethodManager) context
                                .getSystemService(
                                        Context.INPUT_METHOD_SERVICE
                                );
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch (Exception ignored) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the list's scroll position
        outState.putParcelable("LIST_STATE", this.layoutManager.onSaveInstanceState());
    }

    /**
     * Before the view exists the adapter is null, and the id is only stored. onCreateView loads it later.
     */
    public void setPostId(String postId) {
        this.postId = postId;
        if(this.adapter != null) {
            this.adapter.setPostIdToLoad(postId);
        }
    }

    @Override
    public void onRefresh() {
        // Clears all loaded state and reloads from page "0"; the load callbacks stop the refresh
        // spinner.
        adapter.resetAdapter();
    }

    private void handleCommentResult(ActivityResult result) {
        // Only OK results are handled. A needsRefresh extra rebuilds the rows, and an
        // openCommentsForPost extra opens a new comments screen for that post with the keyboard
        // raised.
        if(result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            try {
                if (data.getExtras().getBoolean("needsRefresh")) {
                    adapter.scheduleRefresh();
                }
            }
            catch (Exception ignored) {

            }
            String openCommentsForPost = data.getExtras().getString(
                    "openCommentsForPost"
            );
            if(openCommentsForPost != null) {
                // The host must be a BottomNavigationActivity, because the context is cast to it
                // to show the new fragment.
                CommentsFragment fragment = new CommentsFragment();
                fragment.setPostId(openCommentsForPost);
                fragment.showKeyboardOnStart = true;
                ((BottomNavigationActivity) getContext()).showFragment(
                        fragment,
                        true,
                        "",
                        true
                );
            }
        }
    }

    public void showKeyboardDelayed() {
        // requireActivity throws once the fragment is detached, for example if it closes within
        // the 300 ms delay, and the catch turns that into a no-op.
        try {
            requireActivity().runOnUiThread(() -> {
                focusCommentInput();
            });
        } catch (Exception ignored) {

        }
    }

    private void focusCommentInput() {
        // SHOW_IMPLICIT asks for the keyboard as an implicit request, which the system may
        // decline.
        if(commentInput.isFocusable()) {
            commentInput.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) commentInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);

        }
    }
    /**
     * The thread line is visible only on the last loaded reply of a thread that has more pages. A
     * tap there gets the avatar spinner, and any other tap gets the main loading indicator.
     */
    private static void toggleCommentViews(CommentView commentView) {
        if(commentView.parentThreadLine.getVisibility() != View.VISIBLE) {
            commentView.loadingIndicator.setVisibility(View.VISIBLE);
            commentView.loadingIndicator.animate();
        }
        else {
            commentView.loadingIndicator.setVisibility(View.GONE);
            commentView.avatarLoader.setVisibility(View.VISIBLE);
            commentView.avatarLoader.animate();
        }
    }
}
