/*
 * Holds every pushed message added through the one shared instance for as long as the process
 * lives. The unread count is simply how many have been added, since nothing here removes any.
 */
package com.sobot.common.socket;

import com.sobot.common.socket.module.PushMessageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the new messages pushed to this app.
 */
public class MsgCacheManager {
    private static final MsgCacheManager INSTANCE = new MsgCacheManager();

    private final List<PushMessageModel> pushMessages = new ArrayList<>();

    public static MsgCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addPushMessageModel(PushMessageModel model) {
        pushMessages.add(model);
    }

    public synchronized int getTotalUnReadMsgCount() {
        return pushMessages.size();
    }
}
