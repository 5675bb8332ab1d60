/*
 * Serializable holder for one DingTalk work notice, filled through its setters and read by
 * DingdingMessageUtils.sendMessage, which turns it into the notice body. linkMsg picks the form:
 * when true, title, content and msgUrl fill a link card; when false, only content is sent as text.
 */
package kd.bos.message.api;

import java.io.Serializable;

/** A DingTalk work notice: plain text, or a link card with title and address. */
public class DingdingMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String content;
    /**
     * Sent unchanged as the userid_list of the notice, so it must already be in the form the
     * DingTalk server expects.
     */
    private String userIds;
    private String msgUrl;
    private boolean linkMsg;
    private boolean openInDing;
    private String messageType;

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

    public String getUserIds() {
        return userIds;
    }

    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }

    public String getMsgUrl() {
        return msgUrl;
    }

    public void setMsgUrl(String msgUrl) {
        this.msgUrl = msgUrl;
    }

    public boolean isLinkMsg() {
        return linkMsg;
    }

    public void setLinkMsg(boolean linkMsg) {
        this.linkMsg = linkMsg;
    }

    public boolean isOpenInDing() {
        return openInDing;
    }

    public void setOpenInDing(boolean openInDing) {
        this.openInDing = openInDing;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        // Leaves out content and msgUrl, so a logged notice shows who it went to without its text.
        return "DingdingMessageInfo[title=" + title + ", userIds=" + userIds + ", linkMsg=" + linkMsg + "]";
    }
}
