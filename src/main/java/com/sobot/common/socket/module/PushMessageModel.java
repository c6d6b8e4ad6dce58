/*
 * A read-only bean that Gson fills by reflection, so the field names must match the JSON keys.
 * Keys that are absent leave the ints at 0 and the objects null.
 */
package com.sobot.common.socket.module;

/**
 * A message pushed over the channel, filled by Gson from its JSON.
 */
public class PushMessageModel {
    private int type;
    private String uname;
    private String aname;
    private int chatType;
    /**
     * A nested object parsed into ChatMessageMsgModel. Its msgType is a String, unlike the int
     * msgType on this class.
     */
    private ChatMessageMsgModel message;
    private int msgType;
    private int count;
    private String reduce;
    private String content;
    private String lastMsg;

    public int getType() {
        return type;
    }

    public String getUname() {
        return uname;
    }

    public String getAname() {
        return aname;
    }

    public int getChatType() {
        return chatType;
    }

    public ChatMessageMsgModel getMessage() {
        return message;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getCount() {
        return count;
    }

    public String getReduce() {
        return reduce;
    }

    public String getContent() {
        return content;
    }

    public String getLastMsg() {
        return lastMsg;
    }
}
