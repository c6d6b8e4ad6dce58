package com.sobot.common.socket.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What a client bound to SobotTCPServer can do with the channel. The service runs in the app's
 * process, so the IBinder a client gets is a ChannelEvent itself.
 */
public interface ChannelEvent extends IInterface {

    void basicTypes(int code, long corpId, boolean flag, float float1,
                    double double1, String msgStr) throws RemoteException;

    void connect(String userId, String companyId, String puid, int type) throws RemoteException;

    void sendMessage(String msg) throws RemoteException;

    void disconnectChannel() throws RemoteException;

    boolean isConnected() throws RemoteException;

    abstract class ChannelServiceStub extends Binder implements ChannelEvent {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
