// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer), which no registry
// here serves. It decodes nothing: starting reads the whole stream of its url (http, https or file)
// on a thread, keeps it in the playback cache when set up with cache, and shows the cover, a title, a
// back button and how the stream went.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class StandardGSYVideoPlayer extends FrameLayout {
    private final FrameLayout thumb;
    private final TextView title, back, status;
    private String url;
    private boolean cacheWithPlay;
    private File cachePath;
    private volatile Thread stream;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        thumb = new FrameLayout(context);
        addView(thumb, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        back = text(context, "返回", Gravity.TOP | Gravity.START);
        title = text(context, "", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        status = text(context, "", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private TextView text(Context context, String value, int gravity) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    public TextView getTitleTextView() {
        return title;
    }

    public View getBackButton() {
        return back;
    }

    public void setThumbImageView(View view) {
        thumb.removeAllViews();
        if (view != null) thumb.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        this.url = url;
        this.cacheWithPlay = cacheWithPlay;
        this.cachePath = cachePath;
        this.title.setText(title);
        return true;
    }

    /** Reads the stream, from the cache when it holds the url whole. */
    public void startPlayLogic() {
        release();
        String source = url;
        File cached = cacheWithPlay ? ProxyCacheManager.instance().cacheFile(getContext(), cachePath, source) : null;
        status.setText("加载中");
        Thread thread = new Thread(() -> {
            long read = -1;
            try {
                read = read(source, cached);
            } catch (IOException ignored) {
            }
            long bytes = read;
            // Only the thread still named in stream may write the status, so a read that was
            // released or replaced by a restart shows nothing.
            if (stream == Thread.currentThread()) post(() -> status.setText(bytes < 0 ? "视频无法播放" : "播放完成 · " + bytes + " 字节"));
        }, "video-player-stream");
        stream = thread;
        thread.setDaemon(true);
        thread.start();
    }

    private long read(String source, File cached) throws IOException {
        if (cached != null && cached.isFile()) return copy(new FileInputStream(cached), null);
        URLConnection connection = new URL(source).openConnection();
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 300)
            throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
        if (cached == null) return copy(connection.getInputStream(), null);
        File dir = cached.getParentFile();
        if (dir != null) dir.mkdirs();
        File part = new File(cached.getPath() + ".download");
        long total;
        try (OutputStream out = new FileOutputStream(part)) {
            total = copy(connection.getInputStream(), out);
        }
        // Streams over the cache's size limit are played, not kept.
        if (total > ProxyCacheManager.DEFAULT_MAX_SIZE || !part.renameTo(cached)) part.delete();
        return total;
    }

    private long copy(InputStream stream, OutputStream out) throws IOException {
        long total = 0;
        try (InputStream in = stream) {
            byte[] buffer = new byte[32768];
            for (int n; (n = in.read(buffer)) != -1; total += n) {
                // release and startPlayLogic swap the stream field, so an old read thread stops
                // here at its next chunk instead of reading on to the end.
                if (this.stream != Thread.currentThread()) throw new IOException("released");
                if (out != null) out.write(buffer, 0, n);
            }
        }
        return total;
    }

    /** Stops reading. */
    public void release() {
        Thread thread = stream;
        stream = null;
        if (thread != null) thread.interrupt();
    }
}
