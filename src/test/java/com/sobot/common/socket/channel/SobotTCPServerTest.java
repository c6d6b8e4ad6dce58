/*
 * Robolectric tests that start the SobotTCPServer service against a loopback PushServer and drive
 * it through its ChannelEvent binder. The server's frame queue shows what the client sent, while
 * shadow broadcasts, preferences and notifications show what the service did with pushed JSON.
 * await bridges the socket threads and the main looper, which Robolectric runs only when it is
 * idled. MsgCacheManager and the preferences persist between tests, so the asserts are written
 * relative to their earlier state.
 */
package com.sobot.common.socket.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sobot.common.gson.SobotGsonUtil;
import com.sobot.common.socket.MsgCacheManager;
import com.sobot.common.socket.NotificationHelperTest;
import com.sobot.common.socket.aidl.ChannelEvent;
import com.sobot.common.socket.module.ChatMessageMsgModel;
import com.sobot.common.stub.PushServer;
import com.sobot.common.utils.SobotSPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SobotTCPServerTest {
    private Application app;
    private PushServer server;
    private ServiceController<SobotTCPServer> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port, which getPort then reports.
        server = new PushServer(0);
    }

    @After
    public void tearDown() throws Exception {
        // The controller stays null in tests that never start the service.
        if (controller != null) {
            controller.destroy();
        }
        server.close();
    }

    private Intent connectIntent(String link) {
        // The login frame is expected to carry these extras, and wslinkDefault is given as
        // "host:port".
        return new Intent(app, SobotTCPServer.class).putExtra("aid", "u1").putExtra("companyId", "c1")
                .putExtra("puid", "p1").putExtra("userType", 2).putExtra("wslinkDefault", link);
    }

    private ChannelEvent start(String link) {
        // Runs create and then onStartCommand with flags 0 and startId 1. For a binder in the same
        // process, asInterface returns the service's own object, so calls on it are direct.
        controller = Robolectric.buildService(SobotTCPServer.class, connectIntent(link)).create().startCommand(0, 1);
        return ChannelEvent.Stub.asInterface(controller.get().onBind(null));
    }

    private ChannelEvent startLoggedIn() throws Exception {
        ChannelEvent channel = start("127.0.0.1:" + server.getPort());
        assertLogin();
        // Connecting runs on its own thread, so isConnected has to be polled.
        await(channel::isConnected);
        return channel;
    }

    private String nextFrame() throws InterruptedException {
        String frame = server.frames.poll(8, TimeUnit.SECONDS);
        assertNotNull("no frame reached the server", frame);
        return frame;
    }

    private void assertLogin() throws Exception {
        String frame = nextFrame();
        // PushServer prints each frame as "type text", so "1 " marks a login frame, which is type
        // 1 in TcpChannel.
        assertTrue(frame, frame.startsWith("1 "));
        JSONObject login = new JSONObject(frame.substring(2));
        assertEquals("u1", login.getString("u"));
        assertEquals("c1", login.getString("s"));
        assertEquals("p1", login.getString("puid"));
        assertEquals(2, login.getInt("t"));
        // The msgId is expected to begin with the user id, as NetworkHelper.createMsgId builds it.
        assertTrue(login.getString("msgId").startsWith("u1"));
    }

    /**
     * Each round idles the main looper so work posted from socket threads runs. That is up to 8000
     * ms in 20 ms sleeps, roughly 400 rounds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches newest first, so a repeated action gives its latest intent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void setInForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // IMPORTANCE_CACHED makes NetworkHelper.isAppInForeground answer false.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void startGoesForegroundAndLogsIn() throws Exception {
        startLoggedIn();
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void pushedNewMessageIsCachedAndBroadcast() throws Exception {
        startLoggedIn();
        // The count is taken before the push, since the shared cache may already hold messages
        // from earlier tests.
        int before = MsgCacheManager.getInstance().getTotalUnReadMsgCount();
        String json = "{\"type\":103,\"uname\":\"Ann\",\"message\":{\"msgType\":\"0\",\"content\":\"hello\"}}";
        server.push(json);
        await(() -> lastBroadcast("com.online.custom.new.msg") != null);
        Intent sent = lastBroadcast("com.online.custom.new.msg");
        assertEquals(before + 1, sent.getIntExtra("noReadCount", 0));
        assertEquals(json, sent.getStringExtra("msgContentJson"));
        assertEquals("hello", sent.getStringExtra("msgContent"));
        // Both broadcasts carry the package, so only this app can receive them.
        assertEquals("only to this app", app.getPackageName(), sent.getPackage());
        assertEquals(app.getPackageName(), lastBroadcast("com.online.custom.msg").getPackage());
    }

    @Test
    public void kickMessageSetsKickStatus() throws Exception {
        startLoggedIn();
        server.push("{\"type\":109}");
        // The kick push shows up only as the preference value "2", so the test polls for it.
        await(() -> "2".equals(SobotSPUtils.getInstance().getString("custom_kick_status", "")));
    }

    @Test
    public void pushesPostNotificationsOnTheirChannelsOnlyInBackground() throws Exception {
        NotificationHelperTest.addLauncher(app);
        // Chat notifications are turned on here, and a launcher is added first so that posting is
        // possible.
        SobotSPUtils.getInstance().put("sobot_notification_flag_chat", true);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        startLoggedIn();

        setInForeground(true);
        server.push("{\"type\":103,\"message\":{\"msgType\":\"1\"}}");
        await(() -> lastBroadcast("com.online.custom.new.msg") != null);
        // In the foreground the broadcast still goes out, but no notification is posted.
        assertNull(shadowOf(manager).getNotification(1));

        setInForeground(false);
        // Each row holds the pushed JSON, the expected channel, and the expected content text.
        String[][] cases = {
                {"{\"type\":108,\"uname\":\"Ann\"}", "sobot_channel_id_user_offline", "Ann已下线"},
                {"{\"type\":102,\"uname\":\"Ann\",\"chatType\":0}", "sobot_channel_id_new_user", "Ann已上线"},
                {"{\"type\":102,\"uname\":\"Ann\",\"chatType\":1,\"aname\":\"Bo\"}", "sobot_channel_id_new_msg", "客服Bo将用户Ann转接给您"},
                {"{\"type\":103,\"message\":{\"msgType\":\"1\"}}", "sobot_channel_id_new_msg", "[图片]"},
                {"{\"type\":110,\"uname\":\"Ann\",\"count\":2,\"reduce\":\"0\"}", "sobot_channel_id_new_msg", "Ann:排队"},
        };
        for (int i = 0; i < cases.length; i++) {
            server.push(cases[i][0]);
            // The id is copied into its own variable because the lambda needs an effectively final
            // value. The test expects ids 1, 2, and so on in push order, the foreground push
            // having used none.
            int id = i + 1;
            await(() -> shadowOf(manager).getNotification(id) != null);
            Notification notification = shadowOf(manager).getNotification(id);
            assertEquals(cases[i][1], notification.getChannelId());
            assertEquals(cases[i][2], shadowOf(notification).getContentText());
        }
    }

    @Test
    public void boundClientSendsAndDisconnects() throws Exception {
        ChannelEvent channel = startLoggedIn();
        channel.sendMessage("hi there");
        // sendMessage is expected to reach the server as a type-3 frame.
        assertEquals("3 hi there", nextFrame());
        channel.disconnectChannel();
        // The check runs at once, so disconnectChannel must clear the connection before it
        // returns.
        assertFalse(channel.isConnected());
    }

    @Test
    public void broadcastsDisconnectAndConnect() throws Exception {
        ChannelEvent channel = startLoggedIn();
        app.sendBroadcast(new Intent("sobot_custome_disconnchannel"));
        // The broadcast is handled on the main looper, so await idles it until the channel drops.
        await(() -> !channel.isConnected());
        Intent connect = connectIntent("127.0.0.1:" + server.getPort());
        // Clearing the component turns the service intent into an implicit broadcast that carries
        // the same login extras.
        app.sendBroadcast(connect.setComponent(null).setAction("sobot_custome_connchannel"));
        shadowOf(Looper.getMainLooper()).idle();
        assertLogin();
        await(channel::isConnected);
    }

    @Test
    public void reconnectsAndLogsInAgainWhenServerDrops() throws Exception {
        ChannelEvent channel = startLoggedIn();
        // Closing the server side makes the client's reader fail, and the test expects the service
        // to reconnect and log in again by itself.
        server.dropClients();
        assertLogin();
        await(channel::isConnected);
    }

    @Test
    public void messagePreviewPerMsgType() {
        // Built with new, outside the service lifecycle, only to call getMessagePreview.
        SobotTCPServer service = new SobotTCPServer();
        // Each row pairs a message's JSON with its expected preview. The padded " 5" is expected
        // to act as 5, a type-5 message without msg gives an empty string, and so do unknown or
        // missing types.
        String[][] cases = {
                {"{\"msgType\":\"0\",\"content\":\"hi\"}", "hi"},
                {"{\"msgType\":\"1\"}", "[图片]"},
                {"{\"msgType\":\"2\"}", "[音频]"},
                {"{\"msgType\":\"3\"}", "[视频]"},
                {"{\"msgType\":\"4\"}", "[文件]"},
                {"{\"msgType\":\" 5\",\"content\":{\"type\":2,\"msg\":\"x\"}}", "[位置]"},
                {"{\"msgType\":\"5\",\"content\":{\"type\":3,\"msg\":\"x\"}}", "[小卡片]"},
                {"{\"msgType\":\"5\",\"content\":{\"type\":4,\"msg\":\"x\"}}", "[订单卡片]"},
                {"{\"msgType\":\"5\",\"content\":{\"type\":2}}", ""},
                {"{\"msgType\":\"9\",\"content\":\"hi\"}", ""},
                {"{}", ""},
        };
        for (String[] c : cases) {
            // The JSON doubles as the assert message, so a failure names its case.
            assertEquals(c[0], c[1], service.getMessagePreview(SobotGsonUtil.gsonToBean(c[0], ChatMessageMsgModel.class)));
        }
    }

    @Test
    public void ignoresEmptyOrUnparsableMessagesAndLinkWithoutPort() throws Exception {
        // A link with no port: the test expects no connection attempt at all.
        ChannelEvent channel = start("127.0.0.1");
        app.sendBroadcast(new Intent("com.online.custom.msg").putExtra("msgContent", ""));
        app.sendBroadcast(new Intent("com.online.custom.msg").putExtra("msgContent", "not json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastBroadcast("com.online.custom.new.msg"));
        // Waiting 300 ms with no frame shows that neither a login nor any other frame was sent.
        assertNull(server.frames.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(channel.isConnected());
    }
}
