/*
 * Settings of a call activity: the called process and how it is called, the node's bill, a skip
 * condition, notices on entry and exit, in-parameters and listeners. It serves IMessageSupport
 * through inMsg and outMsg.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

public class CallActivity extends Activity implements IMessageSupport {

    /** The notices of the node's message tab, as a task node's. */
    protected List<MessageSendModel> inMsg;

    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    /**
     * Like inMsg, this list has no initial value, so callers of the IMessageSupport getters must
     * allow for null.
     */
    protected List<MessageSendModel> outMsg;

    public List<MessageSendModel> getOutMsg() {
        return outMsg;
    }

    protected String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Returned as stored; null when no skip condition was set.
     */
    protected ConditionalRuleEntityImpl skipCondition;

    public ConditionalRuleEntityImpl getSkipCondition() {
        return skipCondition;
    }

    protected String calledWay;

    public String getCalledWay() {
        return calledWay;
    }

    protected String addressKey;

    public String getAddressKey() {
        return addressKey;
    }

    protected String callProcessNumber;

    public String getCallProcessNumber() {
        return callProcessNumber;
    }

    /** What the node's panel shows again: the operation's name, the called process's id and name, the node's bill. */
    protected String addressKeyName;
    protected String callProcessId;
    protected String callProcessName;
    protected String entityId;
    protected String entityName;

    /** The in-parameters its panel sets (the grid's rows) and the run plugins its plugin tab sets. */
    protected List<Map<String, Object>> inParameters;
    protected List<ActivitiListener> taskListeners;

    /**
     * Bill summary for the floating layer, stored as given and null until set.
     */
    protected String floatLayerBillSummary;

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

}
