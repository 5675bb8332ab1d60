/*
 * Serializable holder for one mail, with its receivers in three lists and its attachments carried
 * as whole byte arrays. The setters keep the lists they are given rather than copies, so a caller
 * that changes a list afterwards changes this mail too.
 */
package kd.bos.message.api;

import java.io.Serializable;
import java.util.List;

/** A mail: subject, body (HTML unless the mime type is TEXT), receivers and attachments (names and contents at the same index). */
public class EmailInfo implements Serializable {
    /**
     * Fixed, so a serialized mail still reads back after compatible field changes instead of
     * failing on a changed class version.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String content;
    private String contentMimeType;
    /**
     * Any of the receiver lists may be null; nothing here replaces null with an empty list.
     */
    private List<String> receiver;
    private List<String> copyReceiver;
    private List<String> secretReceiver;
    /**
     * Each entry is a whole file held in memory and serialized with the mail, so large attachments
     * make the object large.
     */
    private List<byte[]> attachments;
    private List<String> attachmentNames;
    private boolean signleEmail;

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

    public String getContentMimeType() {
        return contentMimeType;
    }

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }

    public List<String> getCopyReceiver() {
        return copyReceiver;
    }

    public void setCopyReceiver(List<String> copyReceiver) {
        this.copyReceiver = copyReceiver;
    }

    public List<String> getSecretReceiver() {
        return secretReceiver;
    }

    public void setSecretReceiver(List<String> secretReceiver) {
        this.secretReceiver = secretReceiver;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }

    public boolean isSignleEmail() {
        return signleEmail;
    }

    public void setSignleEmail(boolean signleEmail) {
        this.signleEmail = signleEmail;
    }
}
