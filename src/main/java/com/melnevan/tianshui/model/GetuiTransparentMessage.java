package com.melnevan.tianshui.model;

/**
 * Payload of a push (transparent) message, also kept as the stored emergency content.
 * messageType tells the kind (e.g. "11_1", "100_3"); optId, applyId and msgId refer to the
 * objects it is about.
 */
public class GetuiTransparentMessage {
    private String title;
    private String content;
    private String messageType;
    private String optId;
    private String applyId;
    private String msgId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getOptId() {
        return optId;
    }

    public void setOptId(String optId) {
        this.optId = optId;
    }

    public String getApplyId() {
        return applyId;
    }

    public void setApplyId(String applyId) {
        this.applyId = applyId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
