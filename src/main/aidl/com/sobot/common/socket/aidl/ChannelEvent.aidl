package com.sobot.common.socket.aidl;

/**
 * What a client bound to SobotTCPServer can do with the channel.
 */
interface ChannelEvent {
    void basicTypes(int code, long corpId, boolean flag, float float1,
            double double1, String msgStr);

    void connect(String userId, String companyId, String puid, int type);

    void sendMessage(String msg);

    void disconnectChannel();

    boolean isConnected();
}
