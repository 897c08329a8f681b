/*
 * The IM connection: asks WKNetworkPool for the IM address, dials it (TCP through xSocket, or the
 * WSS adapter for a wss:// node), logs in with the uid and token, pings, queues writes one at a
 * time, resends unacked messages after a login and reconnects after a drop. Every socket gets a
 * new session id; events of older sessions are dropped.
 */
package com.lorvevan.wukongim.message;

import com.chat.base.config.NetworkDirectory;
import com.chat.base.config.WKNetworkPool;
import com.lorvevan.wukongim.TeenNetworkPolicy;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.manager.MsgManager;
import com.lorvevan.wukongim.utils.DateUtils;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import org.xsocket.connection.IConnection;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.IDisconnectHandler;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.NonBlockingConnection;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import wkim.model.PendingMessage;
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
import wkim.util.SessionGuard;

public class ImConnection {
    static final String IM_HOST = "wss.beta.example";
    /**
     * IM_HOST and IM_PORT go, with the key "wk_im", to WKNetworkPool.selectIM. The dialed host and
     * port come from the node handed back in the callback.
     */
    static final int IM_PORT = 5100;
    /**
     * Heartbeat period. After a successful login the first ping runs 30 seconds later, then every
     * 30 seconds.
     */
    static final int PING_SECONDS = 30;
    /**
     * ping() raises missedPongs on each run and reconnects once it reaches 3. If nothing resets
     * the count, pings go out at 30, 60 and 90 s, and the run at 120 s tears down.
     */
    static final int MAX_MISSED_PONGS = 3;
    /**
     * A single daemon thread runs dials, pings, delayed reconnects and socket closes one after
     * another, so these never overlap each other. Being a daemon, it does not hold the process
     * open.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "wk-im-connection");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * 0 means no session. dial() sets it, teardown() clears it, and any event whose id differs
     * fails SessionGuard.isCurrent and is dropped.
     */
    public long activeSessionId;
    /**
     * Only ever incremented, so each dial gets an id that differs from every earlier one.
     */
    private long lastSessionId;
    /**
     * True from an accepted ConnackPacket until teardown(). send() uses it to choose between
     * writing now and connecting first.
     */
    private boolean loggedIn;
    /**
     * Exponent for the reconnect delay in reconnectNow(). A successful login resets it to 0.
     */
    private int retries;
    private ScheduledFuture<?> heartbeat;
    /// The token of a kicked or refused session; a new login (another token) may connect again.
    private String refusedToken;
    public volatile long lastPongSeconds;
    public volatile int missedPongs;
    /**
     * Keyed by clientSeq, so a second send with the same clientSeq replaces the first entry.
     * Entries survive teardown and are resent after the next login.
     */
    public final Map<Integer, PendingMessage> pendingAcks = new ConcurrentHashMap<>();

    public Timer routeTimer;
    /**
     * Each route request gets a fresh tag. routed() and dial() ignore any callback whose tag is
     * not the current one.
     */
    public String routeTag;
    public long routeStartSeconds;
    public String routeIp = "";
    public int routePort;
    /**
     * True while a route lookup or dial is pending. connect() refuses to start another in that
     * window.
     */
    public boolean routeRequested;

    /**
     * Guards the write fields below, apart from this object's monitor. When both are held, this is
     * taken first, then writeLock.
     */
    public final Object writeLock = new Object();
    /**
     * Paired with writeConnection so that onWriteFailed can ignore results from a socket that has
     * since been replaced.
     */
    public long writeSessionId;
    public INonBlockingConnection writeConnection;
    /**
     * flushWrites() only peeks, so the head packet stays queued while its write is in flight.
     */
    public final Queue<BasePacket> pendingWrites = new ConcurrentLinkedQueue<>();
    public boolean writeInProgress;

    public synchronized void connect() {
        WKIMApplication app = WKIMApplication.getInstance();
        // A token other than the refused one re-enables connecting. With refusedToken still null,
        // equals returns false, so connecting is re-enabled as well.
        if (!app.isCanConnect && !app.getToken().equals(refusedToken)) app.isCanConnect = true;
        // A pending route or a live session makes repeat calls, from send() or elsewhere, return
        // without dialing twice.
        if (!app.isCanConnect || TeenNetworkPolicy.isRestricted() || routeRequested || activeSessionId != 0
                || app.getUid().isEmpty() || app.getToken().isEmpty()) return;
        routeRequested = true;
        routeIp = "";
        routePort = 0;
        String tag = UUID.randomUUID().toString();
        routeTag = tag;
        routeStartSeconds = DateUtils.getInstance().getCurrentSeconds();
        Timer timer = new Timer("wk-im-route", true);
        routeTimer = timer;
        // The route timer first runs after 1 s and then every second until clearRouteTimer()
        // cancels it.
        timer.schedule(new RouteTimeoutTask(this, timer, tag), 1000, 1000);
        ConnectionManager.getInstance().setStatus(ConnectionManager.CONNECTING, "");
        // The tag travels with the callback so that a late answer to an older request is
        // discarded.
        WKNetworkPool.get().selectIM("wk_im", IM_HOST, IM_PORT, node -> routed(tag, node));
    }

    /// A null node leaves the route timer to give up and reconnect.
    private synchronized void routed(String tag, NetworkDirectory.Node node) {
        // Drops the answer if teardown() cleared routeRequested or a newer connect() replaced the
        // tag.
        if (node == null || !routeRequested || !tag.equals(routeTag)) return;
        routeIp = node.host;
        routePort = node.port;
        // Dialing happens on the executor, off the thread that delivered the route.
        executor.execute(() -> dial(tag, node));
    }

    private void dial(String tag, NetworkDirectory.Node node) {
        long session;
        synchronized (this) {
            if (!tag.equals(routeTag) || !routeRequested) return;
            // Clearing the flag here claims the route, so a second routed() call with the same tag
            // cannot dial again.
            routeRequested = false;
            session = activeSessionId = ++lastSessionId;
        }
        // The Reader is bound to this session id, so its packets and its disconnect are judged
        // against that id.
        Reader reader = new Reader(session);
        INonBlockingConnection wire;
        try {
            // Websocket nodes open through WssConnection with node.origin. Other nodes get a plain
            // TCP NonBlockingConnection.
            if (node.websocket()) {
                wire = WssConnection.open(node.origin);
                wire.setHandler(reader);
            } else {
                wire = new NonBlockingConnection(node.host, node.port, reader);
            }
            wire.setAutoflush(true);
            wire.setFlushmode(IConnection.FlushMode.ASYNC);
        } catch (IOException | RuntimeException e) {
            // On a failed open, the node is reported to the pool as failed, and disconnected()
            // schedules a reconnect only if this session is still current.
            notifyEvent("connect_failed", node.host, node.port, e.toString(), true);
            WKNetworkPool.get().failed(node);
            disconnected(session);
            return;
        }
        synchronized (this) {
            // Torn down while dialing: this socket belongs to no session.
            if (!SessionGuard.isCurrent(session, activeSessionId)) {
                executor.execute(() -> {
                    try {
                        wire.close();
                    } catch (IOException ignored) {
                    }
                });
                return;
            }
            // Installing the socket clears any leftover queue and in-flight flag from an earlier
            // socket before the login is queued.
            synchronized (writeLock) {
                writeSessionId = session;
                writeConnection = wire;
                pendingWrites.clear();
                writeInProgress = false;
            }
        }
        ConnectPacket login = new ConnectPacket();
        login.uid = WKIMApplication.getInstance().getUid();
        login.token = WKIMApplication.getInstance().getToken();
        // The login is the first packet on the fresh queue. enqueue() drops it if teardown() ran
        // in the meantime.
        enqueue(login);
    }

    public void onLoginStatus(short status, long sessionId) {
        synchronized (this) {
            // A connack from an older socket is ignored.
            if (!SessionGuard.isCurrent(sessionId, activeSessionId)) return;
            if (status != 1) {
                // A refused login does not retry with the same token.
                WKIMApplication.getInstance().isCanConnect = false;
                refusedToken = WKIMApplication.getInstance().getToken();
                teardown();
            } else {
                loggedIn = true;
                retries = 0;
                lastPongSeconds = DateUtils.getInstance().getCurrentSeconds();
                missedPongs = 0;
                // The ping task carries this sessionId, so after teardown its runs stop at the
                // isCurrent check. heartbeat.cancel also stops them.
                heartbeat = executor.scheduleAtFixedRate(() -> ping(sessionId), PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
            }
        }
        // Status callbacks run after the monitor is released.
        if (status != 1) {
            ConnectionManager.getInstance().setStatus(ConnectionManager.FAIL, "login refused: " + status);
            return;
        }
        WKNetworkPool.get().imConnected();
        // Entries no longer awaiting an ack are removed first, so only unacked messages are resent
        // on the new socket.
        pendingAcks.values().removeIf(pm -> !pm.awaitingAck);
        for (PendingMessage pm : pendingAcks.values()) enqueue(pm.sendPacket);
        ConnectionManager.getInstance().setStatus(ConnectionManager.SUCCESS, "");
    }

    private void ping(long sessionId) {
        synchronized (this) {
            if (!SessionGuard.isCurrent(sessionId, activeSessionId)) return;
            // Example: with missedPongs at 3 the check fires. It logs the count and
            // lastPongSeconds, then tears down and schedules a reconnect.
            if (missedPongs >= MAX_MISSED_PONGS) {
                notifyEvent("pong_missed", missedPongs, lastPongSeconds, true);
                reconnectNow();
                return;
            }
            missedPongs++;
        }
        enqueue(new PingPacket());
    }

    public void onKicked(long sessionId) {
        synchronized (this) {
            if (!SessionGuard.isCurrent(sessionId, activeSessionId)) return;
            // Same as a refused login: this token may not reconnect, and a later connect()
            // succeeds only after the token changes.
            WKIMApplication.getInstance().isCanConnect = false;
            refusedToken = WKIMApplication.getInstance().getToken();
            teardown();
        }
        ConnectionManager.getInstance().setStatus(ConnectionManager.KICKED, "kicked");
    }

    /// Sent now when logged in, otherwise after the next login; kept until acked.
    public void send(SendPacket packet) {
        // Stored before the login check, so a message sent while offline is still resent by
        // onLoginStatus after the next login.
        pendingAcks.put(packet.clientSeq, new PendingMessage(packet));
        boolean now;
        synchronized (this) {
            now = loggedIn;
        }
        if (now) enqueue(packet);
        else connect();
    }

    /// Drops the current socket and dials again shortly; safe to call while holding this monitor.
    public synchronized void reconnectNow() {
        teardown();
        // Delays for retries 0, 1, 2, 3 and 4 or more are 500, 1000, 2000, 4000 and 8000 ms. The
        // shift is capped at 4 and the result at 8000.
        long delay = Math.min(8000, 500L << Math.min(retries++, 4));
        // The delayed connect() still passes through all of connect()'s checks, so a refused token
        // or a restricted network stops it there.
        executor.schedule(this::connect, delay, TimeUnit.MILLISECONDS);
        ConnectionManager.getInstance().setStatus(ConnectionManager.FAIL, "disconnected");
    }

    private synchronized void disconnected(long sessionId) {
        // Only the current session may trigger a reconnect, so late failures from a replaced
        // socket do nothing.
        if (SessionGuard.isCurrent(sessionId, activeSessionId)) reconnectNow();
    }

    /**
     * Every caller holds this object's monitor. writeLock is taken inside it, in the same order as
     * in dial().
     */
    private void teardown() {
        // Zeroing the id makes every pending event of the old session stale.
        activeSessionId = 0;
        loggedIn = false;
        routeRequested = false;
        clearRouteTimer();
        if (heartbeat != null) heartbeat.cancel(false);
        heartbeat = null;
        INonBlockingConnection wire;
        synchronized (writeLock) {
            wire = writeConnection;
            writeConnection = null;
            writeSessionId = 0;
            pendingWrites.clear();
            writeInProgress = false;
        }
        // The close runs later on the executor, outside both locks. The Reader's resulting
        // disconnect is then stale and ignored.
        if (wire != null) executor.execute(() -> {
            try {
                wire.close();
            } catch (IOException ignored) {
            }
        });
    }

    public void clearRouteTimer() {
        if (routeTimer != null) routeTimer.cancel();
        routeTimer = null;
    }

    private void enqueue(BasePacket packet) {
        synchronized (writeLock) {
            // With no socket installed, the packet is dropped. Messages still live in pendingAcks
            // and are resent after login.
            if (writeConnection == null) return;
            pendingWrites.add(packet);
        }
        flushWrites();
    }

    /// Starts the next queued write unless one is in flight; WriteCompletionHandler calls it again.
    public void flushWrites() {
        BasePacket packet;
        INonBlockingConnection wire;
        long session;
        synchronized (writeLock) {
            // Returns while a write is in flight, so packets go out strictly one at a time in
            // queue order.
            if (writeInProgress || writeConnection == null || (packet = pendingWrites.peek()) == null) return;
            writeInProgress = true;
            wire = writeConnection;
            session = writeSessionId;
        }
        // Encoding runs outside writeLock. The session and socket captured above identify the
        // write to its completion handler.
        byte[] bytes = PacketCodec.encode(packet);
        try {
            wire.write(bytes, 0, bytes.length, new WriteCompletionHandler(this, session, wire, packet));
        } catch (IOException e) {
            onWriteFailed(wire, session, e);
        } catch (RuntimeException e) {
            // Runtime exceptions are wrapped so that both failure kinds take the same
            // onWriteFailed path.
            onWriteFailed(wire, session, new IOException(e));
        }
    }

    public void onWriteFailed(INonBlockingConnection wire, long sessionId, IOException ex) {
        synchronized (writeLock) {
            // A failure from a socket or session that is no longer installed is ignored.
            if (sessionId != writeSessionId || wire != writeConnection) return;
        }
        notifyEvent("socket_write_failed", ex.toString(), true);
        disconnected(sessionId);
    }

    /// Diagnostics; the last argument tells a failure, which is logged.
    public void notifyEvent(String event, Object... args) {
        // Only a trailing Boolean.TRUE logs. For example, ("pong_missed", 3, t, true) logs
        // "pong_missed [3, t, true]". Any other call does nothing.
        if (args.length > 0 && Boolean.TRUE.equals(args[args.length - 1]))
            WKLoggerUtils.getInstance().e("WKConnection", event + " " + Arrays.toString(args));
    }

    private boolean current(long sessionId) {
        synchronized (this) {
            return SessionGuard.isCurrent(sessionId, activeSessionId);
        }
    }

    /// Reads whole packets of one session; never lets a short read escape (the WSS adapter closes on any exception).
    final class Reader implements IDataHandler, IDisconnectHandler {
        final long sessionId;
        final ConnectionMsgListener listener;
        /**
         * Each Reader has its own codec, so partial bytes from one socket never mix with
         * another's.
         */
        final PacketCodec codec = new PacketCodec();

        Reader(long sessionId) {
            this.sessionId = sessionId;
            this.listener = new ConnectionMsgListener(ImConnection.this, sessionId);
        }

        @Override
        public boolean onData(INonBlockingConnection wire) throws IOException {
            int available = wire.available();
            if (available <= 0) return true;
            // All available bytes are appended. A packet split across reads stays in the codec
            // until the rest arrives.
            codec.append(wire.readBytesByLength(available));
            // Drains every complete packet in this read. codec.next() returns null on a partial
            // packet and throws IOException on a bad length.
            for (BasePacket packet = codec.next(); packet != null; packet = codec.next()) {
                if (packet instanceof ConnackPacket) listener.loginStatusMsg(((ConnackPacket) packet).status);
                else if (packet instanceof PongPacket) listener.pongMsg((PongPacket) packet);
                else if (packet instanceof KickPacket) listener.kickMsg((KickPacket) packet);
                else if (packet instanceof SendAckPacket) {
                    listener.sendAckMsg((SendAckPacket) packet);
                    // MsgManager receives acks and received messages only while this Reader's
                    // session is still current.
                    if (current(sessionId)) MsgManager.getInstance().onSendAck((SendAckPacket) packet);
                } else if (packet instanceof RecvPacket && current(sessionId))
                    MsgManager.getInstance().onReceived((RecvPacket) packet);
            }
            return true;
        }

        @Override
        public boolean onDisconnect(INonBlockingConnection wire) {
            // A closed socket asks for a reconnect; the listener drops it once the session is stale.
            listener.reconnect();
            return true;
        }
    }
}
