/*
 * Handles the reply to the push-test request sent by SearchFragment: success closes all activities
 * in the app's task affinity, and failure shows an alert asking whether the user is logged in.
 */
package com.tortetor.community;

import app.network.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class PushTestCallback implements HttpRequest.ResponseListener {
    private final SearchFragment fragment;

    PushTestCallback(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject responseBody) {
        fragment.requireActivity().finishAffinity();
    }

    @Override
    public void onFailure(String errorMessage, int statusCode, JSONObject errorBody) {
        TorteTor.showAlert(fragment.getContext(), "There was an error... are you logged in?");
    }
}
