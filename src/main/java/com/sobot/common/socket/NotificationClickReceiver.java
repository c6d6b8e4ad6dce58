/*
 * Turns a notification click into a launch of the host app's launcher activity, passing the
 * clicked notification's ticketId on to it.
 */
package com.sobot.common.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the app when a ticket notification is clicked, handing on its ticketId.
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app with no launcher activity gives null here, and the click is then dropped.
        if (launch == null) {
            return;
        }
        // A receiver's Context is not an Activity, so starting an activity from it needs a new
        // task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra("ticketId", intent.getStringExtra("ticketId"));
        context.startActivity(launch);
    }
}
