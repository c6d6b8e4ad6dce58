/*
 * Runs a long-lived Android service that keeps one TCP channel open to a chat server, reconnects
 * it when it drops, and turns pushed messages into notifications and in-app broadcasts. Connect
 * requests arrive by start intent, by the bound ChannelEvent binder or by a package-scoped
 * broadcast, and all of them end in connectChannel, which stores a JSON login payload and calls
 * openChannel. The channel callbacks drive two timers: a reconnect timer that replays the stored
 * payload, and a heartbeat timer that checks the link every two minutes. Frames read from the
 * channel are rebroadcast inside the package and come back through MyMessageReceiver, which
 * parses, caches and notifies. disconnect clears the stored payload, and every reconnect path
 * needs that payload.
 */
package com.sobot.common.socket.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sobot.common.gson.SobotGsonUtil;
import com.sobot.common.socket.MsgCacheManager;
import com.sobot.common.socket.NotificationHelper;
import com.sobot.common.socket.aidl.ChannelEvent;
import com.sobot.common.socket.module.ChatMessageMsgModel;
import com.sobot.common.socket.module.ChatMessageObjectModel;
import com.sobot.common.socket.module.PushMessageModel;
import com.sobot.common.utils.SobotLogUtils;
import com.sobot.common.utils.SobotSPUtils;
import com.sobot.common.utils.SobotUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State here is shared between the main thread, the channel callbacks and two Timer threads;
 * scheduleReconnect, disconnect, connectChannel and cancelReconnect are synchronized on this
 * instance, the heartbeat methods are not.
 */
public class SobotTCPServer extends Service {

    private MyMessageReceiver receiver;

    /**
     * True from the moment a reconnect timer is scheduled until cancelReconnect runs; while set,
     * scheduleReconnect will not start a second timer and sendMessage drops outgoing text.
     */
    private boolean reconnecting = false;
    /**
     * Keeps startHeartbeat from creating a second timer; only stopHeartbeat clears it.
     */
    private boolean heartbeatRunning = false;
    private Timer mReconnectTimer = null;
    private TimerTask mReconnectTask = null;
    /**
     * Set to null in onDestroy, which is why the binder and some callbacks test it for null.
     */
    private TcpChannel channel = ChannelFactory.create();
    private Timer heartbeatTimer = null;
    private TimerTask heartbeatTask = null;
    /**
     * JSON login payload from the last connectChannel; the reconnect timer replays it, and
     * scheduleReconnect does nothing while it is null or empty.
     */
    private String pendingPayload;
    private String userId;
    private String sessionId;
    /**
     * Last id handed out by nextMsgId, kept within 1 to 999.
     */
    private int msgCounter = 0;
    /**
     * Links taken from the last start intent or connect broadcast; either may be null, in which
     * case openChannel falls back to the stored preferences.
     */
    private String backupWsLink;
    private String defaultWsLink;
    /**
     * Set just before channel.connect and cleared by onConnected, onConnectFailed or onClosed;
     * while it is true openChannel returns at once, so overlapping reconnect ticks do not start a
     * second connect.
     */
    private boolean connecting = false;

    public SobotTCPServer() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them act on this service's single channel.
        return new ChannelBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering before any start command means connect and disconnect broadcasts, and the
        // service's own rebroadcast frames, are handled for the whole life of the service.
        registerReceivers();
        promoteToForeground();
        SobotLogUtils.i("-----SobotTCPServer-----");

    }

    /**
     * 辅助服务，配合startForeground使用
     */
    public static class AssistService extends Service {
        /**
         * Exposes the helper instance so the connection callback can call startForeground on it
         * directly.
         */
        public class AssistBinder extends Binder {
            public AssistService getService() {
                return AssistService.this;
            }

        }

        @Override
        public IBinder onBind(Intent intent) {
            SobotLogUtils.d("AssistService: onBind()");
            return new AssistBinder();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            SobotLogUtils.d("AssistService: onDestroy()");
        }
    }

    private class AssistConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because this connection is only ever bound to AssistService, in
            // promoteToForeground.
            AssistService.AssistBinder binder = (AssistService.AssistBinder) service;
            Service innerService = binder.getService();
            // Both services post a notification under the same NOTIFICATION_ID, then the helper
            // leaves the foreground, removing its notification, and is unbound. Clearing
            // assistConnection lets a later promoteToForeground build a fresh connection.
            startForeground(NOTIFICATION_ID, buildNotification());
            innerService.startForeground(NOTIFICATION_ID, buildNotification());
            innerService.stopForeground(true);
            unbindService(assistConnection);
            assistConnection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SobotLogUtils.i("-----SobotTCPServer-----");
        // The intent is null when the system restarts the service without one; nothing is
        // connected in that case.
        if (intent != null) {
            String aid = intent.getStringExtra("aid");
            String companyId = intent.getStringExtra("companyId");
            int userType = intent.getIntExtra("userType", 0);
            String puid = intent.getStringExtra("puid");
            backupWsLink = intent.getStringExtra("wslinkBak");
            defaultWsLink = intent.getStringExtra("wslinkDefault");
            // The "aid" and "companyId" extras go into the userId and sessionId parameters of
            // connectChannel.
            connectChannel(aid, companyId, puid, userType);
        }
        // START_REDELIVER_INTENT makes the system redeliver the last start intent after killing
        // the service, so the same extras connect the channel again.
        return START_REDELIVER_INTENT;
    }

    public class ChannelBinder extends ChannelEvent.Stub {

        @Override
        public void basicTypes(int code, long corpId, boolean flag, float float1,
                               double double1, String msgStr) throws RemoteException {
        }

        @Override
        public void connect(String userId, String companyId, String puid, int type) {
            connectChannel(userId, companyId, puid, type);
        }

        @Override
        public void sendMessage(String msg) {
            // Messages are dropped silently, with no error to the caller, when empty, when the
            // channel is down, or while a reconnect is running.
            if (!TextUtils.isEmpty(msg) && channel.isConnected() && !reconnecting) {
                channel.send(3, msg);
            }
        }

        @Override
        public void disconnectChannel() {
            disconnect();
        }

        @Override
        public boolean isConnected() throws RemoteException {
            // The null check covers calls that arrive after onDestroy has cleared the channel.
            return channel != null && channel.isConnected();
        }

    }

    @Override
    public void onDestroy() {
        // Unregistering first stops broadcasts from reaching the receiver during teardown;
        // disconnect must run before the field is nulled because it calls close on the channel.
        unregisterReceiver(receiver);
        disconnect();
        stopForeground(true);
        this.channel = null;
        super.onDestroy();
    }

    /**
     * Picks a host:port link and starts an asynchronous connect with the given payload. The result
     * arrives only through the callback, which updates connecting, the heartbeat and the reconnect
     * timer. With no network it does nothing and schedules nothing.
     */
    private void openChannel(String payload) {

        if(this.connecting){
            return;
        }

        if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {

            try {
                // 优先使用默认连接地址，为空时使用缓存的地址，最后使用备用地址
                String defaultLink = defaultWsLink;
                // A non-empty link from the intent is used as is. Otherwise the stored default is
                // tried, then the stored backup, and the backup link from the intent is consulted
                // only when both stored values are empty.
                if (TextUtils.isEmpty(defaultLink)) {
                    defaultLink = SobotSPUtils.getInstance().getString("wslink_default", "");
                    if (TextUtils.isEmpty(defaultLink)) {
                        defaultLink = SobotSPUtils.getInstance().getString("wslink_bak", "");
                    }
                    if (TextUtils.isEmpty(defaultLink) && !TextUtils.isEmpty(backupWsLink)) {
                        defaultLink = backupWsLink;
                    }
                }
                // The link must be exactly a host and a port joined by one colon. An empty link or
                // one without a port splits to length 1 and returns before connecting is set. A
                // non-numeric port throws and is logged by the catch below.
                String host_port[] = defaultLink.split(":");
                if (host_port.length != 2) {
                    return;
                }
                connecting = true;
                this.channel.connect(host_port[0], Integer.parseInt(host_port[1]), payload,new ConnectionCallback() {

                    @Override
                    public void onConnected() {
                        SobotLogUtils.i("打开通道！success!");
                        connecting = false;
                        stopHeartbeat();
                        cancelReconnect();
                        startHeartbeat();
                    }

                    @Override
                    public void onMessage(String message) {
                        SobotLogUtils.i("payload:" + message);
                        if(channel!=null){
                            Intent intent = new Intent();
                            intent.setAction("com.online.custom.msg");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setPackage(getPackageName());
                            intent.putExtra("msgContent", message);
                            SobotUtils.getApp().sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onClosed(int reason, String msg) {
                        SobotLogUtils.i("code:" + reason);
                        connecting = false;
                        switch (reason) {
                            case 1:
                                SobotLogUtils.i("通道正常关闭。。。。");
                                break;
                            case 2: // 重连
                                SobotLogUtils.i("通道连接不上。。。。");
                                if (!TextUtils.isEmpty(pendingPayload) && !channel.isConnected() && NetworkHelper.isNetworkAvailable(getApplicationContext())) {
                                    scheduleReconnect();
                                }
                                break;
                            case 3:
                                SobotLogUtils.i("通道丢失！");
                                // 退出当前连接，开始重连
                                if (channel.isConnected()) {
                                    channel.close();
                                }
                                scheduleReconnect();
                                break;
                            default:
                                SobotLogUtils.i("通道关闭，请检查网络！");
                                if (channel != null && channel.isConnected()) {
                                    channel.close();
                                }
                                scheduleReconnect();
                                break;
                        }
                    }

                    @Override
                    public void onConnectFailed() {
                        connecting = false;
                    }
                });
            } catch (Exception e) {
                SobotLogUtils.e("", e);
            }
        }
    }

    /**
     * 重连重试次数
     */
    private int retryCount = 0;

    /**
     * Starts a repeating timer that calls openChannel with the stored payload until onConnected,
     * disconnect or a connectivity change cancels it. It refuses when the network is down, a
     * reconnect is already running, no payload is stored or the channel is connected, so at most
     * one reconnect timer runs.
     */
    private synchronized void scheduleReconnect() {
        if(!NetworkHelper.isNetworkAvailable(getApplicationContext())){
            return;
        }
        if (!this.reconnecting && !TextUtils.isEmpty(pendingPayload) && !channel.isConnected()) {// 如果有网的话，非正常断开情况下进行重连操作，否则等待网络重连
            SobotLogUtils.i("开启重连");
            reconnecting = true;

            // A stale timer or task from an earlier round is cancelled before the new one is
            // created.
            if (this.mReconnectTimer != null) {
                this.mReconnectTimer.cancel();
                this.mReconnectTimer = null;
            }
            if (this.mReconnectTask != null) {
                this.mReconnectTask.cancel();
                this.mReconnectTask = null;
            }

            mReconnectTimer = new Timer();
            mReconnectTask = new TimerTask() {
                @Override
                public void run() {
                    SobotLogUtils.i("重连中");
                    openChannel(pendingPayload);
                }
            };

            // Scheduling at t = 0 gives attempts at 2.3 s, 12.3 s, 22.3 s and so on; openChannel
            // skips any tick that finds a connect still in progress.
            mReconnectTimer.schedule(mReconnectTask, 2300, 10000);

        }
    }

    /**
     * Closes the channel if it is open and forgets the payload and ids, so scheduleReconnect and
     * the reconnect branches in onClosed stay inactive until connectChannel runs again.
     */
    private synchronized void disconnect() {
        if (channel != null && channel.isConnected()) {
            channel.close();
        }
        pendingPayload = null;
        userId = null;
        sessionId = null;
        stopHeartbeat();
        cancelReconnect();
    }

    /**
     * 连接
     */
    private synchronized void connectChannel(String userId, String sessionId,
                                             String puid, int userType) {

        // The payload has the keys u, s, puid, msgId and t; it is stored as pendingPayload for
        // later reconnects before the channel is opened. A JSONException returns early, leaving
        // the earlier payload and ids as they were. If a connect is already in progress,
        // openChannel returns without connecting, and the new payload is only used by a later
        // attempt.
        JSONObject payload = new JSONObject();
        try {
            payload.put("u", userId);
            payload.put("s", sessionId);
            payload.put("puid", puid);
            payload.put("msgId", NetworkHelper.createMsgId(userId));
            payload.put("t", userType);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        SobotLogUtils.i("puid=====" + puid);
        pendingPayload = payload.toString();
        this.userId = userId;
        this.sessionId = sessionId;
        openChannel(pendingPayload);

    }

    /**
     * Drops the reconnect timer and task and clears reconnecting, which scheduleReconnect requires
     * to be false before it schedules again.
     */
    private synchronized void cancelReconnect() {

        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer = null;
        }
        if (mReconnectTask != null) {
            mReconnectTask.cancel();
            mReconnectTask = null;
        }

        reconnecting = false;
        retryCount = 0;
    }

    /**
     * Handles the four actions added in registerReceivers: connectivity changes, connect and
     * disconnect requests, and the frames this service rebroadcasts from the channel.
     */
    public class MyMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            SobotLogUtils.i("广播是  :" + intent.getAction());

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // 如果收到有网的广播，立即进行重连操作,如果有断开则立即开启重连
                if (!NetworkHelper.isNetworkAvailable(getApplicationContext())) {
                    // With no network the channel is closed and both timers are stopped, with no
                    // retry; the next connectivity broadcast that finds a network starts the
                    // reconnect.
                    SobotLogUtils.i("没有网络");
                    if (channel.isConnected()) {
                        channel.close();
                    }
                    stopHeartbeat();
                    cancelReconnect();
                } else {
                    SobotLogUtils.i("有网络");
                    // cancelReconnect must come before scheduleReconnect, because a reconnect left
                    // running would make scheduleReconnect return without starting a fresh one.
                    stopHeartbeat();
                    cancelReconnect();
                    scheduleReconnect();
                }
            } else if ("sobot_custome_disconnchannel".equals(intent.getAction())) {
                disconnect();
            } else if ("sobot_custome_connchannel".equals(intent.getAction())) {
                String aid = intent.getStringExtra("aid");
                String companyId = intent.getStringExtra("companyId");
                int userType = intent.getIntExtra("userType", 0);
                String puid = intent.getStringExtra("puid");
                // The links given here replace the stored ones even when the extras are missing;
                // that makes them null and sends openChannel to its stored fallbacks.
                backupWsLink = intent.getStringExtra("wslinkBak");
                defaultWsLink = intent.getStringExtra("wslinkDefault");

                connectChannel(aid, companyId, puid, userType);

            } else if ("com.online.custom.msg".equals(intent.getAction())) {
                //推送消息内容
                String msgContent = intent.getStringExtra("msgContent");
                SobotLogUtils.i("-----推送消息内容------" + msgContent);
                //消息内容为空时不处理
                if (TextUtils.isEmpty(msgContent)) {
                    return;
                }
                // A null result from parsing skips every step below.
                PushMessageModel model = SobotGsonUtil.gsonToBean(msgContent, PushMessageModel.class);
                // The message is cached before the notification and the broadcast, so the unread
                // total sent below already counts it.
                if (model != null && model.getType() == 103) {
                    //缓存推送信息
                    MsgCacheManager.getInstance().addPushMessageModel(model);
                }

                if (model != null && model.getType() == 109) {
                    // This type stores the string "2" under custom_kick_status; the model still
                    // goes to showNotification, which has no branch for this type.
                    SobotSPUtils.getInstance().put("custom_kick_status", "2");
                }

                //显示通知栏信息
                if (model != null) {
                    showNotification(model);
                }
                if (model != null && model.getType() == 103) {
                    // The broadcast is scoped to this package and carries the unread total, the
                    // raw JSON and the preview text from getMessagePreview.
                    Intent newMsgIntent = new Intent();
                    newMsgIntent.setAction("com.online.custom.new.msg");
                    newMsgIntent.setPackage(getPackageName());
                    newMsgIntent.putExtra("noReadCount",
                            MsgCacheManager.getInstance().getTotalUnReadMsgCount()); // 未读消息总数
                    newMsgIntent.putExtra("msgContentJson", msgContent); // 消息Json
                    newMsgIntent.putExtra("msgContent", getMessagePreview(model
                            .getMessage()));
                    SobotUtils.getApp().sendBroadcast(newMsgIntent);
                }
            }
        }
    }

    /**
     * 根据推送消息显示通知栏信息
     *
     * @param model
     */
    private void showNotification(PushMessageModel model) {
        // The flag defaults to false, so no notification is shown until true has been stored.
        boolean showNoti = SobotSPUtils.getInstance().getBoolean("sobot_notification_flag_chat", false);
        // && binds tighter than ||, so this returns when the app is in the foreground with the
        // screen unlocked, or when the flag is off. A backgrounded app or a locked screen lets the
        // notification through.
        if (NetworkHelper.isAppInForeground(getApplicationContext()) && !NetworkHelper.isScreenLocked(getApplicationContext()) || !showNoti) {
            return;
        }
        //获取通知栏的设置，如果不是true代表关闭
        String allowNotification = SobotSPUtils.getInstance().getString("allow_notification", "true");
        // Any stored value other than the exact string "true" turns notifications off.
        if (!allowNotification.equals("true")) {
            return;
        }

        String title = "云帆客服提示";
        String uname = "用户";
        if (!TextUtils.isEmpty(model.getUname())) {
            uname = model.getUname();
        }
        // Names longer than 10 characters keep only their first 10; a missing name falls back to
        // the default.
        if (uname.length() > 10) {
            uname = uname.substring(0, 10);
        }

        // Each type builds its own text and passes 3, 1 or 2 as the last argument; types without a
        // branch show nothing.
        if (model.getType() == 108) {
            String content = uname + "已下线";
            NotificationHelper.showMessageNotification(getApplicationContext(), title, content, content, nextMsgId(), 3);
        } else if (model.getType() == 102) {
            if (model.getChatType() == 0) {
                String content = uname + "已上线";
                NotificationHelper.showMessageNotification(getApplicationContext(), title, content, content, nextMsgId(), 1);
            } else {
                // Any chatType other than 0 builds the transfer text with the agent name from
                // getAname.
                String content = "客服" + model.getAname() + "将用户" + uname + "转接给您";
                NotificationHelper.showMessageNotification(getApplicationContext(), title, content, content, nextMsgId(), 2);
            }
        } else if (model.getType() == 103) {
            // A message of this type with no message body shows no notification.
            if (model.getMessage() != null) {
                SobotLogUtils.i("result.getMsgType():" + (model.getMsgType()));
                String content = getMessagePreview(model.getMessage());
                NotificationHelper.showMessageNotification(getApplicationContext(), title, content, content, nextMsgId(), 2);
            }

        } else if (model.getType() == 110) {
            // This type is shown only when count is positive and reduce is exactly "0".
            if (model.getCount() > 0 && "0".equals(model.getReduce())) {
                String queueContent = uname + ":排队";
                NotificationHelper.showMessageNotification(getApplicationContext(), title, queueContent, queueContent, nextMsgId(), 2);
            }
        }
    }

    /**
     * Returns the text of a text message and a bracketed label for the other types. A null model,
     * an empty type or an unknown type gives an empty string. Types 0 to 4 must match exactly, but
     * 5 is compared after trimming, so " 5" reaches the last branch while " 0" gives "".
     */
    public String getMessagePreview(ChatMessageMsgModel messageModel) {
        String content = "";
        if (messageModel == null || TextUtils.isEmpty(messageModel.getMsgType())) {
            return content;
        }
        if ("0".equals(messageModel.getMsgType())) {// 文本消息类型，直接显示文本
            if (messageModel.getContent() != null) {
                // For text messages getContent is expected to hold a String, since the cast fails
                // for any other object.
                content = (String) messageModel.getContent();
            }
        } else if ("1".equals(messageModel.getMsgType())) {// 图片
            content = "[图片]";
        } else if ("2".equals(messageModel.getMsgType())) {// 音频
            content = "[音频]";
        } else if ("3".equals(messageModel.getMsgType())) {// 视频
            content = "[视频]";
        } else if ("4".equals(messageModel.getMsgType())) {// 文件
            content = "[文件]";
        } else if ("5".equals(messageModel.getMsgType().trim())) { // type为5时,对content进行json解析
            ChatMessageObjectModel objectModel = null;
            if (messageModel.getContent() != null) {
                // The content is turned back into JSON and parsed only if that text contains "msg"
                // anywhere, as key or value; otherwise the preview stays empty.
                String msg = SobotGsonUtil.gsonString(messageModel.getContent());
                if (!TextUtils.isEmpty(msg) && msg.contains("msg")) {
                    objectModel = SobotGsonUtil.gsonToBean(msg, ChatMessageObjectModel.class);
                    if (objectModel != null) {
                        if (objectModel.getType() == 0) {
                            content = "";
                        } else if (objectModel.getType() == 1) {
                            content = "";
                        } else if (objectModel.getType() == 2) {// 位置消息类型
                            content = "[位置]";
                        } else if (objectModel.getType() == 3) {// 小卡片消息类型
                            content = "[小卡片]";
                        } else if (objectModel.getType() == 4) {// 订单卡片消息类型
                            content = "[订单卡片]";
                        }
                    }
                }
            }
        }
        return content;
    }

    /**
     * 消息的自增产生的id
     */
    private int nextMsgId() {
        // Cycles from 1 to 999: after 999 is returned, the next call resets to 0 and returns 1, so
        // ids repeat every 999 notifications.
        if (msgCounter == 999) {
            msgCounter = 0;
        }
        msgCounter++;
        return msgCounter;
    }

    //根据消息数量、业务类型组装预览文案
    private String buildPreviewText(String uname, int msgNum, PushMessageModel result, String msgPreview) {
        // For msgType 0 with msgNum 0 it shows the name and the content, or lastMsg when the
        // content is empty; name "A", empty content and lastMsg "hi" give "A:hi". Any other msgNum
        // uses the passed preview. Other types give fixed text, and unknown types depend only on
        // whether msgNum is 0.
        String previewNotice = "";
        if (result.getMsgType() == 0) {
            if (msgNum == 0) {
                previewNotice = uname + ":" + (TextUtils.isEmpty(result.getContent()) ? result.getLastMsg() : result.getContent());
            } else {
                previewNotice = uname + ":" + msgPreview;
            }
        } else if (result.getMsgType() == 1) {
            previewNotice = "发来一张图片";
        } else if (result.getMsgType() == 2) {
            previewNotice = "发来一段语音";
        } else if (result.getMsgType() == 9) {
            previewNotice = "用户" + result.getUname() + "申请语音";
        } else {
            if (msgNum == 0) {
                previewNotice = "[富文本]";
            } else {
                previewNotice = "您有一条新消息";
            }
        }
        return previewNotice;
    }


    private void registerReceivers() {

        // The receiver is created once and reused, so a second call registers the same instance
        // again.
        if (this.receiver == null) {
            this.receiver = new MyMessageReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        // 监听网络变化
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 监听用户通道连接
        intentFilter.addAction("sobot_custome_connchannel");
        // 监听用户断开通道
        intentFilter.addAction("sobot_custome_disconnchannel");
        // 注册收到消息广播
        intentFilter.addAction("com.online.custom.msg");
        // From API 33 the receiver is registered as not exported; older versions instead require
        // senders to hold a permission whose name is built from the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

    }

    /**
     * Checks isConnected every 120 s, first at 120 s, and calls scheduleReconnect when the channel
     * is down; it sends nothing on the channel.
     */
    private void startHeartbeat() {
        if (heartbeatRunning) {
            return;
        }
        heartbeatRunning = true;

        if (this.heartbeatTimer != null) {
            this.heartbeatTimer.cancel();
            this.heartbeatTimer = null;
        }
        if (this.heartbeatTask != null) {
            this.heartbeatTask.cancel();
            this.heartbeatTask = null;
        }

        heartbeatTimer = new Timer();
        heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                // A link lost silently 30 s after connecting is noticed at the 120 s tick, and the
                // first reconnect attempt follows 2.3 s later.
                if (!channel.isConnected()) {
                    scheduleReconnect();
                }
            }
        };

        heartbeatTimer.schedule(heartbeatTask, 1000 * 120, 1000 * 120);

    }

    /**
     * Clears heartbeatRunning along with the timer and task, which startHeartbeat needs before it
     * schedules again.
     */
    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        heartbeatRunning = false;
    }

    /**
     * 常量
     */
    // Notification的ID
    private final int NOTIFICATION_ID = 99998;

    // Notification Channel ID
    private static final String CHANNEL_ID = "sobot_custom_channel_id";
    // Notification Channel 名称
    private static final String CHANNEL_NAME = "重要通知";

    /**
     * 使用API startForeground升级服务优先级
     */
    public void promoteToForeground() {

        // Below API 18 and from API 25 onward the service enters the foreground directly. On 18
        // through 24 it binds AssistService and finishes in AssistConnection.onServiceConnected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            if (null == assistConnection) {
                assistConnection = new AssistConnection();
            }
            // BIND_AUTO_CREATE creates the helper if it is not running; the foreground state is
            // reached only when the connection callback fires.
            bindService(new Intent(this, AssistService.class), this.assistConnection, Service.BIND_AUTO_CREATE);
        }

    }

    /**
     * 绑定辅助服务的连接
     */
    private AssistConnection assistConnection;

    /**
     * On API 26 and above it creates or updates the channel with default importance before
     * building, because notifications there must name a channel. It returns null if the
     * notification manager is unavailable, and a bare Notification on older versions.
     */
    private Notification buildNotification() {
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT));
                notification = builder.build();
            }
        } else {
            notification = new Notification();
        }
        return notification;
    }

    /**
     * Callback type that receives a ChannelEvent.
     */
    public interface ChannelListener {
        void onChannelEvent(ChannelEvent channelEvent);
    }

    private PowerManager.WakeLock wakeLock = null;

}
