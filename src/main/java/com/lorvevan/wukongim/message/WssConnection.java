/*
 * Bridges an OkHttp WebSocket to code written against xSocket's INonBlockingConnection by handing
 * out a dynamic proxy whose calls all land in invoke. prepare creates a connection only while the
 * kill switch is on and the caller's epoch still matches POLICY, and registers it in ACTIVE so
 * that setPermitted can reach it. WssDialer then starts the socket and waits on the handshake
 * latch. Listener callbacks append binary frames to a shared buffer and announce them through
 * deliver. Any close, failure or policy change goes through remoteClosed, which cancels the socket
 * and notifies the disconnect handler once.
 */
package com.lorvevan.wukongim.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.IDisconnectHandler;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.IWriteCompletionHandler;

/// Adapter exposing an OkHttp WebSocket through xSocket's [INonBlockingConnection] API.
///
/// Outbound packets are sent as binary WebSocket frames, inbound frames are buffered in order,
/// and the disconnect handler is notified at most once.
public final class WssConnection extends WebSocketListener implements InvocationHandler {
    /**
     * Shared client for the default path. Redirects and retries are off, so a redirect response is
     * not followed elsewhere, and a read timeout of zero lets the socket stay idle without limit.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS).build();
    /// Upper bound on buffered, not yet read inbound bytes.
    private static final long MAX_INBOUND_BYTES = 1024 * 1024;
    /**
     * Cap on any connect wait. open with a caller timeout uses the smaller value, so 30000 becomes
     * 12000, and -5 becomes 0, which makes connect fail at once because the deadline is not after
     * now.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 12_000;

    /// Kill switch; no connection is prepared while it is off.
    static volatile boolean permitted;

    /**
     * Policy epoch, bumped on every change to permitted; the object is also the lock that orders
     * those changes against prepare.
     */
    static final AtomicLong POLICY = new AtomicLong();
    /**
     * Holds connections registered by prepare and dropped by close; setPermitted walks it to shut
     * down sockets from an older epoch.
     */
    private static final Set<WssConnection> ACTIVE = ConcurrentHashMap.newKeySet();

    /**
     * Random id returned by the proxy's getId and toString.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Released by onOpen on success, by close, or by onFailure, so a waiting dialer wakes on
     * rejection or failure instead of waiting out its deadline.
     */
    final CountDownLatch handshake = new CountDownLatch(1);
    /**
     * Received bytes not yet consumed. Every access locks this stream, and readBytesByLength
     * removes bytes from the front.
     */
    private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
    private volatile Object attachment;
    /**
     * Set through setHandler; deliver and remoteClosed check at call time whether it is a data or
     * a disconnect handler.
     */
    private volatile Object handler;
    /**
     * The proxy given to callers; all of its methods route to invoke on this object.
     */
    final INonBlockingConnection connection;
    /**
     * Assigned by WssDialer after newWebSocket returns, so close cancels it only once it is set.
     */
    volatile WebSocket socket;
    volatile boolean opened;
    volatile boolean closed;
    /**
     * Guarded by this object's monitor so that onDisconnect fires at most once.
     */
    private boolean disconnected;
    /**
     * Epoch captured at construction. Any later change to POLICY makes onOpen reject the socket
     * and WssDialer.isAlive return false.
     */
    final long policyEpoch = POLICY.get();
    /**
     * Monotonic millisecond deadline set by the dialer; zero means no dial has started, and onOpen
     * treats that as a reason to close.
     */
    volatile long openDeadlineMillis;

    private WssConnection() {
        connection = (INonBlockingConnection) Proxy.newProxyInstance(
                INonBlockingConnection.class.getClassLoader(),
                new Class<?>[]{INonBlockingConnection.class},
                this
        );
    }

    /**
     * Dials with the shared client and a deadline 12 seconds from now, blocking until the
     * handshake succeeds or fails.
     */
    public static INonBlockingConnection open(String url) throws IOException {
        WssDialer dialer = prepare(url);
        return dialer.connect(WssConnection.elapsedMillis() + CONNECT_TIMEOUT_MILLIS);
    }

    public static WssDialer prepare(String url) {
        return prepare(url, CLIENT, POLICY.get());
    }

    /**
     * Uses the caller's factory and clamps the timeout into 0 to 12000 ms before adding it to the
     * current time.
     */
    public static INonBlockingConnection open(String url, WebSocket.Factory factory, int timeoutMillis) throws IOException {
        WssDialer dialer = prepare(url, factory);
        return dialer.connect(WssConnection.elapsedMillis() + Math.min(CONNECT_TIMEOUT_MILLIS, Math.max(0, timeoutMillis)));
    }

    private static WssDialer prepare(String url, WebSocket.Factory factory) {
        return prepare(url, factory, POLICY.get());
    }

    /**
     * Ties the dial to an epoch the caller read earlier, so a policy change in between makes
     * prepare throw.
     */
    public static WssDialer prepare(String url, long expectedEpoch) {
        return prepare(url, CLIENT, expectedEpoch);
    }

    private static WssDialer prepare(String url, WebSocket.Factory factory, long expectedEpoch) {
        // Validation runs before the lock, so a rejected URL throws IllegalArgumentException
        // before anything is registered.
        validate(url);
        WssConnection socketConnection;
        // The switch and epoch are checked and the connection is added to ACTIVE under the same
        // lock setPermitted uses. A connection is therefore either refused or already in ACTIVE
        // when the next disabling sweep runs.
        synchronized (POLICY) {
            // sneakyThrow lets this method, which declares no checked exception, throw the
            // IOException on to callers of open.
            if (!permitted || expectedEpoch != POLICY.get()) throw sneakyThrow(new IOException("IM WSS policy disabled"));
            socketConnection = new WssConnection();
            ACTIVE.add(socketConnection);
        }
        return new WssDialer(url, factory, socketConnection);
    }

    /// Only the configured wss host at the root path on the default port is accepted. User info,
    /// a query, a fragment, another port or another hostname are rejected before any connection is created.
    public static boolean authorized(String url) {
        try {
            validate(url);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /// Opens and immediately closes a connection to check that the endpoint is reachable.
    public static boolean probe(String url) {
        // Success needs a full handshake; an IOException or a rejected URL yields false.
        try {
            WssConnection.open(url).close();
            return true;
        } catch (IOException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /// Switches the kill switch and advances the policy epoch. Disabling closes every socket that
    /// was created under an older epoch.
    public static void setPermitted(boolean nextPermitted) {
        long closedEpoch;
        synchronized (POLICY) {
            // Returning on an unchanged value keeps repeated calls from bumping the epoch, which
            // would retire live dials.
            if (permitted == nextPermitted) return;
            permitted = nextPermitted;
            // Enabling bumps the epoch as well, so a dialer holding the pre-enable epoch is
            // rejected.
            closedEpoch = POLICY.incrementAndGet();
        }
        if (!nextPermitted) {
            // Runs after the lock is released, so disconnect handlers are not called while POLICY
            // is held; the epoch test spares connections prepared after a quick re-enable.
            for (WssConnection active : ACTIVE) {
                if (active.policyEpoch < closedEpoch) active.remoteClosed();
            }
        }
    }

    public static boolean isPermitted() { return permitted; }

    public static long policyEpoch() { return POLICY.get(); }

    /// Marks the connection closed, releases a waiting handshake and cancels the socket.
    final void close() {
        closed = true;
        // Counting down wakes a dialer that is still waiting, and it then fails because isAlive
        // sees closed.
        handshake.countDown();
        ACTIVE.remove(this);
        WebSocket current = socket;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Throws IllegalArgumentException for anything outside the single allowed endpoint. URI.create
     * throws the same exception for malformed strings, so authorized returns false for those too.
     */
    private static void validate(String url) {
        URI uri = URI.create(url);
        // getPort returns -1 when no port is written, so both an implicit port and an explicit 443
        // pass.
        int port = uri.getPort();
        if (!"wss".equals(uri.getScheme()) || !"im-gateway.example".equals(uri.getHost())
                || (port != -1 && port != 443) || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null || !"/".equals(uri.getPath())) {
            throw new IllegalArgumentException("unauthorized IM WSS endpoint");
        }
    }

    @Override public Object invoke(Object proxy, Method m, Object[] args) throws IOException {
        // Dispatch is by method name only, so all overloads of a name share one branch; write is
        // narrowed by argument checks.
        switch (m.getName()) {
            case "getId": return id;
            case "toString": return "ImWssConnection[" + id + "]";
            // Identity-based hashCode and equals avoid calling back into the proxy, whose own
            // hashCode and equals would route here again.
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "write":
                // Only the four-argument form is supported: byte array, offset, length and
                // completion handler.
                if (args.length != 4 || !(args[0] instanceof byte[]) || !(args[3] instanceof IWriteCompletionHandler)) {
                    throw new UnsupportedOperationException("unsupported WSS write");
                }
                if (closed || !opened) {
                    throw new IOException("WSS closed");
                }
                // send only queues the frame; false means OkHttp refused it, for example because
                // the socket is closing or the outgoing queue is full.
                if (!socket.send(ByteString.of((byte[]) args[0], (Integer) args[1], (Integer) args[2]))) {
                    throw new IOException("WSS write rejected");
                }
                ((IWriteCompletionHandler) args[3]).onWritten((Integer) args[2]);
                return args[2];
            case "setHandler":
                handler = args[0];
                // Registration replays the current state. A closed connection reports its
                // disconnect at once; otherwise bytes buffered before any handler existed are
                // announced now.
                if (closed) remoteClosed(); else deliver();
                return null;
            case "setAttachment":
                attachment = args[0];
                return null;
            case "getAttachment":
                return attachment;
            case "readBytesByLength":
                synchronized (inbound) {
                    // Takes exactly byteCount bytes from the front and keeps the rest. With 10
                    // bytes buffered, a request for 4 returns 4 and leaves 6, while a request for
                    // 11 or -1 throws BufferUnderflowException and leaves the buffer unchanged.
                    int byteCount = (Integer) args[0];
                    byte[] buffered = inbound.toByteArray();
                    if (byteCount < 0 || byteCount > buffered.length) throw new BufferUnderflowException();
                    byte[] result = Arrays.copyOf(buffered, byteCount);
                    inbound.reset();
                    inbound.write(buffered, byteCount, buffered.length - byteCount);
                    return result;
                }
            case "available":
                synchronized (inbound) { return inbound.size(); }
            case "isOpen":
                return opened && !closed;
            case "close":
                close();
                return null;
            case "setAutoflush":
            case "setFlushmode":
            case "setConnectionTimeoutMillis":
            case "setIdleTimeoutMillis":
                // These settings are accepted and have no effect here.
                return null;
            default:
                throw new UnsupportedOperationException("unsupported WSS socket operation: " + m.getName());
        }
    }

    /**
     * Announces buffered data to an IDataHandler once per call; the handler reads through the
     * proxy and may leave bytes for a later call.
     */
    private void deliver() {
        synchronized (inbound) {
            // The lock is held only for the emptiness check and is released before the handler is
            // called.
            if (inbound.size() == 0) return;
        }
        Object currentHandler = handler;
        if (closed || !(currentHandler instanceof IDataHandler)) return;
        try {
            ((IDataHandler) currentHandler).onData(connection);
        } catch (Exception ignored) {
            close();
            remoteClosed();
        }
    }

    /**
     * Closes first so that state is settled before the handler runs. If no disconnect handler is
     * set yet the flag stays clear, so a later setHandler still gets the notice.
     */
    private void remoteClosed() {
        close();
        Object currentHandler = handler;
        synchronized (this) {
            if (disconnected || !(currentHandler instanceof IDisconnectHandler)) return;
            disconnected = true;
        }
        try {
            ((IDisconnectHandler) currentHandler).onDisconnect(connection);
        } catch (IOException ignored) {
            // The connection is already closed; the error is ignored.
        }
    }

    @Override public void onOpen(WebSocket webSocket, Response response) {
        // Rejects a handshake that completes after close, after the switch was turned off or the
        // epoch moved, before a deadline was set, or after the deadline. The dialer then finds
        // opened false.
        if (closed || !permitted || policyEpoch != POLICY.get()
                || openDeadlineMillis == 0 || elapsedMillis() >= openDeadlineMillis) {
            close();
            return;
        }
        // opened is set before the latch is released, so the waiting dialer reads it as true.
        opened = true;
        handshake.countDown();
    }

    @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (closed) return;
        synchronized (inbound) {
            // Overflow closes the connection rather than dropping bytes. With 1,048,000 bytes
            // buffered, a 1,000-byte frame gives 1,049,000, which is over 1,048,576, and the
            // connection ends.
            if (inbound.size() + bytes.size() > MAX_INBOUND_BYTES) {
                remoteClosed();
                return;
            }
            byte[] data = bytes.toByteArray();
            inbound.write(data, 0, data.length);
        }
        // Called after the lock is released so that the handler's reads can take it.
        deliver();
    }

    @Override public void onMessage(WebSocket webSocket, String text) {
        // Text frames are refused with close code 1003, meaning unsupported data, and the
        // connection is treated as gone.
        webSocket.close(1003, "binary required");
        remoteClosed();
    }

    @Override public void onClosing(WebSocket webSocket, int code, String reason) {
        // Echoes the peer's close code to finish the closing handshake, then tears down locally.
        webSocket.close(code, "");
        remoteClosed();
    }

    @Override public void onClosed(WebSocket webSocket, int code, String reason) { remoteClosed(); }

    @Override public void onFailure(WebSocket webSocket, Throwable tr, Response response) {
        // Releases a waiting dialer first, then runs the common teardown.
        handshake.countDown();
        remoteClosed();
    }

    /**
     * Monotonic clock in milliseconds; its values are only comparable with other values from this
     * method.
     */
    static long elapsedMillis() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); }

    /// Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
