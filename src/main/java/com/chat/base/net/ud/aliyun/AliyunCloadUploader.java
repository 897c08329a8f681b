/*
 * Uploads a local file by first trying a direct object-storage put with short-lived credentials
 * from the API, and falls back to the app server's upload endpoint. The public upload methods
 * build a type and remote path. uploadDirectOrServer then checks the file, starts two timers and
 * asks for credentials, and putObjectDirect runs the OSS SDK put. Any failure, bad credential or
 * stall goes through fallbackToServer to uploadToServer, which posts small files in one multipart
 * request and sends larger ones as chunks that the server merges. A per-upload completed flag lets
 * only one route take over, and callbackDelivered lets only the first final result reach the
 * caller.
 */
package com.chat.base.net.ud.aliyun;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.chat.base.WKBaseApplication;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.WKApiConfig;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.DirectUploadCredential;
import com.chat.base.net.entity.UploadResultEntity;
import com.chat.base.net.ud.FileRequestBody;
import com.chat.base.net.ud.UploadService;
import com.chat.base.utils.WKTimeUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * One shared instance is held in UploadBinder; request and createService come from WKBaseModel.
 */
public class AliyunCloadUploader extends WKBaseModel {
    private static final String TAG = "AliyunCloadUploader";
    /**
     * Parts are 2 MiB, so a file of 5 MiB plus one byte splits into 3 parts of 2 MiB, 2 MiB and 1
     * MiB plus one byte.
     */
    private static final long CHUNK_SIZE = 2 * 1024 * 1024;
    private static final long CHUNK_THRESHOLD = 5 * 1024 * 1024; // 超过5MB走分片
    /**
     * Quiet time after which the direct route is abandoned for the server route.
     */
    private static final long DIRECT_UPLOAD_FALLBACK_MS = 20 * 1000;
    /**
     * Quiet time after which the caller gets onError no matter which route is still running.
     */
    private static final long UPLOAD_RESULT_TIMEOUT_MS = 90 * 1000;
    /**
     * Every timer and every posted callback runs on the main thread through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AliyunCloadUploader() {

    }

    public static AliyunCloadUploader getInstance() {
        return UploadBinder.upload;
    }

    /**
     * The direct and chunked routes post these calls to the main thread; the single-request server
     * route calls them from its request listener.
     */
    public interface IUploadBackWithProgress {
        void onProgressUpdate(int progress);

        void onSuccess(String path);

        /**
         * 上传失败时回调
         */
        void onError();
    }

    /**
     * Builds "/<fileType>/<dirPath>/<millis>.<suffix>" and always uses type "chat"; fileType 2,
     * dirPath "g1" and "a.png" at millis 123 give "/2/g1/123.png". A name without a dot makes
     * lastIndexOf return -1, so the whole name becomes the suffix.
     */
    public void upload(String dirPath, byte fileType, String filePath, IUploadBackWithProgress uploadBack) {
        File file = new File(filePath);
        String fileName = file.getName();
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        String path = "/" + fileType + "/" + dirPath + "/" + WKTimeUtils.getInstance().getCurrentMills() + "." + suffix;
        uploadDirectOrServer(path, "chat", filePath, uploadBack);
    }

    /**
     * A path starting with a non-empty first segment is split into type and the rest:
     * "/chat/a/b.jpg" gives type "chat" and path "/a/b.jpg". Otherwise type stays "chat" and
     * path is passed on unchanged.
     */
    public void upload(String path, String filePath, IUploadBackWithProgress uploadBack) {
        String type = "chat";
        if (!TextUtils.isEmpty(path)) {
            int index;
            String cleanPath = path.startsWith("/") ? path.substring(1) : path;
            index = cleanPath.indexOf('/');
            // Index 0 only happens for a path like "//a", and -1 for one with a single segment
            // like "/a"; both keep the caller's path as is.
            if (index > 0) {
                type = cleanPath.substring(0, index);
                path = cleanPath.substring(index);
            }
        }
        uploadDirectOrServer(path, type, filePath, uploadBack);
    }

    /**
     * Runs on the caller's thread; it returns right after the credential request is queued, and
     * every later step reports through the guarded callback.
     */
    private void uploadDirectOrServer(String path, String type, String filePath, IUploadBackWithProgress uploadBack) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "upload aborted before request: empty local path");
            notifyUploadError(uploadBack);
            return;
        }
        File file = new File(filePath);
        // An empty file is rejected like a missing one, before any timer or request is started.
        if (!file.exists() || !file.isFile() || !file.canRead() || file.length() <= 0) {
            Log.e(TAG, "upload aborted before request: unreadable local file, exists="
                    + file.exists() + ", isFile=" + file.isFile() + ", canRead=" + file.canRead()
                    + ", length=" + file.length());
            notifyUploadError(uploadBack);
            return;
        }
        if (TextUtils.isEmpty(WKApiConfig.baseUrl)) {
            Log.e(TAG, "upload aborted before request: API base URL is empty");
            notifyUploadError(uploadBack);
            return;
        }
        // The type is guessed from the file name only, so an unknown extension ends up as
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/octet-stream";
        }
        // Effectively final copy for use in the anonymous listener below.
        String finalContentType = contentType;
        // completed is claimed once, by a direct success or by the first fallback;
        // callbackDelivered is claimed once, by the first final result or the hard timeout.
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicBoolean callbackDelivered = new AtomicBoolean(false);
        // Uptime of the start or of the last progress report; both timers below wait on from it.
        AtomicLong progressAt = new AtomicLong(SystemClock.uptimeMillis());
        IUploadBackWithProgress guardedCallback = guardCallback(callbackDelivered, progressAt, uploadBack);
        // If the direct route has neither finished nor made progress for 20 s, the server route
        // starts. Once completed is set this timer does nothing.
        postAfterQuiet(progressAt, DIRECT_UPLOAD_FALLBACK_MS, completed, () -> fallbackToServer(completed, path,
                type, filePath, guardedCallback, "direct upload timeout"));
        // This is the hard deadline: 90 s without a result or progress. It claims
        // callbackDelivered itself and calls the raw callback, so any later guarded success, error
        // or progress is dropped.
        postAfterQuiet(progressAt, UPLOAD_RESULT_TIMEOUT_MS, callbackDelivered, () -> {
            if (callbackDelivered.compareAndSet(false, true) && uploadBack != null) {
                Log.e(TAG, "upload timed out after " + UPLOAD_RESULT_TIMEOUT_MS + "ms");
                uploadBack.onError();
            }
        });

        // Sends type, path, guessed content type and byte size. If the 20 s timer has already
        // fallen back when the credential arrives, the direct put still runs, but its success and
        // its progress are then ignored because completed is set.
        request(createService(UploadService.class).prepareDirectUpload(type, path, contentType, file.length()),
                new IRequestResultListener<DirectUploadCredential>() {
                    @Override
                    public void onSuccess(DirectUploadCredential result) {
                        // Any missing credential field sends the upload to the server route
                        // instead of failing.
                        if (!isValidCredential(result)) {
                            fallbackToServer(completed, path, type, filePath, guardedCallback, "incomplete credential");
                            return;
                        }
                        putObjectDirect(result, file, finalContentType, completed, path, type, filePath, guardedCallback);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        fallbackToServer(completed, path, type, filePath, guardedCallback, "prepare failed code=" + code);
                    }
                });
    }

    /**
     * Runs action once quietMs have passed since progressAt, waiting on while progress moves it,
     * or at once when done is already set.
     */
    private void postAfterQuiet(AtomicLong progressAt, long quietMs, AtomicBoolean done, Runnable action) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: start at 1000 ms, quiet 20000 ms, progress at 15000 ms; at 21000 ms
                // wait is 14000, so the check is posted again and runs at 35000 ms if nothing
                // moves.
                long wait = progressAt.get() + quietMs - SystemClock.uptimeMillis();
                if (wait > 0 && !done.get()) {
                    mainHandler.postDelayed(this, wait);
                } else {
                    // When done is already set, both actions used here do nothing:
                    // fallbackToServer finds completed claimed, and the timeout finds
                    // callbackDelivered claimed.
                    action.run();
                }
            }
        }, quietMs);
    }

    /**
     * Wraps the caller's callback so the first final result wins. Progress is forwarded only until
     * then, and its time is kept in progressAt.
     */
    private IUploadBackWithProgress guardCallback(AtomicBoolean callbackDelivered, AtomicLong progressAt,
                                                  IUploadBackWithProgress uploadBack) {
        return new IUploadBackWithProgress() {
            @Override
            public void onProgressUpdate(int progress) {
                // The timestamp is updated even after a result has been delivered; only forwarding
                // to the caller stops.
                progressAt.set(SystemClock.uptimeMillis());
                if (!callbackDelivered.get() && uploadBack != null) {
                    uploadBack.onProgressUpdate(progress);
                }
            }

            @Override
            public void onSuccess(String path) {
                // compareAndSet makes success and error mutually exclusive, even when both routes
                // report.
                if (callbackDelivered.compareAndSet(false, true) && uploadBack != null) {
                    uploadBack.onSuccess(path);
                }
            }

            @Override
            public void onError() {
                if (callbackDelivered.compareAndSet(false, true) && uploadBack != null) {
                    uploadBack.onError();
                }
            }
        };
    }

    /**
     * Builds a new client per upload from the temporary key pair and token, and uploads the file
     * straight from its absolute path.
     */
    private void putObjectDirect(DirectUploadCredential credential, File file, String contentType,
                                 AtomicBoolean completed, String path, String type, String filePath,
                                 IUploadBackWithProgress uploadBack) {
        try {
            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                    credential.accessKeyId,
                    credential.accessKeySecret,
                    credential.securityToken
            );
            OSS oss = new OSSClient(
                    WKBaseApplication.getInstance().getContext(),
                    normalizeEndpoint(credential.endpoint),
                    credentialProvider
            );
            PutObjectRequest request = new PutObjectRequest(
                    credential.bucketName,
                    normalizeObjectKey(credential.objectKey),
                    file.getAbsolutePath()
            );
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(contentType);
            request.setMetadata(metadata);
            // Runs on an SDK thread; 3 MB of 6 MB gives 300000000 / 6000000 = 50, which is posted
            // to the main thread.
            request.setProgressCallback((req, currentSize, totalSize) -> {
                // Once fallback has claimed completed, direct progress stops, so it no longer
                // pushes back the timers.
                if (uploadBack != null && totalSize > 0 && !completed.get()) {
                    int progress = (int) Math.min(100, currentSize * 100 / totalSize);
                    mainHandler.post(() -> uploadBack.onProgressUpdate(progress));
                }
            });
            Log.i(TAG, "direct OSS upload start, objectKey=" + normalizeObjectKey(credential.objectKey)
                    + ", bytes=" + file.length() + ", contentType=" + contentType);
            oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // If a fallback has already taken over, a late direct success is dropped so
                    // the caller never gets two results.
                    if (!completed.compareAndSet(false, true)) {
                        return;
                    }
                    // Without a path from the server, key "/u/a.png" gives "file/preview/u/a.png".
                    String resultPath = credential.path;
                    if (TextUtils.isEmpty(resultPath)) {
                        resultPath = "file/preview/" + normalizeObjectKey(credential.objectKey);
                    }
                    Log.i(TAG, "direct OSS upload success, path=" + resultPath);
                    if (uploadBack != null) {
                        String finalPath = resultPath;
                        mainHandler.post(() -> uploadBack.onSuccess(finalPath));
                    }
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // Only a service error carries a code; a client-side error (for example,
                    // network) is logged as "client error".
                    String reason = serviceException != null
                            ? "service code=" + serviceException.getErrorCode()
                            : "client error";
                    fallbackToServer(completed, path, type, filePath, uploadBack, reason);
                }
            });
        } catch (Exception e) {
            // Any exception while building the client or request also falls back, so the caller
            // still gets a result.
            fallbackToServer(completed, path, type, filePath, uploadBack, "direct setup failed");
        }
    }

    private void fallbackToServer(AtomicBoolean completed, String path, String type, String filePath,
                                  IUploadBackWithProgress uploadBack, String reason) {
        // Only the first of the timer, credential failure, put failure or setup error starts the
        // server upload.
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        Log.w(TAG, "direct OSS unavailable, fallback to server: " + reason);
        uploadToServer(path, type, filePath, uploadBack);
    }

    /**
     * All six fields must be non-empty; credential.path is optional because putObjectDirect builds
     * a path when it is empty.
     */
    private boolean isValidCredential(DirectUploadCredential credential) {
        return credential != null
                && !TextUtils.isEmpty(credential.endpoint)
                && !TextUtils.isEmpty(credential.bucketName)
                && !TextUtils.isEmpty(credential.objectKey)
                && !TextUtils.isEmpty(credential.accessKeyId)
                && !TextUtils.isEmpty(credential.accessKeySecret)
                && !TextUtils.isEmpty(credential.securityToken);
    }

    private String normalizeEndpoint(String endpoint) {
        if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) {
            return endpoint;
        }
        return "https://" + endpoint;
    }

    /**
     * null becomes "", and surrounding spaces and every leading slash are removed: " //a/b "
     * becomes "a/b".
     */
    private String normalizeObjectKey(String objectKey) {
        String result = objectKey == null ? "" : objectKey.trim();
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Checks the file again because it may have changed since the direct attempt; this check does
     * not test canRead.
     */
    private void uploadToServer(String path, String type, String filePath, IUploadBackWithProgress uploadBack) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "uploadToServer abort, empty localPath");
            notifyUploadError(uploadBack);
            return;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            Log.e(TAG, "uploadToServer abort, invalid file, exists=" + file.exists() + ", isFile=" + file.isFile() + ", length=" + file.length());
            notifyUploadError(uploadBack);
            return;
        }
        if (TextUtils.isEmpty(WKApiConfig.baseUrl)) {
            Log.e(TAG, "uploadToServer abort, baseUrl is empty");
            notifyUploadError(uploadBack);
            return;
        }
        // Type and path are joined into the query by plain concatenation: type "chat" and path
        // "/a/b.jpg" give "...file/upload?type=chat&path=/a/b.jpg".
        String uploadUrl = WKApiConfig.baseUrl + "file/upload?type=" + type + "&path=" + path;
        Log.i(TAG, "uploadToServer start, uploadUrl=" + uploadUrl + ", filePath=" + filePath);

        // 超过阈值走分片上传
        if (file.length() > CHUNK_THRESHOLD) {
            chunkUploadToServer(uploadUrl, file, uploadBack);
            return;
        }

        MediaType mediaType = MediaType.parse("multipart/form-data");
        RequestBody requestBody = RequestBody.create(file, mediaType);
        FileRequestBody fileRequestBody = new FileRequestBody(requestBody, file, filePath);
        // The multipart field is named "file" and carries the local file name.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileRequestBody);
        request(createService(UploadService.class).upload(uploadUrl, part),
                new IRequestResultListener<UploadResultEntity>() {
                    @Override
                    public void onSuccess(UploadResultEntity result) {
                        Log.i(TAG, "uploadToServer success, path=" + (result != null ? result.path : "null"));
                        if (uploadBack != null) {
                            // A null result reaches the caller as onSuccess(null), not as an
                            // error.
                            uploadBack.onSuccess(result != null ? result.path : null);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.e(TAG, "uploadToServer fail, code=" + code + ", msg=" + msg);
                        notifyUploadError(uploadBack);
                    }
                });
    }

    /**
     * 分片上传：多线程上传各分片，再由服务端合并
     */
    private void chunkUploadToServer(String baseUploadUrl, File file, IUploadBackWithProgress uploadBack) {
        new Thread(() -> {
            try {
                long fileLength = file.length();
                // Ceiling division: 5242881 bytes give (5242881 + 2097151) / 2097152 = 3 parts.
                int totalParts = (int) ((fileLength + CHUNK_SIZE - 1) / CHUNK_SIZE);
                // A 32-character hex id ties the chunks and the merge call to this upload.
                String uploadId = UUID.randomUUID().toString().replaceAll("-", "");
                // Example: "...file/upload?type=chat&path=/a" becomes
                // "...file/upload/chunk?type=chat&path=/a", and the merge URL also gets upload_id
                // and total.
                String chunkUrl = baseUploadUrl.replace("/file/upload?", "/file/upload/chunk?");
                String mergeUrl = baseUploadUrl.replace("/file/upload?", "/file/upload/merge?")
                        + "&upload_id=" + uploadId + "&total=" + totalParts;
                UploadService service = createService(UploadService.class);

                // Worker t takes parts t, t+4, t+8 and so on; with 3 parts, worker 3 gets none and
                // exits at once.
                int threadCount = 4;
                AtomicBoolean failed = new AtomicBoolean(false);
                AtomicInteger done = new AtomicInteger(0);
                Thread[] threads = new Thread[threadCount];
                for (int t = 0; t < threadCount; t++) {
                    int start = t;
                    threads[t] = new Thread(() -> {
                        for (int i = start; i < totalParts; i += threadCount) {
                            // A failure in any worker stops the others before their next part;
                            // parts already being sent still finish.
                            if (failed.get()) return;
                            String partUrl = chunkUrl + "&upload_id=" + uploadId + "&index=" + i + "&total=" + totalParts;
                            long pos = (long) i * CHUNK_SIZE;
                            // The last part is shorter: for 5242881 bytes, part 2 starts at
                            // 4194304 and holds 1048577 bytes.
                            byte[] buf = new byte[(int) Math.min(CHUNK_SIZE, fileLength - pos)];
                            // Each part opens its own RandomAccessFile, so workers never share a
                            // file pointer.
                            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                                raf.seek(pos);
                                raf.readFully(buf);
                            } catch (Exception e) {
                                Log.e(TAG, "read chunk " + i + " failed", e);
                                failed.set(true);
                                return;
                            }
                            boolean partOk = false;
                            // Each part gets up to three attempts; blockingFirst holds this worker
                            // thread until the request finishes or throws.
                            for (int retry = 0; retry < 3 && !partOk; retry++) {
                                try {
                                    RequestBody rb = RequestBody.create(buf,
                                            MediaType.parse("application/octet-stream"));
                                    MultipartBody.Part part = MultipartBody.Part.createFormData(
                                            "file", file.getName(), rb);
                                    service.uploadChunk(partUrl, part).blockingFirst();
                                    partOk = true;
                                } catch (Exception e) {
                                    Log.e(TAG, "chunk " + i + " upload fail, retry=" + retry, e);
                                }
                            }
                            if (!partOk) {
                                failed.set(true);
                                return;
                            }
                            // done counts finished parts in any order. With 5242881 bytes, 2 parts
                            // give 4194304 * 100 / 5242881 = 79, and 3 parts are capped at the
                            // file length, giving 100.
                            int completed = done.incrementAndGet();
                            if (uploadBack != null) {
                                mainHandler.post(() -> uploadBack.onProgressUpdate(
                                        (int) Math.min(100, Math.min(fileLength, (long) completed * CHUNK_SIZE) * 100 / fileLength)));
                            }
                        }
                    }, "wk-chunk-upload-" + t);
                    threads[t].start();
                }
                // The merge waits until every worker has ended, and only runs when no part failed.
                for (Thread t : threads) t.join();
                if (failed.get()) {
                    notifyUploadError(uploadBack);
                    return;
                }

                // A merge that throws lands in the catch below and is reported as onError.
                UploadResultEntity result = service.mergeChunk(mergeUrl).blockingFirst();
                Log.i(TAG, "chunk merge success, path=" + (result != null ? result.path : "null"));
                if (uploadBack != null) {
                    String pathStr = result != null ? result.path : null;
                    mainHandler.post(() -> uploadBack.onSuccess(pathStr));
                }
            } catch (Exception e) {
                // Also covers an interrupted join.
                Log.e(TAG, "chunk upload error", e);
                notifyUploadError(uploadBack);
            }
        }).start();
    }

    /**
     * Runs onError at once on the main thread and posts it there from any other thread, so the
     * caller always sees it on the main thread.
     */
    private void notifyUploadError(IUploadBackWithProgress uploadBack) {
        if (uploadBack == null) {
            return;
        }

        Runnable callback = uploadBack::onError;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            mainHandler.post(callback);
        }
    }

    /**
     * Holder class: the instance is created when getInstance first touches it.
     */
    private static class UploadBinder {
        static final AliyunCloadUploader upload = new AliyunCloadUploader();
    }
}
