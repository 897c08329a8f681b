package cn.telrenix.im.file.entity;

import android.view.View;
import android.widget.ImageView;

import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.views.CircularProgressView;

/**
 * A file cell's transfer progress (tag: the message's clientSeq): the ring shows over the type
 * icon while the transfer runs. A cell rebound to another message meanwhile is left alone.
 */
public class FileProgressListener implements WKProgressManager.IProgress {
    private final CircularProgressView progressView;
    private final ImageView fileTypeIv;
    private final WKUIChatMsgItemEntity entity;

    public FileProgressListener(CircularProgressView progressView, ImageView fileTypeIv, WKUIChatMsgItemEntity entity) {
        this.progressView = progressView;
        this.fileTypeIv = fileTypeIv;
        this.entity = entity;
        progressView.setTag(entity);
        show(false);
    }

    @Override
    public void onProgress(Object tag, int progress) {
        if (progressView.getTag() == entity) show(progress < 100);
    }

    @Override
    public void onSuccess(Object tag, String path) {
        if (progressView.getTag() == entity) show(false);
    }

    @Override
    public void onFail(Object tag, String msg) {
        if (progressView.getTag() == entity) show(false);
    }

    private void show(boolean running) {
        progressView.setVisibility(running ? View.VISIBLE : View.GONE);
        fileTypeIv.setVisibility(running ? View.INVISIBLE : View.VISIBLE);
    }
}
