/*
 * Plays a chat video full screen, picking one of three sources. Protected media is first copied to
 * a private file tied to a support session. Other http videos of a known message go through a
 * media CDN proxy. Anything else plays its URL directly. Each path ends in startPreparedVideo,
 * which builds the player from getGSYVideoOptionBuilder, so playUrl must already hold its final
 * value. A long press offers saving to the album, run one task at a time on a shared background
 * executor, and forwarding to other chats. A message-refresh listener closes the screen when the
 * shown message is revoked.
 */
package com.chat.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatChooseContacts;
import com.chat.base.endpoint.entity.ChooseChatMenu;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.glide.GlideUtils;
import com.chat.base.media.MediaCDN;
import com.chat.base.net.ud.WKDownloader;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.support.OfficialSupport;
import com.chat.base.support.OfficialSupportMedia;
import com.chat.base.support.OfficialSupportPolicy;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.WKReader;
import com.chat.base.utils.WKTimeUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.systembar.WKStatusBarUtils;
import com.google.android.material.snackbar.Snackbar;
import com.shuyu.gsyvideoplayer.GSYBaseActivityDetail;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.interfaces.IRefreshMsg;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Response;

public class PlayVideoActivity extends GSYBaseActivityDetail<VideoPlayer> {
    /**
     * Request code that ties the storage-permission result back to the save that asked for it.
     */
    private static final int SAVE_PERMISSION = 710;
    /**
     * Static, so saves from every instance of this screen share one thread and run one at a time,
     * in order.
     */
    private static final ExecutorService SAVE_EXECUTOR =
            Executors.newSingleThreadExecutor();

    VideoPlayer detailPlayer;
    private String clientMsgNo;
    private String messageId;
    String playUrl;
    String coverImg;
    private WKMsg msg;
    private String pendingSaveUrl;
    private MediaCdnVideoProxy mediaProxy;
    /**
     * Set only on the protected path, together with privateVideoSession; a non-null session is
     * what the rest of the class reads as private mode.
     */
    private File privateVideoFile;
    private OfficialSupport.Session privateVideoSession;
    private Call privateVideoDownload;
    /**
     * Blocks a second save while one is in flight; finishSave clears it.
     */
    private boolean savingVideo;

    @SuppressLint({"SourceLockedOrientationActivity", "UseCompatLoadingForDrawables"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_play_video_layout);
        detailPlayer = findViewById(R.id.player);
        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
        detailPlayer.getTitleTextView().setVisibility(View.GONE);
        detailPlayer.getBackButton().setVisibility(View.VISIBLE);
        detailPlayer.getBackButton().setOnClickListener(v -> onBackPressed());
        initView();
        // initView may already have called finish for an empty URL; without this return playback
        // would start on a closing screen.
        if (isFinishing()) return;
        if (OfficialSupportPolicy.isProtectedMedia(playUrl)) {
            loadPrivateVideo(playUrl);
        } else if (msg != null && playUrl.startsWith("http")) {
            String sourceUrl = playUrl;
            MediaCDN.Source source = new MediaCDN.Source(msg, "video", 0);
            MediaCDN.resolveAsync(source, sourceUrl, false, result -> {
                // The result can arrive after the user left, so a closed screen ignores it.
                if (isFinishing() || isDestroyed()) return;
                if (result.state == MediaCDN.State.DENIED) {
                    runOnUiThread(this::finish);
                    return;
                }
                try {
                    MediaCdnVideoProxy proxy = new MediaCdnVideoProxy(source, sourceUrl);
                    // The proxy is built on the callback's thread, but the player and the fields
                    // are touched only on the UI thread.
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) {
                            // The screen closed before the handoff, so nothing else will own this
                            // proxy, and it is closed here; otherwise onDestroy closes it.
                            proxy.close();
                            return;
                        }
                        mediaProxy = proxy;
                        playUrl = proxy.url();
                        startPreparedVideo();
                    });
                } catch (Exception e) {
                    // A proxy that cannot be built ends the screen rather than falling back to the
                    // raw URL.
                    runOnUiThread(this::finish);
                }
            });
        } else {
            startPreparedVideo();
        }
    }

    private void startPreparedVideo() {
        // Applies the option builder to the player, which reads playUrl and the cache settings,
        // and then starts playback.
        initVideoBuilderMode();
        detailPlayer.startPlayLogic();
    }

    private void loadPrivateVideo(String sourceUrl) {
        privateVideoSession = OfficialSupport.session();
        // The file is tied to the new session; a null file or denied access ends the screen before
        // any network work.
        privateVideoFile = OfficialSupportMedia.privateFile(this, sourceUrl, "mp4", privateVideoSession);
        if (privateVideoFile == null || !canUsePrivateVideo()) {
            finish();
            return;
        }
        // A non-empty file from an earlier run is reused without downloading; a missing or
        // zero-length file is fetched again.
        if (!privateVideoFile.isFile() || privateVideoFile.length() <= 0) {
            try {
                privateVideoDownload = OfficialSupportMedia.download(sourceUrl, privateVideoFile,
                        privateVideoSession, new WKProgressManager.IProgress() {
                            @Override
                            public void onSuccess(Object tag, String path) {
                                // Access is checked again when the download ends, because the
                                // session or the message's media access may have changed while it
                                // ran; without it the copy is deleted and the player closes.
                                if (!canUsePrivateVideo()) {
                                    // The partly or fully downloaded copy is removed so the video
                                    // does not stay on disk after access is lost.
                                    privateVideoFile.delete();
                                    if (!isFinishing() && !isDestroyed()) finish();
                                    return;
                                }
                                if (isFinishing() || isDestroyed()) return;
                                playUrl = Uri.fromFile(privateVideoFile).toString();
                                startPreparedVideo();
                            }

                            @Override
                            public void onProgress(Object tag, int progress) {
                            }

                            @Override
                            public void onFail(Object tag, String msg) {
                                if (isFinishing() || isDestroyed()) return;
                                WKToastUtils.getInstance().showToastNormal(getString(R.string.download_err));
                                finish();
                            }
                        });
            } catch (IOException e) {
                // The download could not be started, so the screen closes instead of showing a
                // blank player.
                finish();
            }
            return;
        }
        playUrl = Uri.fromFile(privateVideoFile).toString();
        startPreparedVideo();
    }

    /**
     * All three must hold: the session is still current, the message can be found, and the message
     * manager still grants media access. getMsg queries the message again each time, so a later
     * change is seen.
     */
    private boolean canUsePrivateVideo() {
        WKMsg message = getMsg();
        return privateVideoSession.current() && message != null && WKIM.getInstance().getMsgManager().canAccessMessageMedia(message);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running private download and closes the proxy so neither outlives the screen,
        // then drops the refresh listener registered in initView.
        if (privateVideoDownload != null) privateVideoDownload.cancel();
        if (mediaProxy != null) mediaProxy.close();
        WKIM.getInstance()
                .getMsgManager()
                .removeRefreshMsgListener("play_video");
        super.onDestroy();
    }


    private void initView() {


        if (getIntent().hasExtra("clientMsgNo")) {
            clientMsgNo = getIntent().getStringExtra("clientMsgNo");
        }
        if (getIntent().hasExtra("messageId")) {
            messageId = getIntent().getStringExtra("messageId");
        }
        // Looks up by clientMsgNo first, falling back to messageId, and keeps the result in msg.
        msg = getMsg();
        coverImg = getIntent().getStringExtra("coverImg");



        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            WKToastUtils.getInstance().showToast(getString(R.string.video_deleted));
            finish();
            return;
        }
        playUrl = url;
        if(!playUrl.startsWith("HTTP") && !playUrl.startsWith("http") ){
            playUrl = "file:///"+playUrl;
        }

        detailPlayer.setLongClick(() -> {
            // Messages with flame set to 1 open no save menu when a clientMsgNo is present;
            // showSaveDialog repeats this check for every other caller.
            if (!TextUtils.isEmpty(clientMsgNo) && msg != null && msg.flame == 1) return;
            // Reads playUrl when the press happens, so after a proxy swap the dialog gets the
            // proxy URL.
            showSaveDialog(playUrl);
        });
        Window window = getWindow();
        if (null == window) return;
        WKStatusBarUtils.transparentStatusBar(window);
        WKStatusBarUtils.setStatusBarColor(window,
                ContextCompat.getColor(this, R.color.black), 0);
        WKStatusBarUtils.setLightMode(window);
        if (!TextUtils.isEmpty(playUrl)) {
            WKIM.getInstance()
                    .getMsgManager()
                    .addOnRefreshMsgListener("play_video", new IRefreshMsg() {
                        @Override
                        public void onRefresh(WKMsg msg, boolean offline) {
                            if (msg != null) {
                                if (!TextUtils.isEmpty(msg.clientMsgNO) && msg.clientMsgNO.equals(clientMsgNo)) {
                                    // Only a revoke of the message shown here closes the player;
                                    // updates to other messages are ignored.
                                    if (msg.remoteExtra.revoke == 1) {
                                        WKToastUtils.getInstance().showToast(getString(R.string.can_not_play_video_with_revoke));
                                        finish();
                                    }
                                }
                            }
                        }
                    });
        }

    }


    @Override
    public VideoPlayer getGSYVideoPlayer() {
        return detailPlayer;
    }


    @Override
    public GSYVideoOptionBuilder getGSYVideoOptionBuilder() {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Long-pressing the cover shows the same menu; returning false lets the press go on to
        // other handlers.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSaveDialog(playUrl);
                return false;
            }
        });
        ViewCompat.setTransitionName(detailPlayer, "coverIv");
        // Protected covers load through GlideUtils; others load a 512-sized poster model built
        // from the message.
        if (OfficialSupportPolicy.isProtectedMedia(coverImg)) {
            GlideUtils.getInstance().showImg(this, coverImg, imageView);
        } else {
            Glide.with(this).load(GlideUtils.mediaModel(coverImg, msg, "poster", 512)).into(imageView);
        }
        // Private videos get no disk cache directory and no cache-while-play, so their bytes are
        // not kept in the shared playback cache.
        File playbackCacheDir = privateVideoSession == null
                ? getPlaybackCacheDirectory()
                : null;
        if (playUrl.startsWith("http")) {
            // Only network URLs can hit the proxy cache; the result is just logged.
            boolean cached = ProxyCacheManager.instance().cachePreview(
                    this,
                    playbackCacheDir,
                    playUrl
            );
            WKLogUtils.d("video playback persistent cache hit=" + cached);
        }

        return new GSYVideoOptionBuilder()
                .setThumbImageView(imageView)
                .setUrl(playUrl)
                .setCacheWithPlay(privateVideoSession == null)
                .setCachePath(playbackCacheDir)
                .setVideoTitle("")
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setSeekRatio(1);
    }

    private File getPlaybackCacheDirectory() {
        // Prefers app-specific external storage and falls back to internal files when external
        // storage is unavailable.
        File directory = getExternalFilesDir("video_playback_cache");
        if (directory == null) {
            directory = new File(getFilesDir(), "video_playback_cache");
        }
        // A failed mkdirs is only logged; the directory is still returned.
        if (!directory.exists() && !directory.mkdirs()) {
            WKLogUtils.e("Unable to create persistent video cache: " + directory.getAbsolutePath());
        }
        // Static settings, so they apply to every later use of the proxy cache in the process; 512
        // × 1024 × 1024 = 536,870,912 bytes.
        ProxyCacheManager.DEFAULT_MAX_SIZE = 512L * 1024L * 1024L;
        ProxyCacheManager.DEFAULT_MAX_COUNT = -1;
        return directory;
    }

    private void requestSaveVideo(String url) {
        // Refuses when a save is running, the URL is empty, the message has flame set to 1, or in
        // private mode when access is gone or the URL is still the protected source rather than
        // the local copy.
        if (savingVideo || TextUtils.isEmpty(url)
                || msg != null && msg.flame == 1
                || privateVideoSession != null && (!canUsePrivateVideo()
                || OfficialSupportPolicy.isProtectedMedia(url))) return;
        // Below Android Q, writing to shared storage needs WRITE_EXTERNAL_STORAGE. The URL is held
        // and this method runs again from onRequestPermissionsResult once it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            pendingSaveUrl = url;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    SAVE_PERMISSION);
            return;
        }
        // Set before any async work; every later branch reaches finishSave, which clears it.
        savingVideo = true;
        WKToastUtils.getInstance().showToastNormal(getString(R.string.video_saving));
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            File directory = new File(getCacheDir(), "video_save");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                finishSave(false);
                return;
            }
            // A random name keeps temporary downloads from clashing; saveLocalVideo deletes the
            // file afterwards.
            File file = new File(directory, UUID.randomUUID() + ".mp4");
            MediaCdnVideoProxy proxy = mediaProxy;
            // With a proxy in place, playUrl points at the proxy, so the bytes are read from its
            // upstream on the save thread instead of downloading that URL.
            if (proxy != null) {
                SAVE_EXECUTOR.execute(() -> {
                    try (Response response = proxy.upstream(null, false)) {
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new IOException("Video unavailable");
                        }
                        try (InputStream input = response.body().byteStream();
                             OutputStream output = new FileOutputStream(file)) {
                            // Copies in 32 KiB chunks until read returns -1 at end of stream.
                            byte[] buffer = new byte[32768];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }
                        }
                        runOnUiThread(() -> saveLocalVideo(file, true));
                    } catch (Exception ignored) {
                        // Any failure, including an unsuccessful response or an empty body,
                        // removes the partial file and reports failure on the UI thread.
                        file.delete();
                        runOnUiThread(() -> finishSave(false));
                    }
                });
                return;
            }
            try {
                WKDownloader.Companion.getInstance().download(
                        url,
                        file.getAbsolutePath(),
                        new WKProgressManager.IProgress() {
                            @Override
                            public void onSuccess(Object tag, String path) {
                                saveLocalVideo(file, true);
                            }

                            @Override
                            public void onProgress(Object tag, int progress) {
                            }

                            @Override
                            public void onFail(Object tag, String msg) {
                                file.delete();
                                finishSave(false);
                            }
                        }
                );
            } catch (Exception ignored) {
                file.delete();
                finishSave(false);
            }
            return;
        }
        if ("file".equalsIgnoreCase(scheme)) {
            // A file: URI is reduced to its path; any other non-http string is used as a path
            // unchanged.
            url = uri.getPath();
        }
        // getPath can return null for a file URI without a path, which counts as a failed save.
        if (url == null) {
            finishSave(false);
            return;
        }
        // false keeps the user's own local video from being deleted after it is copied to the
        // album.
        saveLocalVideo(new File(url), false);
    }

    private void saveLocalVideo(File source, boolean deleteSource) {
        // The album write gets the application context, not the activity, while it runs on the
        // background thread.
        Context appContext = getApplicationContext();
        SAVE_EXECUTOR.execute(() -> {
            boolean saved = false;
            try {
                saved = WKFileUtils.getInstance()
                        .saveVideoToAlbum(appContext, source.getAbsolutePath());
            } catch (Exception e) {
                WKLogUtils.e("Unable to save video: " + e.getClass().getSimpleName());
            } finally {
                // The temporary download is removed even when saving throws.
                if (deleteSource) source.delete();
            }
            // Copied into a final local so the UI-thread lambda can capture it.
            boolean result = saved;
            runOnUiThread(() -> finishSave(result));
        });
    }

    private void finishSave(boolean saved) {
        // The flag is always reset, so a save can be retried, but the toast is shown only while
        // the screen is still open.
        savingVideo = false;
        if (!isFinishing() && !isDestroyed()) {
            WKToastUtils.getInstance().showToastNormal(getString(
                    saved ? R.string.saved_album : R.string.download_err));
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != SAVE_PERMISSION) return;
        String url = pendingSaveUrl;
        // Cleared before the retry so an old URL cannot be reused by a later permission result.
        pendingSaveUrl = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Runs the whole save check again, including the permission check, which now passes.
            requestSaveVideo(url);
        } else {
            WKToastUtils.getInstance().showToastNormal(
                    getString(R.string.video_save_permission));
        }
    }

    private void showSaveDialog(String url) {
        // Messages with flame set to 1 get no menu at all, whoever calls this.
        if (msg != null && msg.flame == 1) return;
        List<BottomSheetItem> list = new ArrayList<>();
        list.add(new BottomSheetItem(getString(R.string.save_img), R.mipmap.msg_download, new BottomSheetItem.IBottomSheetClick() {
            @Override
            public void onClick() {
                requestSaveVideo(url);
            }
        }));
        // Forwarding needs the original message content, so a bare URL offers only saving.
        if (msg != null) {
            list.add(new BottomSheetItem(getString(R.string.forward), R.mipmap.msg_forward, new BottomSheetItem.IBottomSheetClick() {
                @Override
                public void onClick() {
                    if (null == msg) return;
                    if (null != msg.baseContentMsgModel) {
                        EndpointManager.getInstance().invoke("chat_show_choose_chat", new ChooseChatMenu(new ChatChooseContacts(list -> {
                            WKMessageContent wkMessageContent = msg.baseContentMsgModel;
                            if (WKReader.isNotEmpty(list)) {
                                for (WKChannel wkChannel : list) {
                                    // The same content object is reused for every chosen channel,
                                    // with its mention fields cleared before each send.
                                    wkMessageContent.mentionAll = 0;
                                    wkMessageContent.mentionInfo = null;
                                    WKMsgSetting setting = new WKMsgSetting();
                                    // Each send takes the receipt setting of its own target
                                    // channel.
                                    setting.receipt = wkChannel.receipt;
                                    WKIM.getInstance().getMsgManager().sendMessage(wkMessageContent, setting, wkChannel.channelID, wkChannel.channelType);
                                }
                                // Shown once after all sends, and only when at least one channel
                                // was chosen.
                                Snackbar.make(findViewById(android.R.id.content), getString(R.string.str_forward), 1000)
                                        .setAction("", v -> {
                                        })
                                        .show();
                            }
                        }), msg.baseContentMsgModel));
                    }
                }
            }));
        }
        WKDialogUtils.getInstance().showBottomSheet(this, getString(R.string.wk_video), false, true, list);
    }

    @Override
    public boolean getDetailOrientationRotateAuto() {
        // Lets the player follow device rotation on this screen.
        return true;
    }


    @Override
    public void finish() {
        super.finish();
        // Extra cleanup runs only when the screen was opened with a clientMsgNo.
        if (!TextUtils.isEmpty(clientMsgNo)) {
            WKIM.getInstance().getMsgManager().removeRefreshMsgListener("play_video");
            // A flame message opened for the first time is marked viewed at the current time and
            // announced through the "video_viewed" endpoint.
            if (null != msg && msg.flame == 1 && msg.viewed == 0) {
                long currentMills = WKTimeUtils.getInstance().getCurrentMills();
                WKIM.getInstance().getMsgManager().updateViewedAt(1, currentMills, clientMsgNo);
                EndpointManager.getInstance().invoke("video_viewed", clientMsgNo);
            }
        }
    }

    /**
     * Left empty so tapping the full-screen control does nothing here.
     */
    @Override
    public void clickForFullScreen() {
    }

    /**
     * Writes the lookup result into the msg field as well as returning it, so every call refreshes
     * msg. The messageId lookup runs only when there is no clientMsgNo or its lookup finds
     * nothing.
     */
    private WKMsg getMsg() {
        if (!TextUtils.isEmpty(clientMsgNo)) {
            msg = WKIM.getInstance().getMsgManager().getWithClientMsgNO(clientMsgNo);
        }
        if (msg == null) {
            msg = WKIM.getInstance().getMsgManager().getWithMessageID(messageId);
        }
        return msg;
    }
}
