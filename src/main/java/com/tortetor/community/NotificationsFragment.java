/*
 * Pages through the account's notifications and shows them in a RecyclerView. The adapter holds
 * only notification ids: each loaded Notification is saved and its id handed to a NotificationView
 * to render. Binding drives the paging. When the last row binds and fewer ids than total are
 * loaded, loadPage fetches nextPage, and the loading flag keeps requests from overlapping.
 * onCreateView resets all paging state, so each new view starts again from page 0.
 */
package com.tortetor.community;

import app.comments.Notification;

import app.network.HttpRequest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Notifications tab of BottomNavigationActivity: the logged-in account's notifications, newest
 * first, from GET /me/notifications/page/<n>, the next page loading as the list reaches its end;
 * each row is a NotificationView. Logged out, it asks to log in.
 */
public class NotificationsFragment extends Fragment {
    private final List<String> notificationIds = new ArrayList<>();
    /**
     * Zero-based; it advances after each successful page.
     */
    private int nextPage;
    /** How many notifications the account has, as the last page said. */
    private int total;
    /**
     * True while a request is in flight, so repeated bindings of the last row start only one
     * request.
     */
    private boolean loading;
    private TextView message;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            NotificationView row = new NotificationView(parent.getContext(), null);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((NotificationView) holder.itemView).setNotification(notificationIds.get(position));
            // For example, if count says 45 and the first page brought 20, binding row 19 loads
            // page 1. Once 45 ids are held, no further page is requested.
            if (position == notificationIds.size() - 1 && notificationIds.size() < total) {
                loadPage();
            }
        }

        @Override
        public int getItemCount() {
            return notificationIds.size();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        RecyclerView list = view.findViewById(R.id.notificationsList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        message = view.findViewById(R.id.notificationsMessage);
        // The fragment object can outlive its view, so the list and paging state from an earlier
        // view are dropped here.
        notificationIds.clear();
        adapter.notifyDataSetChanged();
        nextPage = 0;
        total = 0;
        loading = false;
        if (TorteTor.isLoggedIn()) {
            loadPage();
        } else {
            showMessage("LogInToSeeNotifications");
        }
        return view;
    }

    private void showMessage(String key) {
        message.setText(TorteTor.getLocalizedString(getContext(), key));
        message.setVisibility(View.VISIBLE);
    }

    private void loadPage() {
        if (loading) {
            return;
        }
        loading = true;
        TorteTor.getRequest("/me/notifications/page/" + nextPage, null, false, getContext(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                loading = false;
                JSONArray notifications = response.optJSONArray("notifications");
                // Taken again from every page, so the latest count wins.
                total = response.optInt("count");
                nextPage++;
                for (int i = 0; notifications != null && i < notifications.length(); i++) {
                    Notification notification = new Notification(notifications.optJSONObject(i));
                    notification.save();
                    notificationIds.add(notification.notificationId);
                }
                // An empty or missing page caps total at what is already loaded, which ends paging
                // even if count said more.
                if (notifications == null || notifications.length() == 0) {
                    total = notificationIds.size();
                }
                adapter.notifyDataSetChanged();
                // The empty-state text appears only when nothing at all has loaded.
                if (notificationIds.isEmpty() && message != null) {
                    showMessage("NoNotifications");
                }
            }

            @Override
            public void onFailure(String errorMessage, int statusCode, JSONObject response) {
                // nextPage is not advanced on failure, so a later loadPage asks for the same page
                // again.
                loading = false;
                if (message != null) {
                    // A 401 is treated as logged out and shows the login prompt.
                    showMessage(statusCode == 401 ? "LogInToSeeNotifications" : "ThereWasAnError");
                }
            }
        });
    }
}
