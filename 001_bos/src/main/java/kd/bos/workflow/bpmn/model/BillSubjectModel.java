/*
 * Holds a bill's custom subject, a timing value and a rule, all read-only strings here.
 */
package kd.bos.workflow.bpmn.model;

public class BillSubjectModel extends BaseElement {

    protected String customSubject;

    public String getCustomSubject() {
        return customSubject;
    }

    protected String timing;

    public String getTiming() {
        return timing;
    }

    protected String rule;

    public String getRule() {
        return rule;
    }

}
