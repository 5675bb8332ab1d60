/*
 * Serializable holder for one WeCom message, filled through its setters. linkMsg chooses between
 * the plain text form and a card with title and msgUrl. toAlluser and linkMsg are primitives, so
 * they are false until set, while msgId, the strings and params stay null.
 */
package kd.bos.message.api;

import java.io.Serializable;
import java.util.Map;

/** A WeCom message: plain text, or a task card (todo or common) with title and address. */
public class WeixinqyMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null means no id has been given.
     */
    private Long msgId;
    private String title;
    private String content;
    private String userIds;
    private boolean toAlluser;
    private String msgType;
    private String msgUrl;
    private boolean linkMsg;
    /**
     * Extra values keyed by name, stored as given and not copied, so later changes by the caller
     * show here.
     */
    private Map<String, Object> params;

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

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

    public boolean isToAlluser() {
        return toAlluser;
    }

    public void setToAlluser(boolean toAlluser) {
        this.toAlluser = toAlluser;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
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

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // Leaves out content, msgUrl and params, so the text and extra values never appear in logs
        // built from it.
        return "WeixinqyMessageInfo[msgId=" + msgId + ", title=" + title + ", userIds=" + userIds + ", msgType=" + msgType + "]";
    }
}
