/*
 * Pairs a boxed Boolean outcome with a text description; the Boolean is null until set, so
 * unboxing it without a check throws NullPointerException.
 */
package kd.bos.workflow.basedata.role;

import java.io.Serializable;

/**
 * The outcome of a role update: whether all roles were saved, and the errors or a success text.
 */
public class WorkflowRoleResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private Boolean result;
    private String desc;

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
