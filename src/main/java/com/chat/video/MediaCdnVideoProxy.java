/*
 * Serves one remote video to the local player through a loopback HTTP server on a random port,
 * under a random per-proxy path. An accept thread hands each connection to a small worker pool,
 * where serve parses the request head and calls upstream. upstream resolves the real address
 * through MediaCDN and fetches it, retrying once. It then streams the body back with only a few
 * headers copied. While the proxy is open and the source stays current, the static CACHE_KEYS map
 * makes the player's cache file name come from the original address, not the changing proxy URL;
 * close stops everything and removes that entry.
 */
package com.chat.video;

import com.chat.base.config.WKApiConfig;
import com.chat.base.media.MediaCDN;
import com.chat.base.net.NetworkRouteInterceptor;
import com.danikula.videocache.file.Md5FileNameGenerator;
import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

final class MediaCdnVideoProxy implements Closeable {

    /**
     * Maps each live proxy URL to its original address; it is static because the cache file name
     * generator installed below is global and shared by all proxies.
     */
    private static final Map<String, String> CACHE_KEYS = new ConcurrentHashMap<>();
    private static final Md5FileNameGenerator DEFAULT_KEYS = new Md5FileNameGenerator();
    /**
     * Redirects are not followed, so a 3xx from the legacy route comes back as a non-successful
     * response instead of a fetch from another host.
     */
    private static final OkHttpClient LEGACY = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(new NetworkRouteInterceptor())
            .build();

    private final MediaCDN.Source source;
    private final String original;
    private final Call.Factory cdnFactory;
    private final Call.Factory legacyFactory;
    private final String path;
    private final String url;
    private final ServerSocket server;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Set<Call> calls = ConcurrentHashMap.newKeySet();
    /**
     * Three fixed workers and a queue of eight; when all are busy and the queue is full, the
     * accept loop closes the extra connection.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8));
    private volatile boolean closed;

    MediaCdnVideoProxy(MediaCDN.Source source, String original, Call.Factory cdnFactory, Call.Factory legacyFactory) throws IOException {
        this.source = source;
        this.original = original;
        this.cdnFactory = cdnFactory;
        this.legacyFactory = legacyFactory;
        // Accept only the API origin without user info, or a resolvable video source.
        HttpUrl value = HttpUrl.get(original);
        HttpUrl trusted = HttpUrl.get(WKApiConfig.baseUrl);
        // The constructor throws only when both tests fail: the address is not exactly the API
        // scheme, host and port with no user info, and the source is not a resolvable "video"
        // part.
        if ((!value.host().equals(trusted.host()) || !value.scheme().equals(trusted.scheme())
                || value.port() != trusted.port() || !value.username().isEmpty() || !value.password().isEmpty())
                && (!source.canResolve() || !source.part.equals("video"))) throw new IOException("Unsupported video origin");
        // The random UUID path means a local client must know this exact URL; serve answers 403 to
        // any other path.
        this.path = "/" + UUID.randomUUID() + "/video.mp4";
        this.server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        url = "http://127.0.0.1:" + server.getLocalPort() + path;
        CACHE_KEYS.put(url, original);
        // Names not in CACHE_KEYS are hashed as given, so other players' URLs keep their usual
        // cache names.
        ProxyCacheManager.setFileNameGenerator(name -> DEFAULT_KEYS.generate(CACHE_KEYS.getOrDefault(name, name)));
        Thread thread = new Thread(() -> {
            // The loop ends on the first IOException, which is what close causes by closing the
            // server socket.
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    // Ten seconds without a byte from the player fails the head read in serve.
                    socket.setSoTimeout(10_000);
                    sockets.add(socket);
                    try {
                        workers.execute(() -> serve(socket));
                    } catch (RejectedExecutionException rejected) {
                        sockets.remove(socket);
                        socket.close();
                    }
                } catch (IOException ignored) {
                    return;
                }
            }
        }, "message-video-transport");
        thread.setDaemon(true);
        thread.start();
    }

    MediaCdnVideoProxy(MediaCDN.Source source, String original) throws IOException {
        this(source, original, MediaCDN.bodyClient, LEGACY);
    }

    String url() {
        return url;
    }

    private boolean current() {
        return !closed && source.current();
    }

    /**
     * Makes at most two attempts; the second calls resolve with its third argument true. A failing
     * CDN answer or CDN IOException on the first attempt moves to the second; any failure on a
     * non-CDN route, or on the second attempt, throws.
     */
    Response upstream(String range, boolean head) throws IOException {
        for (int i = 0; i < 2; i++) {
            if (!current()) throw new IOException("Video access expired");
            MediaCDN.Result result = MediaCDN.resolve(source, original, i > 0);
            if (result.state == MediaCDN.State.DENIED) throw new IOException("Video access denied");
            boolean cdn = result.state == MediaCDN.State.CDN;
            Request.Builder builder = new Request.Builder()
                    .url(result.url)
                    .tag(MediaCDN.Source.class, source)
                    .tag(NetworkRouteInterceptor.RequestScope.class, source);
            if (head) builder.head();
            if (range != null) builder.header("Range", range);
            Call call = (cdn ? cdnFactory : legacyFactory).newCall(builder.build());
            calls.add(call);
            try {
                Response response = call.execute();
                // Access may have ended during the blocking call, so the response is dropped
                // before it reaches the player.
                if (!current()) {
                    response.close();
                    throw new IOException("Video access expired");
                }
                if (cdn && !response.isSuccessful() && i == 0) {
                    response.close();
                    calls.remove(call);
                    continue;
                }
                // With no body there is nothing to watch, so the call is untracked at once and the
                // response is returned as is.
                if (response.body() == null) {
                    calls.remove(call);
                    return response;
                }
                ResponseBody body = response.body();
                // Each read checks current first and cancels the call when access has ended;
                // closing the body removes the call from the set close cancels.
                BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        if (!current()) {
                            call.cancel();
                            throw new IOException("Video access expired");
                        }
                        return super.read(sink, byteCount);
                    }

                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            calls.remove(call);
                        }
                    }
                });
                // Content type and length come from the real body, while reads go through the
                // checked source.
                return response.newBuilder().body(new ResponseBody() {
                    @Override
                    public MediaType contentType() {
                        return body.contentType();
                    }

                    @Override
                    public long contentLength() {
                        return body.contentLength();
                    }

                    @Override
                    public BufferedSource source() {
                        return source;
                    }
                }).build();
            } catch (IOException e) {
                calls.remove(call);
                if (!cdn || i > 0) throw new IOException("Video transport unavailable");
            } catch (RuntimeException e) {
                calls.remove(call);
                throw e;
            }
        }
        throw new IOException("Video transport unavailable");
    }

    private void serve(Socket socket) {
        try (Socket accepted = socket) {
            InputStream input = accepted.getInputStream();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            // Read the request head up to the terminating CRLF CRLF.
            int state = 0;
            do {
                int value = input.read();
                if (value == -1) break;
                header.write(value);
                // A head over 8192 bytes ends the connection with no reply.
                if (header.size() > 8192) return;
                if (state == 0 && value == 13) state = 1;
                else if (state == 1 && value == 10) state = 2;
                else if (state == 2 && value == 13) state = 3;
                else if (state == 3 && value == 10) state = 4;
                else state = 0;
            } while (state != 4);
            String[] lines = header.toString("US-ASCII").split("\r\n");
            if (lines.length == 0) return;
            String[] request = lines[0].split(" ");
            // Only "METHOD path version" with GET or HEAD, the exact proxy path and a current
            // source passes.
            if (request.length != 3 || (!request[0].equals("GET") && !request[0].equals("HEAD")) || !request[1].equals(path) || !current()) {
                error(accepted, 403);
                return;
            }
            String range = null;
            // Only a single range is accepted: "bytes=0-" and "bytes=-500" pass, "bytes=1-2,5-6"
            // gets 416; with several Range lines the last one wins.
            for (int i = 1; i < lines.length; i++)
                if (lines[i].toLowerCase(Locale.ROOT).startsWith("range:")) {
                    range = lines[i].substring(6).trim();
                    if (!range.matches("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)")) {
                        error(accepted, 416);
                        return;
                    }
                }
            try (Response response = upstream(range, request[0].equals("HEAD"))) {
                // The upstream status, such as 404 or 416, is passed to the player with an empty
                // body.
                if (!response.isSuccessful() || response.body() == null) {
                    error(accepted, response.code());
                    return;
                }
                OutputStream output = accepted.getOutputStream();
                // The reason text is always "OK" whatever the code, so 206 partial replies keep
                // their number.
                StringBuilder forwarded = new StringBuilder("HTTP/1.0 " + response.code() + " OK\r\nConnection: close\r\n");
                for (String name : new String[]{"Content-Length", "Content-Type", "Content-Range", "Accept-Ranges", "ETag", "Last-Modified"}) {
                    String value = response.header(name);
                    // A value with CR or LF is dropped so it cannot add lines to the forwarded
                    // head.
                    if (value != null && !value.contains("\r") && !value.contains("\n"))
                        forwarded.append(name).append(": ").append(value).append("\r\n");
                }
                output.write(forwarded.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
                output.flush();
                if (!request[0].equals("HEAD")) {
                    byte[] buffer = new byte[32768];
                    InputStream body = response.body().byteStream();
                    // Copying stops as soon as the proxy closes or the source stops being current.
                    while (current()) {
                        int read = body.read(buffer);
                        if (read == -1) break;
                        output.write(buffer, 0, read);
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            sockets.remove(socket);
        }
    }

    /**
     * Used after no response head has been written; the reason phrase is fixed and the body is
     * empty.
     */
    private static void error(Socket socket, int status) throws IOException {
        socket.getOutputStream().write(("HTTP/1.0 " + status + " Unavailable\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void close() {
        // closed is set first so the accept loop, the copy loops and current all stop. Closing the
        // server then wakes accept, canceling calls frees blocked upstream reads, and shutdownNow
        // interrupts the workers.
        closed = true;
        CACHE_KEYS.remove(url);
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Call call : calls) call.cancel();
        for (Socket socket : sockets) try {
            socket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }
}
