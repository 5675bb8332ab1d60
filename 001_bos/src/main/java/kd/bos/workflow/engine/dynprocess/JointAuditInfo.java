/*
 * An immutable value: the constructor sets all four final fields, and only getters follow.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;

/** One approver's decision in a joint approval, as a custom business-model plugin sees it. */
public class JointAuditInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long userId;
    private final String resultNumber;
    private final String decisionType;
    private final String message;

    /**
     * Three of the four arguments are Strings, so passing resultNumber, decisionType and message
     * in another order compiles and goes unnoticed. None of them is checked for null.
     */
    public JointAuditInfo(Long userId, String resultNumber, String decisionType, String message) {
        this.userId = userId;
        this.resultNumber = resultNumber;
        this.decisionType = decisionType;
        this.message = message;
    }

    public Long getUserId() {
        return userId;
    }

    public String getResultNumber() {
        return resultNumber;
    }

    public String getDecisionType() {
        return decisionType;
    }

    public String getMessage() {
        return message;
    }
}
