package kd.bos.workflow.engine.impl.bpm.model;

public class BpmStartupItem {

    private String eventNumber;

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    private String startType;

    public String getStartType() {
        return startType;
    }

    private String operation;

    public String getOperation() {
        return operation;
    }

    private boolean allowStart;

    public boolean isAllowStart() {
        return allowStart;
    }

    private String batchNumber;

    public String getBatchNumber() {
        return batchNumber;
    }

    private String batchNumName;

    public String getBatchNumName() {
        return batchNumName;
    }

    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    private String condition;

    public String getCondition() {
        return condition;
    }

    private boolean condRuleDeleted;

    public boolean isCondRuleDeleted() {
        return condRuleDeleted;
    }

    private String operationValue;

    public String getOperationValue() {
        return operationValue;
    }

    private String eventName;

    public String getEventName() {
        return eventName;
    }

    private String processConfigId;

    public String getProcessConfigId() {
        return processConfigId;
    }

    private String conditionId;

    public String getConditionId() {
        return conditionId;
    }

    private String procDefId;

    public String getProcDefId() {
        return procDefId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
