/*
 * Describes one row of a detail list. The type constant picks which row view draws it and which
 * fields matter. Photo and comment data are created empty on first read, so each getter returns a
 * non-null value.
 */
package com.galmetix.haixiu.detail.data;

import com.galmetix.haixiu.index.data.TopicListData;

public class DetailCommonData {
    /**
     * With no explicit type, a row is treated as an image row.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_UTIL = 2;
    public static final int TYPE_COMMENT = 3;

    public int type = TYPE_IMAGE;

    public String text = "";

    public int like_count; //点赞数量

    public int comments_count; //评论数量

    public boolean isLiked;

    public boolean isAuthor; // 是否是楼主

    private TopicListData.Photo photo;

    public void setPhoto(TopicListData.Photo data) {
        photo = data;
    }

    /**
     * Never returns null; an unset photo becomes a default TopicListData.Photo.
     */
    public TopicListData.Photo getPhoto() {
        if (photo == null) {
            photo = new TopicListData.Photo();
        }
        return photo;
    }

    private CommentData.CommentItemData commentItemData;

    public void setCommentItemData(CommentData.CommentItemData data) {
        commentItemData = data;
    }

    /**
     * Never returns null; rows without comment data get an empty CommentItemData.
     */
    public CommentData.CommentItemData getCommentItemData() {
        if (commentItemData == null) {
            commentItemData = new CommentData.CommentItemData();
        }
        return commentItemData;
    }
}
