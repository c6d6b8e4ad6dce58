/*
 * Runs one push connection at a time. connect starts a thread that opens the socket, logs in,
 * publishes the socket and then reads frames into the callback, while send queues writes on a
 * single writer thread. The socket field, guarded by this object's lock, is the shared state. Only
 * a successful release clears it, and only that caller reports onClosed, so each connection is
 * reported closed at most once.
 */
package com.sobot.common.socket.channel;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The client side of the push channel. Each frame, both ways, is 1 byte type, a 4-byte big-endian
 * length and that many bytes of UTF-8 text. Connecting and reading run on a thread of their own,
 * and writes on another, so no call blocks the caller.
 */
public class TcpChannel {
    /**
     * A host that does not answer within these milliseconds ends in onConnectFailed.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int TYPE_LOGIN = 1;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** One thread at most, so frames go out in order; it ends when idle. */
    private final ExecutorService writer =
            new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Holds the published connection, or null. Only open sets it and only release clears it, both
     * under this lock.
     */
    private Socket socket;
    private ConnectionCallback callback;

    /**
     * Connects, logs in with payload and reads frames until closed. A new connection replaces an
     * open one.
     */
    public void connect(final String host, final int port, final String payload, final ConnectionCallback callback) {
        // Each call starts a new thread, which then stays on as that connection's reader until the
        // socket closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                open(host, port, payload, callback);
            }
        }, "TcpChannel").start();
    }

    private void open(String host, int port, String payload, ConnectionCallback callback) {
        Socket s = new Socket();
        DataInputStream in;
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            in = new DataInputStream(s.getInputStream());
            // The login frame goes out before the socket is published, so no frame from send can
            // get ahead of it or interleave with it.
            write(s, TYPE_LOGIN, payload);
        } catch (IOException e) {
            closeQuietly(s);
            callback.onConnectFailed();
            callback.onClosed(2, String.valueOf(e.getMessage()));
            return;
        }
        Socket old;
        // The old socket's reader then fails, but its release finds that socket no longer current,
        // so a replaced connection reports no onClosed.
        synchronized (this) {
            old = socket;
            socket = s;
            this.callback = callback;
        }
        if (old != null) {
            closeQuietly(old);
        }
        callback.onConnected();
        try {
            while (true) {
                // The frame's type byte is read and dropped; only the text reaches the callback.
                in.readByte();
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                callback.onMessage(new String(text, UTF_8));
            }
        } catch (IOException e) {
            // This is true only while s is still current, so after close() or a replacement
            // nothing more is reported here.
            if (release(s)) {
                callback.onClosed(3, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Writes one frame on the open connection.
     */
    public void send(final int type, final String text) {
        final Socket s;
        synchronized (this) {
            s = socket;
        }
        // With no connection open, the frame is dropped, not queued.
        if (s == null) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    write(s, type, text);
                } catch (IOException e) {
                    // Closing here makes the reader thread get an IOException, which it reports as
                    // onClosed with reason 3.
                    closeQuietly(s);
                }
            }
        });
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    public void close() {
        ConnectionCallback cb;
        synchronized (this) {
            cb = callback;
            // When nothing is open, close makes no callback at all.
            if (!release(socket)) {
                return;
            }
        }
        cb.onClosed(1, "closed");
    }

    /**
     * Closes s if it is the open connection; true when it was.
     */
    private synchronized boolean release(Socket s) {
        if (s == null || s != socket) {
            return false;
        }
        socket = null;
        closeQuietly(s);
        return true;
    }

    private static void write(Socket s, int type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        // For the text "hi" this makes 7 bytes: the type, then 0,0,0,2, then the two letters.
        s.getOutputStream().write(ByteBuffer.allocate(5 + bytes.length)
                .put((byte) type).putInt(bytes.length).put(bytes).array());
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
