/*
 * Holds one page of comments with three integer counters. The comment list and every author are
 * created on first access, so their getters never return null.
 */
package com.galmetix.haixiu.detail.data;

import com.galmetix.haixiu.data.AuthorData;
import com.galmetix.hxapi.HXBaseData;

import java.util.ArrayList;
import java.util.List;

public class CommentData extends HXBaseData {

    public int total;

    public int count;

    public int start;

    private List<CommentItemData> comments;

    /**
     * Creates an empty list on first call and returns that same list afterwards, so items added to
     * it are kept.
     */
    public List<CommentItemData> getComments() {
        if (comments == null) {
            comments = new ArrayList<CommentItemData>();
        }
        return comments;
    }

    public static class CommentItemData {
        private AuthorData author;
        /**
         * Not created on demand: null means the comment quotes nothing, and DetailCommentView
         * hides its reply block in that case.
         */
        private ReplyItemData quote_comment; // 被回复的楼层

        public String text = ""; //评论内容

        public String id = ""; //楼id

        public String time = "";

        public int vote_count;

        public ReplyItemData getQuoteComment() {
            return quote_comment;
        }

        /**
         * A missing author becomes a default AuthorData, so callers can read name and id without a
         * null check.
         */
        public AuthorData getAuthor() {
            if (author == null) {
                author = new AuthorData();
            }
            return author;
        }
    }

    /**
     * Has the same fields as CommentItemData but no quote of its own, so quotes go only one level
     * deep.
     */
    public static class ReplyItemData {
        private AuthorData author;

        public String text = ""; //评论内容

        public String id = "";

        public String time = "";

        public int vote_count;

        public AuthorData getAuthor() {
            if (author == null) {
                author = new AuthorData();
            }
            return author;
        }
    }
}
