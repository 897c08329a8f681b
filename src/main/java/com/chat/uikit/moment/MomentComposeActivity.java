/*
 * Lets the user compose a moment from text plus up to nine images or a single video, a visibility
 * mode and an optional list of friends, then publishes it. Publishing is an asynchronous chain:
 * publish checks the input and sets the publishing flag, uploadNext uploads in list order each
 * media entry that has no remote path, and createMoment sends the request once every entry has
 * one. The whole compose state is saved as a per-user JSON draft after most changes and on pause,
 * and restored in initView. A failed publish can therefore be retried without uploading finished
 * files again. While a chain runs, the publishing flag blocks a second publish and blocks media
 * removal.
 */
package com.chat.uikit.moment;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chat.base.R;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSystemAccount;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChooseContactsMenu;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.glide.ChooseMimeType;
import com.chat.base.glide.ChooseResult;
import com.chat.base.glide.ChooseResultModel;
import com.chat.base.glide.GlideUtils;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.ud.WKUploader;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKPermissions;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.databinding.ActMomentComposeLayoutBinding;
import com.chat.uikit.utils.UrlUtil;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentComposeActivity extends WKBaseActivity<ActMomentComposeLayoutBinding> {
    /**
     * Cap on images per moment, used for the picker limit, the hard stop in addSelectedMedia and
     * the add tile.
     */
    private static final int MAX_MEDIA = 9;
    /**
     * SharedPreferences file name; each user's draft is a single key inside it, built by draftKey.
     */
    private static final String DRAFT_PREFS = "moment_compose_drafts";

    /**
     * One chosen file. remotePath starts empty and is set to the uploaded object name; a non-empty
     * value makes uploadNext skip the entry, so a retry only uploads what is left.
     */
    private static class MediaDraft {
        final String localPath;
        final boolean video;
        String remotePath;

        MediaDraft(String localPath, boolean video, String remotePath) {
            this.localPath = localPath;
            this.video = video;
            this.remotePath = remotePath;
        }
    }

    /**
     * Invariant kept by addSelectedMedia: either up to MAX_MEDIA images, or exactly one video and
     * nothing else. uploadNext and the remove tiles address it by index.
     */
    private final List<MediaDraft> media = new ArrayList<>();
    /**
     * Friends picked for visibility 2 or 3; system accounts are dropped when the chooser returns.
     */
    private final List<WKChannel> audience = new ArrayList<>();
    /**
     * Captured in getRightTvText and null until then, which is why updatePublishState checks it.
     */
    private TextView publishTv;
    /**
     * True from a valid publish() until createMoment succeeds or publishFailed runs.
     */
    private boolean publishing;
    /**
     * Set only after the server accepts the moment, so the onPause caused by finish() does not
     * write back the draft that was just cleared.
     */
    private boolean published;

    @Override
    protected ActMomentComposeLayoutBinding getViewBinding() {
        return ActMomentComposeLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) { titleTv.setText("发布朋友圈"); }

    @Override
    protected String getRightTvText(TextView textView) {
        publishTv = textView;
        updatePublishState();
        return "发布";
    }

    @Override
    protected void initView() {
        // Must run before renderMedia and updateAudienceView, which only read the lists and radios
        // that restoreDraft fills.
        restoreDraft();
        renderMedia();
        updateAudienceView();
        wkVBinding.countTv.setText(wkVBinding.contentEt.length() + " / 5000");
        wkVBinding.contentEt.requestFocus();
    }

    @Override
    protected void initListener() {
        wkVBinding.contentEt.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each edit refreshes the counter and re-checks the publish button, which depends on
            // whether the trimmed text is empty.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                wkVBinding.countTv.setText(s.length() + " / 5000");
                updatePublishState();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Shows the picker only for the allow and deny radios, which are visibility() values 2 and
        // 3. Switching away hides the chosen friends but keeps them.
        wkVBinding.visibilityGroup.setOnCheckedChangeListener((group, checkedId) -> {
            boolean audienceVisible = checkedId == wkVBinding.allowRb.getId() || checkedId == wkVBinding.denyRb.getId();
            wkVBinding.audienceTv.setVisibility(audienceVisible ? View.VISIBLE : View.GONE);
        });
        wkVBinding.audienceTv.setOnClickListener(v -> chooseAudience());
    }

    @Override
    protected void rightLayoutClick() { publish(); }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause saves unless the moment was published; success clears the draft before
        // finish().
        if (!published) saveDraft();
    }

    /**
     * The video option is offered only while nothing is chosen, because a video must be the only
     * media.
     */
    private void chooseMedia() {
        List<BottomSheetItem> items = new ArrayList<>();
        items.add(new BottomSheetItem("选择图片", R.mipmap.msg_gallery, () -> requestMediaPermission(ChooseMimeType.img)));
        if (media.isEmpty()) {
            items.add(new BottomSheetItem("选择视频", R.mipmap.msg_camera, () -> requestMediaPermission(ChooseMimeType.video)));
        }
        WKDialogUtils.getInstance().showBottomSheet(this, "图片或视频", false, items);
    }

    private void requestMediaPermission(ChooseMimeType mimeType) {
        String permission;
        // From API 33 reading media needs the permission for that type; older versions use
        // READ_EXTERNAL_STORAGE for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = mimeType == ChooseMimeType.video ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        WKPermissions.getInstance().checkPermissions(new WKPermissions.IPermissionResult() {
            @Override public void onResult(boolean result) {
                if (!result) return;
                // Remaining slots, e.g. 3 images gives 9 - 3 = 6 and an empty list gives 9.
                // Math.max keeps the picker limit at 1 or more, and the size check in
                // addSelectedMedia drops any extras.
                int limit = media.isEmpty() ? MAX_MEDIA : MAX_MEDIA - media.size();
                GlideUtils.getInstance().chooseIMG(MomentComposeActivity.this, Math.max(1, limit), false,
                        mimeType, false, new GlideUtils.ISelectBack() {
                            @Override public void onBack(List<ChooseResult> result) { addSelectedMedia(result); }
                            @Override public void onCancel() {}
                        });
            }
            @Override public void clickResult(boolean require) {}
        }, this, mimeType == ChooseMimeType.video
                ? "选择朋友圈视频，用于发布给你选择的朋友查看。"
                : "选择朋友圈图片，用于发布给你选择的朋友查看。",
                permission);
    }

    /**
     * Checks a picker result against the media invariant before adding anything, then resolves
     * each path to a readable file.
     */
    private void addSelectedMedia(List<ChooseResult> selected) {
        if (selected == null || selected.isEmpty()) return;
        boolean video = false;
        // One video anywhere in the selection marks the whole batch as video.
        for (ChooseResult result : selected) video = video || (result != null && result.model == ChooseResultModel.video);
        // A video is accepted only alone and into an empty list; e.g. picking one video while two
        // images are held rejects the whole batch.
        if (video && (selected.size() != 1 || !media.isEmpty())) {
            WKToastUtils.getInstance().showToastNormal("视频只能单独选择 1 段");
            return;
        }
        if (!video && !media.isEmpty() && media.get(0).video) {
            WKToastUtils.getInstance().showToastNormal("图片和视频不能同时发布");
            return;
        }
        for (ChooseResult result : selected) {
            if (result == null || TextUtils.isEmpty(result.path)) continue;
            String path = result.path;
            if (path.startsWith("content://")) {
                path = WKFileUtils.getInstance().getChooseFileResultPath(this, Uri.parse(path));
            }
            // Unreadable entries are skipped one at a time with a toast, and the rest of the batch
            // is still added.
            if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                WKToastUtils.getInstance().showToastNormal("这项媒体暂时无法读取，请重新选择");
                continue;
            }
            // Hard stop at nine, even if the picker returned more.
            if (media.size() >= MAX_MEDIA) break;
            media.add(new MediaDraft(path, result.model == ChooseResultModel.video, ""));
            if (result.model == ChooseResultModel.video) break;
        }
        renderMedia();
        // Saved at once so the pick survives if the activity is destroyed.
        saveDraft();
    }

    private void chooseAudience() {
        // Opens the contact chooser through the choose_contacts endpoint with a copy of the
        // current audience as the preselection; the callback replaces the list.
        EndpointManager.getInstance().invoke("choose_contacts", new ChooseContactsMenu(
                500, true, false, new ArrayList<>(audience), list -> {
            // Replaced rather than merged, so friends deselected in the chooser drop out.
            audience.clear();
            if (list != null) for (WKChannel item : list) {
                if (item != null && !WKSystemAccount.isSystemAccount(item.channelID)) audience.add(item);
            }
            updateAudienceView();
            saveDraft();
        }));
    }

    private void updateAudienceView() {
        boolean optional = visibility() == 2 || visibility() == 3;
        wkVBinding.audienceTv.setVisibility(optional ? View.VISIBLE : View.GONE);
        if (audience.isEmpty()) { wkVBinding.audienceTv.setText("选择朋友"); return; }
        List<String> names = new ArrayList<>();
        for (WKChannel item : audience) {
            // The remark wins over the name. Entries with neither still count in the total but are
            // not listed.
            String name = TextUtils.isEmpty(item.channelRemark) ? item.channelName : item.channelRemark;
            if (!TextUtils.isEmpty(name)) names.add(name);
        }
        // Count plus at most three names, e.g. five friends A to E show 5 with A、B、C.
        wkVBinding.audienceTv.setText("已选择 " + audience.size() + " 人" + (names.isEmpty() ? "" : " · " + TextUtils.join("、", names.subList(0, Math.min(3, names.size())))));
    }

    private void publish() {
        // Guards against re-entry while uploads or the create call are still pending.
        if (publishing) return;
        String text = wkVBinding.contentEt.getText().toString().trim();
        // Text is trimmed, so whitespace-only text with no media is rejected.
        if (text.isEmpty() && media.isEmpty()) {
            WKToastUtils.getInstance().showToastNormal("写点内容或选择图片、视频再发布吧");
            return;
        }
        int visibility = visibility();
        // Modes 2 and 3 need at least one friend chosen.
        if ((visibility == 2 || visibility == 3) && audience.isEmpty()) {
            WKToastUtils.getInstance().showToastNormal("请先选择可见范围中的朋友");
            return;
        }
        // The flag and the disabled button are set before the first upload, because uploads call
        // back asynchronously and the button could otherwise be pressed again.
        publishing = true;
        updatePublishState();
        showTitleRightLoading();
        uploadNext(0, text, visibility);
    }

    /**
     * Asynchronous loop: each successful upload calls uploadNext with index + 1, and passing the
     * end of the list hands off to createMoment. Any failure stops the chain through
     * publishFailed, and remote paths already filled stay saved.
     */
    private void uploadNext(int index, String content, int visibility) {
        if (index >= media.size()) {
            createMoment(content, visibility);
            return;
        }
        MediaDraft item = media.get(index);
        if (!TextUtils.isEmpty(item.remotePath)) {
            uploadNext(index + 1, content, visibility);
            return;
        }
        // The object key is uid/random/fileName, e.g. uid 42 and /x/a.jpg give "42/<32 hex>/a.jpg",
        // so files of the same name never share a key.
        String path = WKConfig.getInstance().getUid() + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + WKFileUtils.getInstance().getName(item.localPath);
        // Requests an upload URL for this key under "moment"; the URL's path and type query
        // parameters must both be present before the actual upload.
        WKUploader.getInstance().getUploadUrl(path, "moment", url -> {
            if (TextUtils.isEmpty(url)) { publishFailed("媒体上传没有完成，草稿已保留"); return; }
            Map<String, String> params = UrlUtil.getQueryParams(url);
            String uploadPath = params.get("path");
            String uploadType = params.get("type");
            if (TextUtils.isEmpty(uploadPath) || TextUtils.isEmpty(uploadType)) { publishFailed("媒体上传没有完成，草稿已保留"); return; }
            WKUploader.getInstance().upload(item.localPath, uploadPath, uploadType, new WKUploader.IUploadBack() {
                @Override public void onSuccess(String objectName) {
                    // Stored and saved before moving on, so a later failure does not upload this
                    // file again.
                    item.remotePath = objectName;
                    saveDraft();
                    uploadNext(index + 1, content, visibility);
                }
                @Override public void onError() { publishFailed("媒体上传没有完成，草稿已保留"); }
            });
        });
    }

    private void createMoment(String content, int visibility) {
        MomentCreateRequest request = new MomentCreateRequest();
        request.content = content;
        // 0 = text only, 1 = images, 2 = video
        request.media_type = media.isEmpty() ? 0 : (media.get(0).video ? 2 : 1);
        // Every remotePath is filled by now, because uploadNext reaches createMoment only after
        // each entry has one, in tile order.
        for (MediaDraft item : media) request.media_urls.add(item.remotePath);
        request.visibility = visibility;
        // Channel IDs of all chosen friends are added, whatever the visibility value.
        for (WKChannel item : audience) request.audience_uids.add(item.channelID);
        MomentModel.getInstance().create(request, new IRequestResultListener<MomentIdResponse>() {
            // Order matters: published is set before finish() so onPause skips saveDraft, and
            // clearDraft removes the stored copy.
            @Override public void onSuccess(MomentIdResponse result) {
                publishing = false;
                published = true;
                hideTitleRightLoading();
                clearDraft();
                WKToastUtils.getInstance().showToastSuccess("已发布");
                setResult(Activity.RESULT_OK);
                finish();
            }
            @Override public void onFail(int code, String msg) { publishFailed("没有发布成功，草稿和已上传媒体都已保留"); }
        });
    }

    /**
     * Shared failure path for upload and create: it ends publishing, re-enables the button and
     * saves the draft with any remote paths already filled.
     */
    private void publishFailed(String msg) {
        publishing = false;
        hideTitleRightLoading();
        updatePublishState();
        saveDraft();
        WKToastUtils.getInstance().showToastFail(msg);
    }

    private void updatePublishState() {
        if (publishTv == null || wkVBinding == null) return;
        // Enabled when there is trimmed text or media, and no publish is running.
        boolean enabled = !(wkVBinding.contentEt.getText().toString().trim().isEmpty() && media.isEmpty()) && !publishing;
        publishTv.setEnabled(enabled);
        publishTv.setAlpha(enabled ? 1f : 0.35f);
        setRightViewEnabled(enabled);
    }

    // 0 = friends, 1 = private, 2 = only selected friends, 3 = hidden from selected friends
    private int visibility() {
        // Checked in this order and falling back to 0, so with no radio checked the mode is
        // friends.
        if (wkVBinding.privateRb.isChecked()) return 1;
        if (wkVBinding.allowRb.isChecked()) return 2;
        if (wkVBinding.denyRb.isChecked()) return 3;
        return 0;
    }

    private void renderMedia() {
        // Rebuilds every tile from the list on each call; the tiles hold no state of their own.
        wkVBinding.mediaContainer.removeAllViews();
        for (int i = 0; i < media.size(); i++) {
            MediaDraft item = media.get(i);
            FrameLayout frame = new FrameLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(92), dp(92));
            frame.setLayoutParams(params);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(image, new FrameLayout.LayoutParams(dp(88), dp(88)));
            GlideUtils.getInstance().showImg(this, new File(item.localPath), image);
            if (item.video) {
                TextView play = new TextView(this);
                play.setText("▶");
                play.setTextColor(0xffffffff);
                play.setTextSize(24);
                play.setGravity(Gravity.CENTER);
                frame.addView(play, new FrameLayout.LayoutParams(dp(88), dp(88)));
            }
            TextView remove = new TextView(this);
            remove.setText("×");
            remove.setTextColor(0xffffffff);
            remove.setTextSize(18);
            remove.setGravity(Gravity.CENTER);
            GradientDrawable removeBg = new GradientDrawable();
            removeBg.setColor(0xcc202b43);
            removeBg.setShape(GradientDrawable.OVAL);
            remove.setBackground(removeBg);
            frame.addView(remove, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.TOP | Gravity.END));
            int position = i;
            // position stays valid because every removal rebuilds all tiles from the list. While a
            // publish uploads by index, the list is left as it is.
            remove.setOnClickListener(v -> { if (publishing) return; media.remove(position); renderMedia(); saveDraft(); });
            wkVBinding.mediaContainer.addView(frame);
        }
        // The add tile appears when the list is empty or holds fewer than nine images, and never
        // after a video.
        boolean canAdd = media.isEmpty() || (!media.get(0).video && media.size() < MAX_MEDIA);
        if (canAdd) {
            TextView add = new TextView(this);
            add.setText(media.isEmpty() ? "+\n选择媒体" : "+");
            add.setTextColor(0xff397cf4);
            add.setTextSize(14);
            add.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xffffffff);
            bg.setCornerRadius(dp(12));
            bg.setStroke(dp(1), 0xffdce2ec);
            add.setBackground(bg);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(88), dp(88));
            // The margin is added only when the add tile follows other tiles.
            if (!media.isEmpty()) params.leftMargin = dp(8);
            add.setLayoutParams(params);
            add.setOnClickListener(v -> chooseMedia());
            wkVBinding.mediaContainer.addView(add);
        }
        wkVBinding.mediaTipTv.setText(media.isEmpty() ? "最多选择 9 张图片或 1 段视频" : (media.get(0).video ? "已选择 1 段视频" : "已选择 " + media.size() + " / " + MAX_MEDIA + " 张图片"));
        updatePublishState();
    }

    /**
     * Converts dp to pixels, e.g. 88 at density 2.75 gives round(242.0) = 242.
     */
    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    /**
     * Keyed by uid so users on the same device keep separate drafts.
     */
    private String draftKey() { return "draft_" + WKConfig.getInstance().getUid(); }

    private SharedPreferences draftPrefs() {
        return getApplicationContext().getSharedPreferences(DRAFT_PREFS, MODE_PRIVATE);
    }

    /**
     * Writes text, visibility, each media entry's local path, remote path and video flag, and each
     * friend's uid, name and remark; restoreDraft reads the same keys. Errors are swallowed so a
     * failed save never interrupts the screen.
     */
    private void saveDraft() {
        // The binding can be null if a save runs before the view exists.
        if (wkVBinding == null) return;
        try {
            JSONObject root = new JSONObject();
            root.put("content", wkVBinding.contentEt.getText().toString());
            root.put("visibility", visibility());
            JSONArray mediaArray = new JSONArray();
            for (MediaDraft item : media) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("local", item.localPath);
                itemJson.put("remote", item.remotePath);
                itemJson.put("video", item.video);
                mediaArray.put(itemJson);
            }
            root.put("media", mediaArray);
            JSONArray audienceArray = new JSONArray();
            for (WKChannel item : audience) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uid", item.channelID);
                itemJson.put("name", item.channelName);
                itemJson.put("remark", item.channelRemark);
                audienceArray.put(itemJson);
            }
            root.put("audience", audienceArray);
            draftPrefs().edit().putString(draftKey(), root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reverses saveDraft. It is called from initView while the lists are still empty, so it
     * appends rather than replaces.
     */
    private void restoreDraft() {
        String raw = draftPrefs().getString(draftKey(), "");
        if (TextUtils.isEmpty(raw)) return;
        try {
            JSONObject root = new JSONObject(raw);
            wkVBinding.contentEt.setText(root.optString("content"));
            int visibility = root.optInt("visibility", 0);
            // Any unknown value falls back to the friends radio.
            if (visibility == 1) wkVBinding.privateRb.setChecked(true);
            else if (visibility == 2) wkVBinding.allowRb.setChecked(true);
            else if (visibility == 3) wkVBinding.denyRb.setChecked(true);
            else wkVBinding.friendsRb.setChecked(true);
            JSONArray mediaArray = root.optJSONArray("media");
            if (mediaArray != null) for (int i = 0; i < mediaArray.length(); i++) {
                JSONObject item = mediaArray.optJSONObject(i);
                if (item == null) continue;
                String local = item.optString("local");
                // Entries whose local file no longer exists are dropped together with their remote
                // paths.
                if (TextUtils.isEmpty(local) || !new File(local).exists()) continue;
                media.add(new MediaDraft(local, item.optBoolean("video"), item.optString("remote")));
            }
            JSONArray audienceArray = root.optJSONArray("audience");
            if (audienceArray != null) for (int i = 0; i < audienceArray.length(); i++) {
                JSONObject item = audienceArray.optJSONObject(i);
                if (item == null || TextUtils.isEmpty(item.optString("uid"))) continue;
                // Friends come back as personal channels carrying only id, name and remark.
                WKChannel channel = new WKChannel(item.optString("uid"), WKChannelType.PERSONAL);
                channel.channelName = item.optString("name");
                channel.channelRemark = item.optString("remark");
                audience.add(channel);
            }
        } catch (Exception ignored) {
            // A draft that fails to parse is deleted, though entries already appended before the
            // error stay in the lists.
            clearDraft();
        }
    }

    private void clearDraft() {
        draftPrefs().edit().remove(draftKey()).apply();
    }
}
