/*
 * Static checks of device state (connectivity, whether this app's process is in the foreground,
 * the keyguard) plus a message-id builder. Each check reads a system service from the given
 * Context and answers false when that service is missing.
 */
package com.sobot.common.socket.channel;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

public class NetworkHelper {

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process named exactly after the package counts, and the first such
                // entry decides the answer.
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // If the process list is missing or holds no matching process, the app counts as
        // background.
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.inKeyguardRestrictedInputMode();
    }

    /**
     * A new message id made of the user id and the time.
     */
    public static String createMsgId(String userId) {
        // The two parts are joined with no separator: user "u1" at 1234 ms gives "u11234". Two
        // calls in the same millisecond give the same id.
        return userId + System.currentTimeMillis();
    }
}
