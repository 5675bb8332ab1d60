/*
 * Groups a node's preset AuditComment entries with the auditCommentWhenMatch flag. The list has no
 * default and may be null.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class AuditCommentModel extends BaseElement {

    protected boolean auditCommentWhenMatch;

    public boolean isAuditCommentWhenMatch() {
        return auditCommentWhenMatch;
    }

    protected List<AuditComment> auditComments;

    public List<AuditComment> getAuditComments() {
        return auditComments;
    }

}
