/*
 * Image loader for the viewer popup that treats protected media apart. Plain URLs go through the
 * base SmartGlideImageLoader. For protected URLs, loadImage builds its own zoomable page. It loads
 * through OfficialSupportImage only when the message at the same position exists and the message
 * manager allows its media; otherwise the page stays blank. loadSnapshot does nothing for
 * protected URLs, so no snapshot of them is loaded.
 */
package com.chat.base.glide;

import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chat.base.support.OfficialSupportPolicy;
import com.lxj.xpopup.core.ImageViewerPopupView;
import com.lxj.xpopup.photoview.PhotoView;
import com.lxj.xpopup.util.SmartGlideImageLoader;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;

import java.util.List;

public final class OfficialSupportPopupImageLoader extends SmartGlideImageLoader {
    /**
     * Indexed in step with the popup pages: each page's position finds its message here.
     */
    private final List<WKMsg> imageMessages;

    public OfficialSupportPopupImageLoader(List<WKMsg> imageMessages) {
        this.imageMessages = imageMessages;
    }

    @Override
    public View loadImage(int position, @NonNull Object data, @NonNull ImageViewerPopupView popup, @NonNull PhotoView source, @NonNull ProgressBar progress) {
        String url = data instanceof String ? (String) data : null;
        if (!OfficialSupportPolicy.isProtectedMedia(url)) {
            return super.loadImage(position, data, popup, source, progress);
        }
        PhotoView image = buildPageView(popup, source, position);
        // A null list or a position outside it leaves the page empty rather than loading media
        // without the access check.
        if (imageMessages != null && position >= 0 && position < imageMessages.size()
                && WKIM.getInstance().getMsgManager().canAccessMessageMedia(imageMessages.get(position))) {
            OfficialSupportImage.load(Glide.with(image).asDrawable(), url).into(image);
        }
        // Hidden in every protected case, including when nothing was loaded.
        progress.setVisibility(View.GONE);
        return image;
    }

    @Override
    public void loadSnapshot(@NonNull Object data, @NonNull PhotoView source, @NonNull ImageView snapshot) {
        if (!(data instanceof String) || !OfficialSupportPolicy.isProtectedMedia((String) data)) {
            super.loadSnapshot(data, source, snapshot);
        }
    }

    static PhotoView buildPageView(ImageViewerPopupView popup, PhotoView source, int position) {
        PhotoView image = new PhotoView(popup.getContext());
        image.setZoomable(true);
        // Mirrors zoom and pan onto the source view so the two stay in step.
        image.setOnMatrixChangeListener(rect -> {
            if (source == null) return;
            Matrix matrix = new Matrix();
            image.getSuppMatrix(matrix);
            source.setSuppMatrix(matrix);
        });
        image.setOnClickListener(view -> popup.dismiss());
        if (popup.longPressListener != null) {
            image.setOnLongClickListener(view -> {
                popup.longPressListener.onLongPressed(popup, position);
                // Returning false leaves the long press unconsumed.
                return false;
            });
        }
        return image;
    }
}
