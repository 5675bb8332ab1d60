/*
 * Holds one check point of an approval node. It carries a type, a rule, a display name, an
 * instruction, a business rule, an error message and the flags immediately, needmark and
 * needreason. Every member has only a getter in this class.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class AuditPoint extends BaseElement {
    protected String type;

    public String getType() {
        return type;
    }

    /**
     * rule and bizrule are typed by the ConditionalRuleEntity interface, so any implementation can
     * be assigned. Both may be null.
     */
    protected ConditionalRuleEntity rule;

    public ConditionalRuleEntity getRule() {
        return rule;
    }

    protected String displayname;

    public String getDisplayname() {
        return displayname;
    }

    protected String instruction;

    public String getInstruction() {
        return instruction;
    }

    protected ConditionalRuleEntity bizrule;

    public ConditionalRuleEntity getBizrule() {
        return bizrule;
    }

    protected String errormessage;

    public String getErrormessage() {
        return errormessage;
    }

    protected boolean immediately;

    public boolean isImmediately() {
        return immediately;
    }

    protected boolean needmark;

    public boolean isNeedmark() {
        return needmark;
    }

    protected boolean needreason;

    public boolean isNeedreason() {
        return needreason;
    }

}
