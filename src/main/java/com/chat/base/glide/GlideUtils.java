package com.chat.base.glide;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chat.base.config.WKConstants;
import com.chat.base.config.WKSystemAccount;
import com.chat.base.media.AvatarCdnGlideUrl;
import com.chat.base.media.MediaCdnGlideUrl;
import com.lorvevan.wukongim.entity.WKMsg;

import java.io.File;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Image display through Glide, and media picking through the system photo picker.
 */
public class GlideUtils {
    private GlideUtils() {
    }

    private static class GlideUtilsBinder {
        private static final GlideUtils glide = new GlideUtils();
    }

    public static GlideUtils getInstance() {
        return GlideUtilsBinder.glide;
    }

    public interface ISelectBack {
        void onBack(List<ChooseResult> paths);

        void onCancel();
    }

    /**
     * The model for a message's media: loaded through a short-lived CDN ticket for that message.
     * Media of no message (a moment's video) and an empty url load as the plain url.
     */
    public static Object mediaModel(String url, WKMsg msg, String part, int thumb) {
        return msg == null || TextUtils.isEmpty(url) ? url : new MediaCdnGlideUrl(url, msg, part, thumb);
    }

    public void showImg(Context context, String url, ImageView imageView) {
        if (alive(context)) Glide.with(context).load(url).into(imageView);
    }

    public void showImg(Context context, File file, ImageView imageView) {
        if (alive(context)) Glide.with(context).load(file).into(imageView);
    }

    public void showImg(Context context, String url, ImageView imageView, int radius) {
        if (alive(context)) Glide.with(context).load(url)
                .transform(new CenterCrop(), new RoundedCorners(Math.max(1, radius))).into(imageView);
    }

    /** An empty url leaves the view cleared; key versions the avatar in Glide's caches. */
    public void showAvatarImg(Context context, String url, String key, ImageView imageView) {
        if (!alive(context)) return;
        if (TextUtils.isEmpty(url)) {
            Glide.with(context).clear(imageView);
            return;
        }
        Glide.with(context).load(new AvatarCdnGlideUrl(url, key)).apply(RequestOptions.circleCropTransform()).into(imageView);
    }

    /** Users without an id and the app's own accounts show the default avatar, not a stored one. */
    public boolean shouldUseDefaultPersonalAvatar(String uid) {
        return TextUtils.isEmpty(uid) || WKSystemAccount.isSystemAccount(uid);
    }

    public void showAvatarImg(Context context, String channelID, byte channelType, String cacheKey, ImageView imageView) {
        showAvatarImg(context, WKConstants.getAvatarURL(channelID, channelType), cacheKey, imageView);
    }

    public void showImgAsBitmap(Context context, String url, ImageView imageView) {
        if (alive(context)) Glide.with(context).asBitmap().load(url).into(imageView);
    }

    public void showBlurImg(Context context, String url, ImageView imageView, int radius, int sampling) {
        if (alive(context)) Glide.with(context).load(url).transform(new BlurTransformation(radius, sampling)).into(imageView);
    }

    /**
     * Opens the system photo picker once media read access is granted. The picker offers neither
     * cropping nor a camera, so those two flags change nothing.
     */
    public void chooseIMG(Activity activity, int maxSelectNum, boolean isCrop, ChooseMimeType mimeType,
                          boolean isShowCamera, ISelectBack iSelectBack) {
        if (!(activity instanceof FragmentActivity) || !SystemPhotoPickerFragment.isAvailable(activity)) {
            iSelectBack.onCancel();
            return;
        }
        MediaPermissionHelper.request(activity, mimeType, () -> SystemPhotoPickerFragment.launch((FragmentActivity) activity,
                maxSelectNum, mimeType, new SystemPhotoPickerFragment.Callback() {
                    @Override
                    public void onResult(List<ChooseResult> results) {
                        iSelectBack.onBack(results);
                    }

                    @Override
                    public void onCancel() {
                        iSelectBack.onCancel();
                    }
                }));
    }

    // Glide refuses to load for a destroyed activity.
    private static boolean alive(Context context) {
        return !(context instanceof Activity) || !((Activity) context).isDestroyed();
    }
}
