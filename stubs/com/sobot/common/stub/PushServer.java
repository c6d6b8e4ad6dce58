/*
 * Binds to loopback only. An acceptor daemon thread registers each client and gives it a reader
 * daemon thread, and a client whose read or write fails is removed from the list, so later pushes
 * skip it.
 */
package com.sobot.common.stub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for the vendor's push server, which can't be had here. It speaks the channel's frame
 * format (1 byte type, 4-byte big-endian length, UTF-8 text), prints each frame a client sends as
 * "type text", and pushes text to every connected client as a type-3 frame.
 *
 * By hand: java stubs/com/sobot/common/stub/PushServer.java PORT, then type a line to push it.
 */
public class PushServer {
    /** Each frame received, as printed. */
    public final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public PushServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "PushServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread reader = new Thread(() -> read(client), "PushServer-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                int type = in.readUnsignedByte();
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                String frame = type + " " + new String(text, StandardCharsets.UTF_8);
                System.out.println(frame);
                frames.add(frame);
            }
        } catch (IOException e) {
            clients.remove(client);
        }
    }

    /** Sends text to every connected client as a type-3 frame. */
    public void push(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = ByteBuffer.allocate(5 + bytes.length).put((byte) 3).putInt(bytes.length).put(bytes).array();
        for (Socket client : clients) {
            try {
                client.getOutputStream().write(frame);
            } catch (IOException e) {
                clients.remove(client);
            }
        }
    }

    /** Drops every client's connection, as a server going away does. */
    public void dropClients() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
    }

    public void close() throws IOException {
        dropClients();
        server.close();
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(Integer.parseInt(args[0]));
        System.out.println("listening on 127.0.0.1:" + server.getPort());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            server.push(line);
        }
        server.close();
    }
}
