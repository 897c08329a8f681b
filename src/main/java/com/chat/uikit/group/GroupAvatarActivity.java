/*
 * Shows a group's avatar and lets the user either save it to the album or replace it. Replacing
 * runs in order: a bottom sheet, a media permission check, an image picker, a crop screen started
 * through cropLauncher, then a save button that uploads through GroupModel. groupNo is read from
 * the intent and path is filled in from the crop result; together they are the state the upload
 * needs. After a successful upload, a new avatar cache key is stored and the cached images are
 * cleared so the new picture shows up.
 */
package com.chat.uikit.group;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.chat.base.WKBaseApplication;
import com.chat.base.act.WKCropImageActivity;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.glide.ChooseMimeType;
import com.chat.base.glide.ChooseResult;
import com.chat.base.glide.GlideUtils;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.utils.ImageUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKPermissions;
import com.chat.base.utils.WKReader;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActGroupAvatarLayoutBinding;
import com.chat.uikit.group.service.GroupModel;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GroupAvatarActivity extends WKBaseActivity<ActGroupAvatarLayoutBinding> {
    /**
     * Read from the "groupNo" intent extra in initView and used for every channel lookup, URL and
     * upload in this screen.
     */
    private String groupNo;

    @Override
    protected ActGroupAvatarLayoutBinding getViewBinding() {
        return ActGroupAvatarLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.grou_avatar_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set to true on every resume. showBottomDialog sets it to false before the picker opens,
        // so it is false only while the user is away choosing an image.
        WKBaseApplication.getInstance().disconnect = true;
    }

    @Override
    protected void initView() {
        showTitleRightView();
        groupNo = getIntent().getStringExtra("groupNo");
        // A locally known group channel loads through showAvatarImg with its cache key. Otherwise
        // the server group URL is loaded with 500 by 500 size parameters.
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(groupNo, WKChannelType.GROUP);
        if (channel != null && !TextUtils.isEmpty(channel.channelID)) {
            GlideUtils.getInstance().showAvatarImg(this, channel.channelID, channel.channelType, channel.avatarCacheKey, wkVBinding.avatarIv);
        } else {
            String imgUrl = WKApiConfig.getGroupUrl(groupNo) + "?width=500&height=500";

            GlideUtils.getInstance().showImg(GroupAvatarActivity.this, imgUrl, wkVBinding.avatarIv);
        }
    }

    @Override
    protected void initListener() {
        wkVBinding.avatarIv.setOnClickListener(view -> showBottomDialog());
        wkVBinding.avatarIv.setOnLongClickListener(view -> {
            showBottomDialog();
            return true;
        });
    }

    private void showBottomDialog() {
        List<BottomSheetItem> list = new ArrayList<>();
        list.add(new BottomSheetItem(getString(R.string.update_avatar), R.mipmap.msg_edit, () -> {
            WKBaseApplication.getInstance().disconnect = false;
            chooseIMG();
        }));
        // Downloads the group URL without size parameters and saves the bitmap to the album,
        // showing a toast when done. A null bitmap is ignored without any message.
        list.add(new BottomSheetItem(getString(R.string.save_img), R.mipmap.msg_download, () ->
                ImageUtils.getInstance().downloadImg(GroupAvatarActivity.this, WKApiConfig.getGroupUrl(groupNo), bitmap -> {
                    if (bitmap != null) {
                        ImageUtils.getInstance().saveBitmap(GroupAvatarActivity.this, bitmap, true, b -> showToast(R.string.saved_album));
                    }
                })));
        WKDialogUtils.getInstance().showBottomSheet(this, "", false, list);
    }


    private void chooseIMG() {
        String des = String.format(getString(R.string.file_permissions_des), getString(R.string.app_name));
        // Asks for READ_MEDIA_IMAGES on Android 13 and later and READ_EXTERNAL_STORAGE before
        // that. Only a granted permission opens the picker; the cancel callback does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            WKPermissions.getInstance().checkPermissions(new WKPermissions.IPermissionResult() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        openImagePicker();
                    }
                }

                @Override
                public void clickResult(boolean isCancel) {

                }
            }, this, des, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            WKPermissions.getInstance().checkPermissions(new WKPermissions.IPermissionResult() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        openImagePicker();
                    }
                }

                @Override
                public void clickResult(boolean isCancel) {

                }
            }, GroupAvatarActivity.this, des, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

    }

    private void openImagePicker() {
        // Only the first returned path is used, and an empty path stops the flow before the crop
        // screen opens.
        GlideUtils.getInstance().chooseIMG(GroupAvatarActivity.this, 1, true, ChooseMimeType.img, false, new GlideUtils.ISelectBack() {
            @Override
            public void onBack(List<ChooseResult> paths) {
                if (WKReader.isNotEmpty(paths)) {
                    String path = paths.get(0).path;
                    if (!TextUtils.isEmpty(path)) {
                        Intent intent = new Intent(GroupAvatarActivity.this, WKCropImageActivity.class);
                        intent.putExtra("path", path);
                        cropLauncher.launch(intent);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires. A cancelled result or one without data leaves the save
     * button as it was.
     */
    ActivityResultLauncher<Intent> cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            path = result.getData().getStringExtra("path");
            if (TextUtils.isEmpty(this.path)) return;
            GlideUtils.getInstance().showImg(GroupAvatarActivity.this, this.path, wkVBinding.avatarIv);
            wkVBinding.saveBtn.setEnabled(true);
            wkVBinding.saveBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            // The save button stays without an upload listener until a crop succeeds, so it cannot
            // upload before an image is ready.
            wkVBinding.saveBtn.setOnClickListener(v -> saveAvatar());
        }
    });
    /**
     * Stays null until a crop succeeds, so saveAvatar does nothing before that.
     */
    private String path;

    private void saveAvatar() {
        if (path == null) return;
        // Disabled while the upload runs so repeated taps cannot start more uploads. It is turned
        // back on only in the general failure branch.
        wkVBinding.saveBtn.setEnabled(false);
        GroupModel.getInstance().uploadGroupAvatar(groupNo, path, (code, msg) -> {
            if (code == 200) {
                WKToastUtils.getInstance().showToast(getString(com.chat.base.R.string.toast_update_success));
                WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(groupNo, WKChannelType.GROUP);
                // A UUID with its hyphens removed gives a new 32-character key. It is set on the
                // in-memory channel and stored through the channel manager, and the AvatarView
                // cache for the group is cleared, so views load the new image instead of the
                // cached one.
                String cacheKey = UUID.randomUUID().toString().replace("-", "");
                if (channel != null) channel.avatarCacheKey = cacheKey;
                AvatarView.clearCache(groupNo, WKChannelType.GROUP);
                WKIM.getInstance().getChannelManager().updateAvatarCacheKey(groupNo, WKChannelType.GROUP, cacheKey);
                WKIM.getInstance().getChannelManager().fetchChannelInfo(groupNo, WKChannelType.GROUP);
                // Tells the calling screen that the avatar changed.
                setResult(RESULT_OK);
                finish();
            } else {
                // A 400 whose message contains this exact text is treated as the group no longer
                // existing. The screen refreshes the channel info, calls the "wk_exit_chat"
                // endpoint for the group channel and closes without re-enabling save.
                if (code == 400 && msg != null && msg.contains("群不存在")) {
                    WKToastUtils.getInstance().showToast(getString(R.string.group_no_longer_exists));
                    WKIM.getInstance().getChannelManager().fetchChannelInfo(groupNo, WKChannelType.GROUP);
                    EndpointManager.getInstance().invokes("wk_exit_chat", new WKChannel(groupNo, WKChannelType.GROUP));
                    finish();
                } else {
                    // Any other failure turns the save button back on so the same cropped image
                    // can be uploaded again.
                    wkVBinding.saveBtn.setEnabled(true);
                    WKToastUtils.getInstance().showToast(getString(com.chat.base.R.string.toast_update_failed));
                }
            }
        });
    }
}
