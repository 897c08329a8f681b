package com.lorvevan.wukongim.message;

import com.lorvevan.wukongim.entity.WKChannelType;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.api.ApiServer;
import stubs.im.ImServer;
import wkim.protocol.BasePacket;
import wkim.protocol.ConnectPacket;
import wkim.protocol.PacketCodec;
import wkim.protocol.RecvPacket;
import wkim.protocol.SendPacket;

/** A second client of the IM stand-in on a plain socket speaking the same codec, logged in as uid. */
public final class ImPeer implements AutoCloseable {
    /**
     * A field initializer runs before the constructor body, so the socket is already connected
     * when the login is written; with nothing listening on the port, construction fails at once.
     */
    final Socket socket = new Socket(InetAddress.getLoopbackAddress(), ImServer.PORT);
    public final BlockingQueue<BasePacket> received = new LinkedBlockingQueue<>();
    private int seq;

    public ImPeer(ImServer server, String uid) throws Exception {
        ConnectPacket login = new ConnectPacket();
        login.uid = uid;
        login.token = ApiServer.issueSession(uid);
        write(login);
        Thread reader = new Thread(() -> {
            PacketCodec codec = new PacketCodec();
            byte[] buffer = new byte[4096];
            try (InputStream in = socket.getInputStream()) {
                // The loop stops at end of stream, where read gives -1. Any IOException, including
                // the one a blocked read gets when close shuts the socket, ends the thread
                // quietly.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    // Only the n bytes just read are passed on, because the buffer is reused and
                    // its tail still holds older data. The codec keeps partial packets between
                    // reads.
                    codec.append(Arrays.copyOf(buffer, n));
                    for (BasePacket p = codec.next(); p != null; p = codec.next()) if (p instanceof RecvPacket) received.add(p);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Polls up to 500 times at 20 ms, about 10 seconds in all.
        for (int i = 0; i < 500 && !server.isOnline(uid); i++) Thread.sleep(20);
        if (!server.isOnline(uid)) throw new IllegalStateException(uid + " not logged in");
    }

    /** Sends a personal message to the uid to. */
    public void send(String to, JSONObject payload) throws IOException {
        SendPacket packet = new SendPacket();
        // The increment comes before use, so the first message carries clientSeq 1.
        packet.clientSeq = ++seq;
        packet.clientMsgNo = "peer-" + System.nanoTime();
        packet.channelID = to;
        packet.channelType = WKChannelType.PERSONAL;
        packet.payload = payload.toString();
        write(packet);
    }

    private void write(BasePacket packet) throws IOException {
        socket.getOutputStream().write(PacketCodec.encode(packet));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
