/*
 * Hands out a new, unconnected TcpChannel on every call.
 */
package com.sobot.common.socket.channel;

public class ChannelFactory {

    public static TcpChannel create() {
        return new TcpChannel();
    }
}
