/*
 * Groups a node's AuditPoint entries under a title with the auditPointWhenMatch flag. Nothing here
 * has a default, so the list and the title may be null.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class AuditPointModel extends BaseElement {

    protected boolean auditPointWhenMatch;

    public boolean isAuditPointWhenMatch() {
        return auditPointWhenMatch;
    }

    protected String auditPointTitle;

    public String getAuditPointTitle() {
        return auditPointTitle;
    }

    protected List<AuditPoint> auditPoints;

    public List<AuditPoint> getAuditPoints() {
        return auditPoints;
    }

}
