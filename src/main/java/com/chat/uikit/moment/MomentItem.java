/*
 * Plain data holder for one moment as read back, with nested types for its author, likes and
 * comments; it has no logic of its own.
 */
package com.chat.uikit.moment;

import java.util.List;

public class MomentItem {
    public long id;
    public Author author;
    public String content;
    public int media_type;
    public List<String> media_urls;
    public int visibility;
    public String location_name;
    public String created_at;
    public int status;
    public boolean can_delete;
    public List<Like> likes;
    public List<Comment> comments;
    public boolean liked_by_me;

    public static class Author {
        public String uid;
        public String name;
        public String avatar;
    }

    public static class Like {
        public String uid;
        public String name;
    }

    /**
     * One comment on a moment; the reply fields name the user and the comment it answers.
     */
    public static class Comment {
        public long id;
        public String content;
        public String created_at;
        public Author author;
        public String reply_uid;
        public String reply_name;
        public long reply_comment_id;
    }
}
