/*
 * Robolectric tests of NotificationHelper. They post notifications into the shadow
 * NotificationManager, fire their content intents, and check which activity starts or which
 * broadcast is sent. They also check which channel each message type lands on and how the
 * allow_vibrate setting changes the notification defaults. The channel tests share addLauncher,
 * because both posting and launching need the package to have a launcher activity.
 */
package com.sobot.common.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sobot.common.utils.SobotSPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
    }

    /** The host app's part: a launcher activity. */
    public static void addLauncher(Application app) {
        // This class name is registered only in the shadow package manager, which is enough for
        // getLaunchIntentForPackage to find it.
        ComponentName launcher = new ComponentName(app, "com.host.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Fires the PendingIntent, then idles the main looper so the receiver or broadcast it triggers
     * runs before the asserts.
     */
    private void click(Notification notification) throws Exception {
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ticketClickOpensAppWithTicketId() throws Exception {
        NotificationHelper.showTicketNotification(app, "t42", "title", "msg", "content", 7, 0);
        click(shadowOf(manager).getNotification(7));
        // Before addLauncher there is no launch intent, so NotificationClickReceiver returns
        // without starting anything.
        assertNull("no launcher, nothing opened", shadowOf(app).getNextStartedActivity());

        // The same posted notification is clicked again, now with a launcher present.
        addLauncher(app);
        click(shadowOf(manager).getNotification(7));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.host.Launcher", opened.getComponent().getClassName());
        assertEquals("t42", opened.getStringExtra("ticketId"));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void restartPollingClickBroadcastsMsgId() throws Exception {
        NotificationHelper.showRestartPollingNotification(app, "m9", "title", "msg", "content");
        // This call takes no id, so the test looks the notification up under the fixed id 996.
        click(shadowOf(manager).getNotification(996));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The click's broadcast is the most recent one sent.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("broadcast_restart_polling", last.getAction());
        assertEquals("m9", last.getStringExtra("msgId"));
    }

    @Test
    public void messageNotificationUsesChannelOfItsTypeAndNeedsLauncher() {
        NotificationHelper.showMessageNotification(app, "title", "msg", "content", 1, NotificationHelper.TYPE_NEW_MSG);
        // With no launcher, nothing is posted at all.
        assertEquals(0, shadowOf(manager).size());

        addLauncher(app);
        // Each row is indexed by message type: types 1 to 3 get their own channels, while types 0
        // and 4 both fall back to the default channel.
        String[][] channels = {
                {"sobot_channel_id_default", "其它"},
                {"sobot_channel_id_new_user", "新客户进线通知"},
                {"sobot_channel_id_new_msg", "新消息通知"},
                {"sobot_channel_id_user_offline", "用户下线通知"},
                {"sobot_channel_id_default", "其它"},
        };
        for (int type = 0; type < channels.length; type++) {
            // Notification id type + 1 keeps each post separate, so every one can be checked.
            NotificationHelper.showMessageNotification(app, "title", "msg", "content", type + 1, type);
            Notification notification = shadowOf(manager).getNotification(type + 1);
            assertEquals(channels[type][0], notification.getChannelId());
            assertEquals(channels[type][1], manager.getNotificationChannel(channels[type][0]).getName());
        }

        // Notification 1 was posted with type 0 under the default settings.
        assertEquals("sound and vibrate by default", Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                shadowOf(manager).getNotification(1).defaults);
        // put stores the text "false" here, not a Boolean, and the test expects that to turn
        // vibration off.
        SobotSPUtils.getInstance().put("allow_vibrate", "false");
        NotificationHelper.showMessageNotification(app, "title", "msg", "content", 9, 0);
        assertEquals(Notification.DEFAULT_SOUND, shadowOf(manager).getNotification(9).defaults);

        // Afterwards the shadow manager must hold no notifications.
        NotificationHelper.cancelAllNotifications(app);
        assertEquals(0, shadowOf(manager).size());
    }
}
