/*
 * Handles the server's reply to an account ban requested from a comment. Success shows a "Success"
 * alert and then asks the comment view to delete that comment on the server. Failure shows a
 * generic error alert.
 */
package com.tortetor.community;

import app.network.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class AccountBanCallback implements HttpRequest.ResponseListener {

    final CommentView commentView;
    AccountBanCallback(CommentView commentView) {

        this.commentView = commentView;

    }

    @Override
    public void onSuccess(int statusCode, JSONObject payload) {

        TorteTor.showAlert(commentView.getContext(),"Success");

        commentView.deleteComment();

    }
    @Override
    public void onFailure(String message, int statusCode, JSONObject payload) {

        TorteTor.showAlert(commentView.getContext(),"ThereWasAnError");

    }

}
