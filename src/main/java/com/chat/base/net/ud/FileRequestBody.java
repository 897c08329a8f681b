/*
 * Wraps another RequestBody, forwarding its type and length. It counts bytes as they are written,
 * so upload progress reaches WKProgressManager under the path tag.
 */
package com.chat.base.net.ud;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * An upload body that reports the percentage written to WKProgressManager under the local path.
 */
public class FileRequestBody extends RequestBody {
    private final RequestBody body;
    private final File file;
    private final String path;

    public FileRequestBody(RequestBody body, File file, String path) {
        this.body = body;
        this.file = file;
        this.path = path;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The file's length, not contentLength, is the denominator, with at least 1 to avoid
        // dividing by zero on an empty file; 250 of 1000 bytes gives 25.
        long total = Math.max(1, file.length());
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written;
            int last = -1;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                int progress = (int) Math.min(100, written * 100 / total);
                // Within one writeTo the value only rises and is capped at 100, so at most 101
                // reports are posted.
                if (progress != last) WKProgressManager.getInstance().seekProgress(path, last = progress);
            }
        });
        body.writeTo(counting);
        // Flushing pushes the last buffered bytes through the counting sink, so the final
        // percentage gets reported.
        counting.flush();
    }
}
