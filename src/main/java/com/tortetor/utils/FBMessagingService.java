package com.tortetor.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's side of push messages. A message tapped in the system tray opens the launcher activity
 * with the message's data as extras; handleIntent takes them from there.
 */
public class FBMessagingService {

    /**
     * A message's "inbox" value (its unread count, as text) becomes the inbox count that the main
     * screen shows, and an "inapp-message" broadcast makes the screen show it at once. The extra is
     * taken out of the intent, so a later resume does not handle it again.
     */
    public static void handleIntent(Intent intent, Context context) {
        if (intent == null || !intent.hasExtra("inbox")) return;
        int count;
        try {
            count = Integer.parseInt(String.valueOf(intent.getExtras().get("inbox")).trim());
        } catch (NumberFormatException e) {
            return;
        }
        intent.removeExtra("inbox");
        TorteTor.setIntForAllApps("inbox", count);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("inapp-message"));
    }
}
