/*
 * Stands in for the app's IM server (TCP, port 5100, reached under the IM host name through the
 * hosts file). It speaks the SDK's own codec (wkim.protocol): login for a uid and a token that the
 * API stand-in issued, pong for ping, a send-ack with the client sequence and a server message id
 * and sequence for each send, delivery of every message (CMDs are messages of type 99) to the
 * other connected uids, delivery of a message from the server side (deliver; one the API sends on a
 * user's behalf reaches that user's link too), and kick. State is in memory.
 */
package stubs.im;

import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.manager.MsgManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;

import stubs.api.ApiServer;

import wkim.protocol.BasePacket;
import wkim.protocol.ConnackPacket;
import wkim.protocol.ConnectPacket;
import wkim.protocol.KickPacket;
import wkim.protocol.PacketCodec;
import wkim.protocol.PingPacket;
import wkim.protocol.PongPacket;
import wkim.protocol.RecvPacket;
import wkim.protocol.SendAckPacket;
import wkim.protocol.SendPacket;

public final class ImServer implements Closeable {
    public static final int PORT = 5100;
    private final ServerSocket server;
    private final BiPredicate<String, String> sessions;
    private final Map<String, Peer> online = new ConcurrentHashMap<>();
    private final AtomicLong messageSeq = new AtomicLong();

    /// sessions tells whether the API stand-in issued this token to this uid.
    public ImServer(int port, BiPredicate<String, String> sessions) throws IOException {
        this.sessions = sessions;
        server = bind(port);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Peer peer = new Peer(server.accept());
                    Thread reader = new Thread(peer, "im-stand-in-peer");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException ignored) {
                }
            }
        }, "im-stand-in");
        accept.setDaemon(true);
        accept.start();
        System.getProperties().put("stubs.im.deliver", (java.util.function.Consumer<String[]>) a -> deliver(a[0], a[1], a[2], true));
        // The API stand-in's call routes reach the server running now through this (JDK types
        // only, as each Robolectric sandbox loads its own copy of these classes).
        System.getProperties().put("stubs.im.deliverCmd", (java.util.function.BiConsumer<String, String[]>) (to, cmd) -> deliverCmd(cmd[0], to, cmd[1], cmd[2]));
    }

    /// deliver on the running IM stand-in of this JVM, for the API stand-in (any sandbox's copy of this class reaches it):
    /// a message sent on fromUID's behalf, so fromUID's own link gets it too, in its channel with toUID.
    @SuppressWarnings("unchecked")
    public static void deliverFromServer(String fromUID, String toUID, String payload) {
        Object deliver = System.getProperties().get("stubs.im.deliver");
        if (deliver != null) ((java.util.function.Consumer<String[]>) deliver).accept(new String[]{fromUID, toUID, payload});
    }

    /// Runs with the API stand-in in this JVM, since the sessions it issues live in this JVM.
    /// Another test JVM on this machine may hold the port for a while: wait for it, up to 60 s.
    private static ServerSocket bind(int port) throws IOException {
        for (int i = 0; ; i++) {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                return socket;
            } catch (BindException e) {
                if (i == 300) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ApiServer.start();
        new ImServer(PORT, ApiServer::checkToken);
        System.out.println("IM stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    public boolean isOnline(String uid) {
        return online.containsKey(uid);
    }

    /// Delivers a message of any content type (payload JSON with its type) from one uid to another's personal channel.
    public void deliver(String fromUID, String toUID, String payload) {
        deliver(fromUID, toUID, payload, false);
    }

    private void deliver(String fromUID, String toUID, String payload, boolean toSender) {
        long seq = messageSeq.incrementAndGet();
        RecvPacket recv = new RecvPacket();
        recv.messageID = String.valueOf(880000000L + seq);
        recv.messageSeq = seq;
        recv.clientMsgNo = "server-" + seq;
        recv.fromUID = recv.channelID = fromUID;
        recv.channelType = WKChannelType.PERSONAL;
        recv.timestamp = System.currentTimeMillis() / 1000;
        recv.payload = payload;
        ImApi.record(recv.messageID, payload);
        Peer peer = online.get(toUID);
        if (peer != null) peer.send(recv);
        Peer sender = toSender ? online.get(fromUID) : null;
        recv.channelID = toUID;
        if (sender != null) sender.send(recv);
    }

    /// Ends the uid's session: a kick packet, then the socket closes.
    public void kick(String uid, String reason) {
        Peer peer = online.remove(uid);
        if (peer == null) return;
        KickPacket kick = new KickPacket();
        kick.reason = reason;
        peer.send(kick);
        peer.close();
    }

    /// Closes the uid's socket without a word, as a lost network would.
    public void drop(String uid) {
        Peer peer = online.remove(uid);
        if (peer != null) peer.close();
    }

    /// Delivers a CMD (a type 99 message: cmd and its JSON param) from one uid to another, if online.
    public void deliverCmd(String fromUid, String toUid, String cmd, String paramJson) {
        Peer peer = online.get(toUid);
        if (peer == null) return;
        long seq = messageSeq.incrementAndGet();
        RecvPacket recv = new RecvPacket();
        recv.messageID = String.valueOf(880000000L + seq);
        recv.messageSeq = seq;
        recv.clientMsgNo = "cmd-" + seq;
        recv.fromUID = fromUid;
        recv.channelID = fromUid;
        recv.channelType = WKChannelType.PERSONAL;
        recv.timestamp = System.currentTimeMillis() / 1000;
        recv.payload = "{\"type\":" + MsgManager.CMD_TYPE + ",\"cmd\":" + com.alibaba.fastjson.JSON.toJSONString(cmd) + ",\"param\":" + paramJson + "}";
        peer.send(recv);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Peer peer : online.values()) peer.close();
        online.clear();
    }

    private void handle(Peer peer, BasePacket packet) {
        if (packet instanceof ConnectPacket) {
            ConnectPacket login = (ConnectPacket) packet;
            boolean ok = sessions.test(login.uid, login.token);
            ConnackPacket ack = new ConnackPacket();
            ack.status = (short) (ok ? 1 : 0);
            peer.send(ack);
            if (!ok) {
                peer.close();
                return;
            }
            peer.uid = login.uid;
            Peer old = online.put(login.uid, peer);
            if (old != null && old != peer) old.close();
        } else if (peer.uid == null) {
            peer.close();
        } else if (packet instanceof PingPacket) {
            peer.send(new PongPacket());
        } else if (packet instanceof SendPacket) {
            SendPacket send = (SendPacket) packet;
            long seq = messageSeq.incrementAndGet();
            SendAckPacket ack = new SendAckPacket();
            ack.clientSeq = send.clientSeq;
            ack.messageID = String.valueOf(880000000L + seq);
            ack.messageSeq = seq;
            ack.reasonCode = 1;
            peer.send(ack);
            ImApi.record(ack.messageID, send.payload);
            RecvPacket recv = new RecvPacket();
            recv.messageID = ack.messageID;
            recv.messageSeq = seq;
            recv.clientMsgNo = send.clientMsgNo;
            recv.fromUID = peer.uid;
            recv.channelType = send.channelType;
            recv.timestamp = System.currentTimeMillis() / 1000;
            recv.payload = send.payload;
            // A personal message goes to the uid it names and, seen from there, its channel is the
            // sender; any other channel goes to every other connected uid.
            for (Peer other : online.values()) {
                if (other == peer || (send.channelType == WKChannelType.PERSONAL && !other.uid.equals(send.channelID))) continue;
                recv.channelID = send.channelType == WKChannelType.PERSONAL ? peer.uid : send.channelID;
                other.send(recv);
            }
        }
    }

    private final class Peer implements Runnable {
        final Socket socket;
        final PacketCodec codec = new PacketCodec();
        volatile String uid;

        Peer(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            try (InputStream in = socket.getInputStream()) {
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    codec.append(Arrays.copyOf(buffer, n));
                    for (BasePacket packet = codec.next(); packet != null; packet = codec.next()) handle(this, packet);
                }
            } catch (IOException ignored) {
            }
            close();
        }

        synchronized void send(BasePacket packet) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(PacketCodec.encode(packet));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (uid != null) online.remove(uid, this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
