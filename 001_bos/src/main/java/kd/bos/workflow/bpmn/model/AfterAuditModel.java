/*
 * Holds a flag, a person range and a list of key auditor ids. The list has no default, so it may
 * be null.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class AfterAuditModel extends BaseElement {

    protected boolean afterAuditbtn;

    public boolean getAfterAuditbtn() {
        return afterAuditbtn;
    }

    protected String personRange;

    public String getPersonRange() {
        return personRange;
    }

    protected List<Long> keyAuditor;

    public List<Long> getKeyAuditor() {
        return keyAuditor;
    }

}
