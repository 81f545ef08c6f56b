/*
 * Carries one comment as plain private fields with get/set pairs for a JSON mapper; nothing is
 * derived or validated.
 */
package com.melnevan.tianshui.model;

/**
 * One group comment from friendgroup/findGroupCommentPageList.action: the author's name and
 * avatar, the text and the time. commentId is the paging cursor.
 */
public class CommentItem {
    private String commentId;
    /**
     * The comment holds no author id, only the author's name and avatar as sent.
     */
    private String cName;
    private String cAvatar;
    private String cContent;
    /**
     * Creation time kept as the text sent, with no format checked, so sorting by it is string
     * order unless a caller parses it.
     */
    private String dCreated;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public String getCAvatar() {
        return cAvatar;
    }

    public void setCAvatar(String cAvatar) {
        this.cAvatar = cAvatar;
    }

    public String getCContent() {
        return cContent;
    }

    public void setCContent(String cContent) {
        this.cContent = cContent;
    }

    public String getDCreated() {
        return dCreated;
    }

    public void setDCreated(String dCreated) {
        this.dCreated = dCreated;
    }
}
