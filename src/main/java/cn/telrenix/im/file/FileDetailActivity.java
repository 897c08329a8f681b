/*
 * Shows a chat file attachment's type, name and size, and lets the user download, open or save it.
 * initView reads the intent extras and checks whether a local copy exists. It then wires the
 * single operation button to either fileOpen or startDownload. URLs that OfficialSupportPolicy
 * marks as protected take a separate path: an OfficialSupport session, a private attachment file,
 * an OfficialSupportMedia download, and an export on a background thread. On that path
 * canUsePrivateFile is rechecked before each step, so closing the screen, a session change or lost
 * access to the source message stops the work. onDestroy cancels a running private download and
 * revokes the read grant given for opening.
 */
package cn.telrenix.im.file;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.telrenix.im.file.databinding.ActFileDetailLayoutBinding;
import cn.telrenix.im.file.entity.GGFileContent;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConstants;
import com.chat.base.entity.PopupMenuItem;
import com.chat.base.net.ud.WKDownloader;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.base.support.OfficialSupport;
import com.chat.base.support.OfficialSupportMedia;
import com.chat.base.support.OfficialSupportPolicy;
import com.chat.base.utils.FileSizeParser;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKFileUtils;
import com.chat.base.utils.WKLogUtils;
import com.chat.base.utils.rxpermissions.RxPermissions;
import com.luck.picture.lib.utils.ToastUtils;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKMsg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

public class FileDetailActivity extends WKBaseActivity<ActFileDetailLayoutBinding> {
    /**
     * openAblePath is the file handed to viewers and copied on save. It is set only once a local
     * copy is known to exist. viewedPath is the location named in the save toast.
     */
    String fileName, downLocalPath, url, openAblePath, viewedPath;
    /**
     * This executor is static, so exports from every instance of this screen share one thread and
     * run one at a time.
     */
    private static final ExecutorService PRIVATE_FILE_EXPORT = Executors.newSingleThreadExecutor();
    Button operation;
    ProgressBar progressBar;
    Uri openedUri;
    /**
     * This is non-null only while a private download runs. onSuccess and onFail clear it,
     * onDestroy cancels through it, and fileSave uses it to avoid starting a second download.
     */
    private Call privateFileDownload;
    private File privateAttachment;
    /**
     * privateFileSession and privateAttachment are set only for protected URLs. A null session
     * marks the ordinary file path throughout.
     */
    private OfficialSupport.Session privateFileSession;
    /**
     * Set on the main thread before an export is queued and cleared in its UI callback, so
     * repeated save taps do not start parallel exports.
     */
    private boolean exportingPrivateFile;
    /**
     * Records a save requested while the private file was still missing. It makes the next
     * successful download save instead of open.
     */
    private boolean saveAfterPrivateDownload;

    @Override
    protected ActFileDetailLayoutBinding getViewBinding() {
        return ActFileDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(getString(com.chat.base.R.string.file_title));
    }

    @Override
    protected int getRightIvResourceId(ImageView rightIv) {
        return com.chat.base.R.mipmap.ic_ab_other;
    }

    @Override
    protected void rightLayoutClick() {
        List<PopupMenuItem> menuItems = new ArrayList<>();
        // For a private file the tap is always forwarded, because fileSave itself downloads first
        // when needed. For other files the button label is used as the downloaded flag.
        menuItems.add(new PopupMenuItem(getString(R.string.save_file), R.mipmap.msg_download, () -> {
            // 是否下载了文件
            if (privateAttachment != null || !operation.getText().toString().contains("下载")) {
                fileSave();
            }
        }));
        ImageView rightIv = findViewById(R.id.titleRightIv);
        WKDialogUtils.getInstance().showScreenPopup(rightIv, menuItems);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initView() {
        showTitleRightView();
        TextView tvFileType = findViewById(R.id.tvFileType);
        TextView tvFileName = findViewById(R.id.tvFileName);
        TextView tvFileSize = findViewById(R.id.tvFileSize);
        progressBar = findViewById(R.id.progressBar);
        operation = findViewById(R.id.operationBtn);
        operation.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        try {
            Intent intent = getIntent();
            fileName = intent.getStringExtra("fileName");
            String fileSize = intent.getStringExtra("fileSize");
            String localPath = intent.getStringExtra("localPath");
            url = intent.getStringExtra("url");
            // Takes the suffix after the last dot, so "report.final.pdf" gives "pdf". A null name
            // or no dot gives a null suffix. If no attachment can be made or the message check
            // fails, the screen closes before showing anything.
            if (OfficialSupportPolicy.isProtectedMedia(url)) {
                privateFileSession = OfficialSupport.session();
                int suffixIndex = fileName == null ? -1 : fileName.lastIndexOf('.');
                String suffix = suffixIndex < 0 ? null : fileName.substring(suffixIndex + 1);
                privateAttachment = OfficialSupportMedia.privateFile(this, url, suffix, privateFileSession);
                if (privateAttachment == null || !canUsePrivateFile()) {
                    finish();
                    return;
                }
                // The attachment counts as a local copy only when it is an existing non-empty
                // file. Otherwise localPath becomes null and the download branch below is taken.
                localPath = privateAttachment.isFile() && privateAttachment.length() > 0 ? privateAttachment.getAbsolutePath() : null;
            }

            WKLogUtils.d("devtag --FileDetailActivity -localPath - " + localPath);
            String type = WKFileUtils.getInstance().getFileTypeFromName(fileName);
            tvFileType.setText(type);

            tvFileName.setText(fileName);
            long size = FileSizeParser.parseBytes(fileSize);

            tvFileSize.setText(FileSizeFormatter.formatFileSize(this, size));
            // 下载的文件存在
            boolean isExist = false;
            // Any exception while probing the path leaves isExist false, which leads to the
            // download branch.
            if (!TextUtils.isEmpty(localPath)) {
                try {
                    File file = new File(localPath);
                    isExist = file.exists();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isExist) {
                setDownloaded(true);
                operation.setOnClickListener(v -> fileOpen());
                openAblePath = localPath;
                viewedPath = localPath;
            } else {
                // A private file always downloads into its attachment path. Other files get the
                // URL's hash code plus the last path segment of the name: hash 12345 and
                // "a/b/doc.txt" give "12345doc.txt". That file goes in fileDir on API 29 and
                // above, and in chatDownloadFileDir below.
                if (privateAttachment != null) {
                    downLocalPath = privateAttachment.getAbsolutePath();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    downLocalPath = WKConstants.fileDir + url.hashCode() + localFileName(fileName);
                } else {
                    downLocalPath = WKConstants.chatDownloadFileDir + url.hashCode() + localFileName(fileName);
                }
                // This second check lets a copy downloaded on an earlier visit be opened without
                // downloading again.
                isExist = new File(downLocalPath).exists();
                if (isExist) {
                    setDownloaded(true);
                    openAblePath = downLocalPath;
                    viewedPath = downLocalPath;
                    operation.setOnClickListener(v -> fileOpen());
                } else {
                    setDownloaded(false);
                    WKLogUtils.d("devtag --FileDetailActivity -url - " + url + " --downLocalPath--" + downLocalPath);
                    operation.setOnClickListener(v -> startDownload(false));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    private void startDownload(boolean openWhenFinished) {
        RxPermissions rxPermissions = new RxPermissions(FileDetailActivity.this);
        // The button stays disabled until the download succeeds or fails, or until storage
        // permission is denied.
        operation.setEnabled(false);
        // Storage permission is requested only below API 29 for non-private files. Denial just
        // re-enables the button.
        if (privateAttachment != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 私有附件或 Android 10 及以上无需存储权限
            downloadFile(url, downLocalPath, openWhenFinished);
        } else {
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
                if (granted) downloadFile(url, downLocalPath, openWhenFinished);
                else operation.setEnabled(true);
            });
        }
    }
    private void downloadFile(String url, String downloadFilePath, boolean openWhenFinished) {
        operation.setText(getString(R.string.download_start));
        // One listener serves both the ordinary and the private download route.
        WKProgressManager.IProgress progressListener = new WKProgressManager.IProgress() {
            @Override
            public void onProgress(Object tag, int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onSuccess(Object tag, String path) {
                // The call is cleared first so a later save can start a new download. If private
                // access is gone, success leaves the UI untouched.
                privateFileDownload = null;
                if (privateFileSession != null && !canUsePrivateFile()) {
                    return;
                }
                setDownloaded(true);
                operation.setEnabled(true);
                openAblePath = downloadFilePath;
                operation.setOnClickListener(v -> fileOpen());
                // On API 29 and above, viewedPath is set later by fileSave to the Downloads
                // location instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    viewedPath = downloadFilePath;
                }
                // A true openWhenFinished comes from the save path and leads to fileSave, as does
                // a pending private save. The pending flag is reset before saving so a later
                // success does not save again.
                boolean continueSave = openWhenFinished || saveAfterPrivateDownload;
                saveAfterPrivateDownload = false;
                if (continueSave) {
                    fileSave();
                } else {
                    fileOpen();
                }
            }

            @Override
            public void onFail(Object tag, String msg) {
                privateFileDownload = null;
                saveAfterPrivateDownload = false;
                // A closing screen gets no toast or UI reset. The reset itself is posted to the
                // main thread.
                if (isDestroyed() || isFinishing()) return;
                ToastUtils.showToast(FileDetailActivity.this, msg);
                runOnUiThread(() -> {
                    operation.setEnabled(true);
                    setDownloaded(false);
                });
            }
        };
        // Ordinary files download from WKApiConfig.getShowUrl(url). Only private downloads keep a
        // Call handle for cancellation.
        if (privateFileSession == null) {
            WKDownloader.Companion.getInstance().download(WKApiConfig.getShowUrl(url), downloadFilePath, progressListener);
            return;
        }
        if (!canUsePrivateFile()) return;
        try {
            privateFileDownload = OfficialSupportMedia.download(url, privateAttachment, privateFileSession,
                    progressListener);
        } catch (IOException e) {
            // An IOException while starting the private download goes through onFail with a null
            // message, which resets the UI like a failed transfer.
            progressListener.onFail(url, null);
        }
    }

    private boolean canUsePrivateFile() {
        // Needs a current session and a live screen. Then the message looked up by the
        // "clientMsgNo" extra must hold GGFileContent with this screen's URL, and the message
        // manager must allow media access. The session is checked again after the lookup. Exports
        // also call this from the background thread.
        if (!privateFileSession.current() || isFinishing() || isDestroyed()) return false;
        String clientMsgNo = getIntent().getStringExtra("clientMsgNo");
        WKMsg message = TextUtils.isEmpty(clientMsgNo) ? null
                : WKIM.getInstance().getMsgManager().getWithClientMsgNO(clientMsgNo);
        return privateFileSession.current() && message != null && message.baseContentMsgModel instanceof GGFileContent
                && TextUtils.equals(((GGFileContent) message.baseContentMsgModel).url, url)
                && WKIM.getInstance().getMsgManager().canAccessMessageMedia(message);
    }

    @SuppressLint("CheckResult")
    private void fileSave() {
        if (privateFileSession != null) {
            if (!canUsePrivateFile() || exportingPrivateFile) return;
            // A missing or empty attachment marks the save as pending. A download starts only if
            // none is running, and onSuccess then completes the save.
            if (!privateAttachment.isFile() || privateAttachment.length() == 0) {
                saveAfterPrivateDownload = true;
                if (privateFileDownload == null) startDownload(true);
                return;
            }
            // Below API 29 a private export first needs storage permission. On denial, the failure
            // toast appears only while access is still valid.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                new RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
                    if (granted) exportPrivateFile();
                    else if (canUsePrivateFile()) ToastUtils.showToast(FileDetailActivity.this, getString(R.string.file_save_failed));
                });
            } else {
                exportPrivateFile();
            }
            return;
        }
        // On API 29 and above, the file is copied into Downloads through MediaStore, named by url
        // hash plus file name, and the toast shows that place. Below 29, only the toast with
        // viewedPath is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // An empty openAblePath means no local copy yet. startDownload(true) makes the
            // download's onSuccess call fileSave again.
            if (TextUtils.isEmpty(openAblePath)) {
                startDownload(true);
                return;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, url.hashCode() + localFileName(fileName));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri external = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri item = getContentResolver().insert(external, values);
            WKFileUtils.getInstance().copyFileToExternalUri(FileDetailActivity.this, openAblePath, item);
            viewedPath = Environment.DIRECTORY_DOWNLOADS + "/" + url.hashCode() + localFileName(fileName);
        }
        ToastUtils.showToast(FileDetailActivity.this, getString(R.string.toast_msg_save) + viewedPath);
    }

    private void exportPrivateFile() {
        // The flag is cleared in the UI callback whatever the result. Access is checked before
        // work, passed as a check into toLegacyDownloads, and checked again before the toast.
        if (exportingPrivateFile || !canUsePrivateFile()) return;
        exportingPrivateFile = true;
        PRIVATE_FILE_EXPORT.execute(() -> {
            String saved = null;
            try {
                if (canUsePrivateFile()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        saved = SupportFileExport.toLegacyDownloads(
                                privateAttachment, root, fileName, this::canUsePrivateFile).getAbsolutePath();
                    } else {
                        saved = exportPrivateFileToMediaStore();
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
            String result = saved;
            runOnUiThread(() -> {
                exportingPrivateFile = false;
                if (!canUsePrivateFile()) return;
                ToastUtils.showToast(FileDetailActivity.this,
                        result == null ? getString(R.string.file_save_failed)
                                : getString(R.string.toast_msg_save) + result);
            });
        });
    }

    private String exportPrivateFileToMediaStore() {
        String displayName = SupportFileExport.displayName(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // IS_PENDING 1 keeps the new Downloads row hidden until the copy completes.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri item = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (item == null) return null;
        boolean success = false;
        try {
            // Access is checked before and after the copy, so losing it mid-copy still returns
            // null.
            if (!canUsePrivateFile() || !WKFileUtils.getInstance().copyFileToExternalUri(
                    this, privateAttachment.getAbsolutePath(), item) || !canUsePrivateFile()) return null;
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Success requires exactly one row to be updated and access to still be valid.
            // Anything else, including the early returns above, deletes the row in the finally
            // block.
            success = getContentResolver().update(item, values, null, null) == 1 && canUsePrivateFile();
            return success ? Environment.DIRECTORY_DOWNLOADS + '/' + displayName : null;
        } finally {
            if (!success) getContentResolver().delete(item, null, null);
        }
    }

    private void fileOpen() {
        if (privateFileSession != null && !canUsePrivateFile()) return;
        if (openAblePath != null) {
            // APK files are refused whether the name or the path looks like one.
            if (WKFileUtils.getInstance().isApkFile(fileName) || WKFileUtils.getInstance().isApkFile(openAblePath)) {
                ToastUtils.showToast(FileDetailActivity.this, getString(R.string.apk_not_supported));
                return;
            }
            try {
                File file = new File(openAblePath);
                openedUri = Uri.fromFile(file);
                // The URI uses the provider authority of package name plus ".fileProvider". A path
                // outside that provider's roots fails with an exception, which is caught below and
                // shown as an open failure.
                openedUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileProvider", file);
                // openedUri is kept so onDestroy can revoke the read permission granted here.
                if (openedUri == null) return;
                String fileMime = WKFileUtils.getInstance().getMIMEType(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndTypeAndNormalize(openedUri, fileMime);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                grantUriPermission(getPackageName(), openedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastUtils.showToast(FileDetailActivity.this, getString(R.string.no_file_viewer));
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(FileDetailActivity.this, getString(R.string.file_open_failed));
            }
        } else {
            WKLogUtils.d("devtag ---- 能打开的地址为空!");
        }
    }

    /**
     * Keeps the text after the last '/' or '\\'. With neither, max(-1, -1) + 1 = 0 keeps the whole
     * name, so "dir\\a.txt" gives "a.txt" and "a.txt" stays as it is.
     */
    private static String localFileName(String name) {
        if (name == null) return null;
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    private void setDownloaded(boolean isDownloaded) {
        if (isDownloaded) {
            progressBar.setVisibility(View.INVISIBLE);
            operation.setText(getString(com.chat.base.R.string.btn_open));
        } else {
            // The not-downloaded state shows the bar reset to 0 and offers download-and-open.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            operation.setText(getString(com.chat.base.R.string.btn_download_and_open));
        }
    }

    @Override
    protected void onDestroy() {
        // The running private call is read into a local variable and cancelled before teardown, so
        // its callbacks find the screen destroyed.
        Call active = privateFileDownload;
        if (active != null) active.cancel();
        super.onDestroy();
        if (null != openedUri) revokeFileReadPermission(FileDetailActivity.this, openedUri);
    }

    public static void revokeFileReadPermission(Context context, Uri uri) {
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
