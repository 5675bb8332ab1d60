package kd.bos.workflow.engine.msg.info;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageAttachment implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<InputStream> attachments = new ArrayList<>();
    private List<String> attachmentNames = new ArrayList<>();

    public List<InputStream> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<InputStream> attachments) {
        this.attachments = attachments;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }
}
