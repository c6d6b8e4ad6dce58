/*
 * Events from a TcpChannel: a failed connect reports onConnectFailed first and then onClosed with
 * reason 2.
 */
package com.sobot.common.socket.channel;

/**
 * What a TcpChannel reports, on its own thread.
 */
public interface ConnectionCallback {

    void onConnected();

    void onMessage(String message);

    /**
     * @param reason 1 closed by close(), 2 could not connect, 3 lost while open
     */
    void onClosed(int reason, String msg);

    void onConnectFailed();
}
