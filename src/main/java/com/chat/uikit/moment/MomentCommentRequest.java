package com.chat.uikit.moment;

/**
 * Comment payload; reply_comment_id 0 posts a top-level comment.
 */
public class MomentCommentRequest {
    public String content;
    public long reply_comment_id;

    public MomentCommentRequest(String content, long replyId) {
        this.content = content;
        this.reply_comment_id = replyId;
    }
}
