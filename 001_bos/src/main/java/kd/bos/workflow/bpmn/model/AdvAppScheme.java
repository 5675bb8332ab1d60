/*
 * Holds one scheme entry, identified by its scheme number and read-only here.
 */
package kd.bos.workflow.bpmn.model;

public class AdvAppScheme extends BaseElement {

    protected String schemeNumber;

    public String getSchemeNumber() {
        return schemeNumber;
    }

}
