/*
 * Renders a chat message that carries file content as a bubble, showing the file name, a readable
 * size and a type icon, and opens a detail screen when tapped. setData binds the views and
 * registers a progress listener keyed by the message's client sequence. It also wires the click
 * and long-click handlers. The bubble's background is worked out from the previous, current and
 * next messages in applyBubbleBackground. resetCellBackground reuses that helper, so redrawing the
 * background never rebinds the content.
 */
package cn.telrenix.im.file.entity

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cn.telrenix.im.file.BindUtils
import cn.telrenix.im.file.FileDetailActivity
import cn.telrenix.im.file.FileSizeFormatter
import cn.telrenix.im.file.R

import com.chat.base.msgitem.WKChatBaseProvider
import com.chat.base.msgitem.WKChatIteMsgFromType
import com.chat.base.msgitem.WKUIChatMsgItemEntity
import com.chat.base.net.ud.WKProgressManager
import com.chat.base.ui.Theme
import com.chat.base.utils.FileSizeParser
import com.chat.base.utils.WKFileUtils
import com.chat.base.views.BubbleLayout
import com.chat.base.views.CircularProgressView
import com.luck.picture.lib.utils.ToastUtils

class GGFileProvider : WKChatBaseProvider() {

    override fun getChatViewItem(
        parentView: ViewGroup,
        from: WKChatIteMsgFromType
    ): View {
        return LayoutInflater.from(context)
            .inflate(R.layout.chat_item_msg_file, parentView, false)
    }

    override fun getItemViewType(): Int {
        return 8
    }

    override fun setData(
        adapterPosition: Int,
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        // This runs before the content check below, so the progress colour is set even when the
        // message has no content.
        val progressView = parentView.findViewById<CircularProgressView>(R.id.progressView)
        progressView.setProgColor(Theme.colorAccent)

        val bubbleLayout = parentView.findViewById<BubbleLayout>(R.id.fileBubbleLayout)
        val fryFileType = parentView.findViewById<FrameLayout>(R.id.fryFileType)
        val ivFileType = parentView.findViewById<ImageView>(R.id.ivFileType)
        val tvFileName = parentView.findViewById<TextView>(R.id.tvFileName)
        val tvFileSize = parentView.findViewById<TextView>(R.id.tvFileSize)

        // The background is applied before the content check, so a message with no content still
        // gets its bubble shape.
        applyBubbleBackground(parentView, uiChatMsgItemEntity, from)

        val baseContentMsgModel = uiChatMsgItemEntity.wkMsg.baseContentMsgModel ?: return
        // The cast assumes this provider only receives GGFileContent, and any other content type
        // throws ClassCastException here.
        val fileContent = baseContentMsgModel as GGFileContent

        // 文件名
        tvFileName.text = fileContent.fileName

        // 文件大小
        if (TextUtils.isEmpty(fileContent.fileSize)) {
            // TextUtils.isEmpty is true for both null and an empty string, so either one shows
            // "0B" without any parsing.
            tvFileSize.text = "0B"
        } else {
            // If the size string fails to parse, the stack trace is printed and the size falls
            // back to 0 bytes, so the formatter always receives a number.
            val sizeInBytes = try {
                FileSizeParser.parseBytes(fileContent.fileSize)
            } catch (e: Exception) {
                e.printStackTrace()
                0L
            }

            tvFileSize.text = FileSizeFormatter.formatFileSize(context, sizeInBytes)
        }

        // 上传/下载进度
        WKProgressManager.getInstance().registerProgress(
            uiChatMsgItemEntity.wkMsg.clientSeq,
            FileProgressListener(progressView, ivFileType, uiChatMsgItemEntity)
        )

        // 文件类型图标
        val fileType = WKFileUtils.getInstance().getFileTypeFromName(fileContent.fileName)
        // The icon is chosen from the file name only, not from the file's stored data.
        BindUtils.bindFileTypeView(fileType, fryFileType, ivFileType)

        // 点击打开文件详情页
        bubbleLayout.setOnClickListener {
            // APK files are refused with a toast, and no detail screen opens.
            if (WKFileUtils.getInstance().isApkFile(fileContent.fileName)) {
                ToastUtils.showToast(context, context.getString(R.string.apk_not_supported))
                return@setOnClickListener
            }

            // FileDetailActivity must read these exact extra keys, and the size is passed as the
            // raw string rather than the parsed byte count.
            val intent = Intent(context, FileDetailActivity::class.java)
            intent.putExtra("fileName", fileContent.fileName)
            intent.putExtra("fileSize", fileContent.fileSize)
            intent.putExtra("localPath", fileContent.localPath)
            intent.putExtra("url", fileContent.url)
            intent.putExtra("clientMsgNo", uiChatMsgItemEntity.wkMsg.clientMsgNO)
            context.startActivity(intent)
        }

        // 长按菜单
        addLongClick(bubbleLayout, uiChatMsgItemEntity)
    }

    /**
     * Recomputes only the bubble background, through the same helper that setData uses, without
     * touching the name, size or listeners.
     */
    override fun resetCellBackground(
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        applyBubbleBackground(parentView, uiChatMsgItemEntity, from)
    }

    private fun applyBubbleBackground(
        parentView: View,
        uiChatMsgItemEntity: WKUIChatMsgItemEntity,
        from: WKChatIteMsgFromType
    ) {
        // If the inflated layout has no bubble view, the method returns and nothing is changed.
        val bgLayout = parentView.findViewById<BubbleLayout>(R.id.fileBubbleLayout) ?: return
        val preMsg = uiChatMsgItemEntity.previousMsg
        val nextMsg = uiChatMsgItemEntity.nextMsg
        val wkMsg = uiChatMsgItemEntity.wkMsg
        // The bubble shape depends on the neighbouring messages as well as this one, so it has to
        // be recomputed whenever those neighbours change.
        val msgBgType = getMsgBgType(preMsg, wkMsg, nextMsg)

        bgLayout.setAll(msgBgType, from, 8)
        // This is called after setAll, so any padding that setAll applied is replaced with zero.
        bgLayout.setPadding(0, 0, 0, 0)
    }
}
