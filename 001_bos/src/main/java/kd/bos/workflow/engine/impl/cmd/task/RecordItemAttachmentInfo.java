/*
 * Holds the attachment ids and attachment details of one approval record as two live lists that
 * callers fill through the getters, plus a comma-joined form of the ids.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;

/** The attachments of one approval record (comment): their ids and their details. */
public class RecordItemAttachmentInfo {

    /**
     * The getters return these lists themselves, so callers add to them directly; this class does
     * not keep the two lists in step.
     */
    private final List<Long> attachmentIds = new ArrayList<>();

    private final List<ApprovalAttachmentInfo> attachments = new ArrayList<>();

    public List<Long> getAttachmentIds() {
        return attachmentIds;
    }

    public List<ApprovalAttachmentInfo> getAttachments() {
        return attachments;
    }

    /** The attachment ids joined with commas, e.g. "11,12". */
    public String getStringIds() {
        // An empty id list gives an empty string.
        StringBuilder ids = new StringBuilder();
        for (Long id : attachmentIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        return ids.toString();
    }
}
