/*
 * Handles the reply to a request to block a comment's author. On success it marks the author's
 * locally cached page as blocked, if one exists, and hides the comment by flagging it deleted and
 * saving it. It then has the host activity reload its content. A failure alerts the user.
 */
package com.tortetor.community;

import app.comments.Page;

import app.network.HttpRequest;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class BlockUserCallback implements HttpRequest.ResponseListener {

    final CommentView commentView;
    BlockUserCallback(CommentView commentView) {

        this.commentView = commentView;

    }

    @Override
    public void onSuccess(int statusCode, JSONObject payload) {

        Page page = Page.fetch(commentView.comment.author.pageId);

        if (page != null) {
            page.blocked = true;
            page.save();
        }

        commentView.comment.isDeleted = true;
        commentView.comment.save();

        BottomNavigationActivity activity = ((BottomNavigationActivity) commentView.getContext());
        activity.refreshContent();

    }
    @Override
    public void onFailure(String message, int statusCode, JSONObject payload) {

        // A 401 reply logs the user out before the alert tells them why.
        if (statusCode==401) {

            TorteTor.logoutWithError();
            TorteTor.showAlert(commentView.getContext(),"LoggedOut");

        } else {

            TorteTor.showAlert(commentView.getContext(),"ThereWasAnError");

        }

    }

}
