/*
 * Handles the reply to a page ban requested from a comment. It only shows a "Success" alert or a
 * generic error alert, and leaves the comment and its view unchanged.
 */
package com.tortetor.community;

import app.network.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class PageBanCallback implements HttpRequest.ResponseListener {

    final CommentView commentView;
    PageBanCallback(CommentView commentView) {

        this.commentView = commentView;

    }

    @Override
    public void onSuccess(int statusCode, JSONObject payload) {

        TorteTor.showAlert(commentView.getContext(),"Success");

    }
    @Override
    public void onFailure(String message, int statusCode, JSONObject payload) {

        TorteTor.showAlert(commentView.getContext(),"ThereWasAnError");

    }

}
