/*
 * Plain get/set holder for one WeLink message: title and content, the receivers, a message range,
 * the owner name, the public account id, and a link with its type. Nothing is checked or derived.
 */
package kd.bos.workflow.engine.msg.model.welink;

import java.io.Serializable;
import java.util.List;

/**
 * One message card as the WeLink channel sends it through the public account.
 */
public class WeLinkMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String content;
    private List<String> toUserIds;
    /**
     * Integer wrapper, so it stays null rather than 0 when not set.
     */
    private Integer msgRange;
    private String ownerName;
    private String publicAccID;
    private String url;
    private String urlType;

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

    public List<String> getToUserIds() {
        return toUserIds;
    }

    public void setToUserIds(List<String> toUserIds) {
        this.toUserIds = toUserIds;
    }

    public Integer getMsgRange() {
        return msgRange;
    }

    public void setMsgRange(Integer msgRange) {
        this.msgRange = msgRange;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getPublicAccID() {
        return publicAccID;
    }

    public void setPublicAccID(String publicAccID) {
        this.publicAccID = publicAccID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    @Override
    public String toString() {
        // Prints only the title, content, receivers and range; the owner, account id, url and url
        // type are left out.
        return "WeLinkMessageInfo [title=" + title + ", content=" + content + ", toUserIds=" + toUserIds + ", msgRange=" + msgRange + "]";
    }
}
