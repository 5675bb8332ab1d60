/*
 * Holds one preset approval comment: the decisions it applies to, its number, its content, a
 * defaudit flag and the common comment that supplies its text.
 */
package kd.bos.workflow.bpmn.model;

public class AuditComment extends BaseElement {
    /** Numbers of the decisions the comment applies to, comma separated; empty for all approving ones. */
    protected String decision;

    public String getDecision() {
        return decision;
    }

    protected String number;

    public String getNumber() {
        return number;
    }

    /**
     * Has no getter in this class, so only setValues copying or subclasses reach it.
     */
    protected String content;

    protected boolean defaudit;

    public boolean isDefaudit() {
        return defaudit;
    }

    /** Id of the common comment (wf_commonauditcommenttree) whose name is the text. */
    protected Long basedataid;

    public Long getBasedataid() {
        return basedataid;
    }

}
