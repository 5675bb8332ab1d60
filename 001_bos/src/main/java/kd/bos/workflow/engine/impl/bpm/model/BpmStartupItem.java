/*
 * Data holder for one startup item of a business flow definition. The six-argument constructor
 * fills the config id, condition id, entity name and number, condition text and start flag. Every
 * other field is set through its setter and stays null or false until then.
 */
package kd.bos.workflow.engine.impl.bpm.model;

public class BpmStartupItem {

    /**
     * Leaves every reference field null and both flags false.
     */
    public BpmStartupItem() {
    }

    public BpmStartupItem(Long processConfigId, Long conditionId, String entityName, String entityNumber,
            String condShowText, boolean allowStart) {
        this.processConfigId = processConfigId;
        this.conditionId = conditionId;
        this.entityName = entityName;
        this.entityNumber = entityNumber;
        this.condShowText = condShowText;
        this.allowStart = allowStart;
    }

    /**
     * The model's display name for the bill, or the entity number when the model gives none.
     */
    private String entityName;

    public String getEntityName() {
        return entityName;
    }

    /**
     * Locale value of the rule's show text, or null when there is no rule or no text.
     */
    private String condShowText;

    public String getCondShowText() {
        return condShowText;
    }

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

    public void setStartType(String startType) {
        this.startType = startType;
    }

    private String operation;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Whether this config row may start the flow, copied from the config's isAllowStart.
     */
    private boolean allowStart;

    public boolean isAllowStart() {
        return allowStart;
    }

    public void setAllowStart(boolean allowStart) {
        this.allowStart = allowStart;
    }

    /**
     * The batch number and its display name are copied separately from the config row; neither is
     * derived from the other.
     */
    private String batchNumber;

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    private String batchNumName;

    public String getBatchNumName() {
        return batchNumName;
    }

    public void setBatchNumName(String batchNumName) {
        this.batchNumName = batchNumName;
    }

    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    private String condition;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    private boolean condRuleDeleted;

    public boolean isCondRuleDeleted() {
        return condRuleDeleted;
    }

    public void setCondRuleDeleted(boolean condRuleDeleted) {
        this.condRuleDeleted = condRuleDeleted;
    }

    private String operationValue;

    public String getOperationValue() {
        return operationValue;
    }

    public void setOperationValue(String operationValue) {
        this.operationValue = operationValue;
    }

    /**
     * Filled only for event starts whose event number is found in the model's event start items;
     * otherwise null.
     */
    private String eventName;

    public String getEventName() {
        return eventName;
    }

    /**
     * Id of the process config row this item was built from.
     */
    private Long processConfigId;

    public Long getProcessConfigId() {
        return processConfigId;
    }

    public void setProcessConfigId(Long processConfigId) {
        this.processConfigId = processConfigId;
    }

    /**
     * As built by FindBpmStartupItemsByProcDefIdCmd, null when the row has no rule, and
     * condShowText is then null as well.
     */
    private Long conditionId;

    public Long getConditionId() {
        return conditionId;
    }

    public void setConditionId(Long conditionId) {
        this.conditionId = conditionId;
    }

    private Long procDefId;

    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
