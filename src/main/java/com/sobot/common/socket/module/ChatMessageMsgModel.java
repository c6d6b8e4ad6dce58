/*
 * Gson fills both fields. content is an Object, so it takes whatever JSON shape arrives: text, or
 * a nested object.
 */
package com.sobot.common.socket.module;

/**
 * The chat message inside a pushed message.
 */
public class ChatMessageMsgModel {
    private String msgType;
    private Object content;

    public String getMsgType() {
        return msgType;
    }

    public Object getContent() {
        return content;
    }
}
