/*
 * Builds and posts three kinds of status-bar notification: a ticket alert whose tap broadcasts the
 * ticket id to NotificationClickReceiver, a restart-polling alert whose tap broadcasts an action
 * with a message id, and a message alert whose tap opens the app's launcher activity. On Android O
 * and later, each method first registers a high-importance channel and then attaches it to the
 * builder. The channel id and name come from getChannelId and getChannelName, keyed by a TYPE_
 * constant. Failures while posting are swallowed, so a caller cannot tell whether anything was
 * shown.
 */
package com.sobot.common.socket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.sobot.common.utils.SobotLogUtils;
import com.sobot.common.utils.SobotResourceUtils;
import com.sobot.common.utils.SobotSPUtils;

/**
 * Holds no state; every member is static, and channels are re-registered on each post instead of
 * once at startup.
 */
public class NotificationHelper {
    /**
     * Each channel id pairs with the channel name of the same type below; both lookups must agree
     * on the type mapping.
     */
    private static final String CHANNEL_ID_DEFAULT = "sobot_channel_id_default";
    private static final String CHANNEL_ID_NEW_USER = "sobot_channel_id_new_user";
    private static final String CHANNEL_ID_NEW_MSG = "sobot_channel_id_new_msg";
    private static final String CHANNEL_ID_USER_OFFLINE = "sobot_channel_id_user_offline";

    private static final String CHANNEL_NAME_OTHER = "其它";
    private static final String CHANNEL_NAME_NEW_USER = "新客户进线通知";
    private static final String CHANNEL_NAME_NEW_MSG = "新消息通知";
    private static final String CHANNEL_NAME_USER_OFFLINE = "用户下线通知";


    /**
     * Values accepted as channelType; any other number falls back to the default channel id and
     * the "other" name.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_NEW_USER = 1;
    public static final int TYPE_NEW_MSG = 2;
    public static final int TYPE_USER_OFFLINE = 3;


    /**
     * 工单通知，点击后由 NotificationClickReceiver 处理
     */
    @SuppressWarnings("deprecation")
    public static void showTicketNotification(Context context, String ticketId,
                                              String title,
                                              String msg, String content, int notificationid, int channelType) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service, the call returns quietly without posting.
        if (notificationManager == null) {
            return;
        }
        Intent intent = new Intent(context, NotificationClickReceiver.class);
        intent.putExtra("ticketId", ticketId);
        // The request code is the notification id, so two tickets sharing a notificationid share
        // one PendingIntent, and FLAG_UPDATE_CURRENT makes it carry only the latest ticketId.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The logo resource must be a bitmap image, because it is cast to BitmapDrawable to supply
        // the large icon.
        BitmapDrawable logo = (BitmapDrawable) context.getResources().getDrawable(SobotResourceUtils.getDrawableId(context, "sobot_logo_icon"));

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(SobotResourceUtils.getDrawableId(context, "sobot_logo_small_icon"))
                .setLargeIcon(logo.getBitmap())
                .setTicker(content)
                .setContentTitle(title)
                .setContentText(msg) // 内容
                .setContentIntent(pendingIntent);
        //Android O版本支持channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered before the builder points at it, so the id set on the next
            // line already exists when notify runs.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(getChannelId(channelType), getChannelName(channelType), NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(getChannelId(channelType));
        }
        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification once tapped; flags and defaults are set on the
        // built object, after the builder has finished.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE;//声音的默认值

        // Any exception from posting is ignored, and nothing is logged.
        try {
            notificationManager.notify(notificationid, notification);
        } catch (Exception e) {
        }
    }


    /**
     * 顶部提示，点击后发送重新轮询的广播
     *
     * @param context
     * @param msgId             消息id
     * @param notificationTitle 通知标题
     * @param msgContent        通知内容
     * @param content           滚动文字内容
     */
    @SuppressWarnings("deprecation")
    public static void showRestartPollingNotification(Context context,
                                                      String msgId, String notificationTitle, String msgContent,
                                                      String content) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // The intent names an action but no component, so it reaches whatever receivers listen for
        // "broadcast_restart_polling", with msgId as its extra.
        Intent intent = new Intent();
        intent.setAction("broadcast_restart_polling");
        intent.putExtra("msgId", msgId);
        // The request code and the notification id are both fixed at 996, so each call replaces
        // the previous restart-polling alert and its msgId.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 996, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(SobotResourceUtils.getDrawableId(context,"sobot_logo_small_icon"))
                .setTicker(content)
                .setContentTitle(notificationTitle)
                .setContentText(msgContent) // 内容
                .setContentIntent(pendingIntent);
        //Android O版本支持channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This alert always uses the default channel, whatever types the other methods use.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID_DEFAULT, getChannelName(TYPE_DEFAULT), NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(CHANNEL_ID_DEFAULT);
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE;//声音的默认值
        try {
            notificationManager.notify(996, notification);
        } catch (Exception e) {
        }
    }

    /**
     * 通知栏 显示消息
     *
     * @param context           上下文
     * @param notificationTitle 通知标题
     * @param notificationMsg   消息内容
     * @param content           滚动文字内容
     * @param notificationid    notification id
     * @param channelType       通知渠道类型
     */
    @SuppressWarnings("deprecation")
    public static void showMessageNotification(Context context,
                                               String notificationTitle, String notificationMsg, String content,
                                               int notificationid, int channelType) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Apps without a launcher activity get a null intent here, and then nothing is posted.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        // Request code 0 with no flags means an existing matching PendingIntent is reused
        // unchanged across every message notification.
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 0);

        //通知图标
        int smallIcon = SobotSPUtils.getInstance().getInt("sobot_notification_small_icon",SobotResourceUtils.getIdByName(context,"drawable","sobot_logo_small_icon"));

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(smallIcon)
                .setTicker(content)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMsg) // 内容
                .setContentIntent(activity);
        //Android O版本支持channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(getChannelId(channelType),  getChannelName(channelType), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(getChannelId(channelType));
        }
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Missing preference keys count as "true". If allow_notification holds any other string,
        // the alert is still posted but keeps the builder's defaults.
        String allowNotification = SobotSPUtils.getInstance().getString("allow_notification", "true");
        SobotLogUtils.i("notification--------"+allowNotification);
        if(allowNotification.equals("true")) {
            SobotLogUtils.i("notification--------info--open"+allowNotification);
            // Both switches on gives sound plus vibration. For example, allow_sound "false" with
            // allow_vibrate "true" reaches the vibrate-only branch, and both "false" leaves
            // defaults untouched.
            if(SobotSPUtils.getInstance().getString("allow_vibrate", "true").equals("true") && SobotSPUtils.getInstance().getString("allow_sound", "true").equals("true")) {
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                SobotLogUtils.i("notification--------all--open"+allowNotification);
            }else{
                if(SobotSPUtils.getInstance().getString("allow_sound", "true").equals("true")) {
                    notification.defaults = Notification.DEFAULT_SOUND;
                    SobotLogUtils.i("notification--------sound--open"+allowNotification);
                }else if(SobotSPUtils.getInstance().getString("allow_vibrate", "true").equals("true")) {
                    notification.defaults = Notification.DEFAULT_VIBRATE;
                    SobotLogUtils.i("notification--------shake--open"+allowNotification);
                }
            }
        }
        // Posting errors are ignored here just as in the other methods.
        try {
            notificationManager.notify(notificationid, notification);
        } catch (Exception e) {
        }
    }



    /**
     * 清空所有通知
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app has posted, including ones that did not
        // come from this class.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Maps a type code to its channel id. For example, 2 gives the new-message id, while 7 or any
     * other unlisted value keeps the default.
     */
    private static String getChannelId(int channelType){
        String channelId = CHANNEL_ID_DEFAULT;
        switch (channelType){
            case TYPE_NEW_USER:
                channelId = CHANNEL_ID_NEW_USER;
                break;
            case TYPE_NEW_MSG:
                channelId = CHANNEL_ID_NEW_MSG;
                break;
            case TYPE_USER_OFFLINE:
                channelId = CHANNEL_ID_USER_OFFLINE;
                break;
        }
        return channelId;
    }

    /**
     * Mirrors getChannelId case by case, so an id and its display name always come from the same
     * type; unlisted types get the "other" name.
     */
    private static String getChannelName(int channelType){
        String channelName = CHANNEL_NAME_OTHER;
        switch (channelType){
            case TYPE_NEW_USER:
                channelName = CHANNEL_NAME_NEW_USER;
                break;
            case TYPE_NEW_MSG:
                channelName = CHANNEL_NAME_NEW_MSG;
                break;
            case TYPE_USER_OFFLINE:
                channelName = CHANNEL_NAME_USER_OFFLINE;
                break;
        }
        return channelName;
    }

}
