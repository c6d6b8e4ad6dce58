/*
 * Gson reads the type field, which stays 0 when the JSON lacks it.
 */
package com.sobot.common.socket.module;

/**
 * The object content of a chat message of msgType 5.
 */
public class ChatMessageObjectModel {
    private int type;

    public int getType() {
        return type;
    }
}
