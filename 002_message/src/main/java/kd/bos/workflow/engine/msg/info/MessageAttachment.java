/*
 * A bean that holds a message's files as two parallel lists, so a name and its contents share an
 * index.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.io.InputStream;

/** The files sent with a message: names and contents at the same index. */
public class MessageAttachment implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Both lists start empty, and the setters replace them as given, so keeping the two lists the
     * same length is up to the caller.
     */
    private List<String> attachmentNames = new ArrayList<>();
    /**
     * Whole file contents are held in memory and go with the object when it is serialized.
     */
    private List<byte[]> attachments = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }
}
