/*
 * Holds the settings of a node that people work on: participants, the bill and the desktop and
 * mobile pages it shows, expiry, priority, listeners, skip condition, automatic audit,
 * coordination and task center display. Most fields are read only through getters. The
 * participant, entity number, bill setting, processing pages, listeners, and the transfer and
 * coordination flags can also be set. getOperationStr is the only method with logic: when no
 * operation string is set, it falls back to the numbers of the decision options.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

import java.util.ArrayList;

import java.util.List;
import java.util.StringJoiner;

public class UserTask extends Task implements IMessageSupport {

    protected CirculateModel circulateModel;

    public CirculateModel getCirculateModel() {
        return circulateModel;
    }

    protected ParticipatantModel participant;

    public ParticipatantModel getParticipant() {
        return participant;
    }

    public void setParticipant(ParticipatantModel participant) {
        this.participant = participant;
    }

    protected String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    protected String entityId;

    protected String entityName;

    public String getEntityName() {
        return entityName;
    }

    protected ExpireModel expireModel;

    public ExpireModel getExpireModel() {
        return expireModel;
    }

    protected String priority;

    public String getPriority() {
        return priority;
    }

    protected BillSetting billSetting;

    public BillSetting getBillSetting() {
        return billSetting;
    }

    public void setBillSetting(BillSetting billSetting) {
        this.billSetting = billSetting;
    }

    protected String processingPage;

    public String getProcessingPage() {
        return processingPage;
    }

    public void setProcessingPage(String processingPage) {
        this.processingPage = processingPage;
    }

    protected String processingMobilePage;

    public String getProcessingMobilePage() {
        return processingMobilePage;
    }

    public void setProcessingMobilePage(String processingMobilePage) {
        this.processingMobilePage = processingMobilePage;
    }

    /**
     * Like the other boolean flags in this class, it is false unless set, so a node without this
     * setting keeps its task shown in the center.
     */
    protected boolean hideTaskInCenter;

    public boolean isHideTaskInCenter() {
        return hideTaskInCenter;
    }

    /**
     * Unlike taskListeners, this list and the subject list have no initializer, so they are null
     * until filled.
     */
    protected List<Variable> variables;

    public List<Variable> getVariables() {
        return variables;
    }

    protected boolean allowTransfer;

    public boolean isAllowTransfer() {
        return allowTransfer;
    }

    public void setAllowTransfer(boolean allowTransfer) {
        this.allowTransfer = allowTransfer;
    }

    protected String endType;

    public String getEndType() {
        return endType;
    }

    protected List<BillSubjectModel> subject;

    public List<BillSubjectModel> getSubject() {
        return subject;
    }

    protected AutoCoordinateModel autoCoordinateModel;

    public AutoCoordinateModel getAutoCoordinateModel() {
        return autoCoordinateModel;
    }

    /**
     * Starts as an empty list, so getTaskListeners returns null only if setTaskListeners was given
     * null.
     */
    protected List<ActivitiListener> taskListeners = new ArrayList<>();

    public List<ActivitiListener> getTaskListeners() {
        return taskListeners;
    }

    public void setTaskListeners(List<ActivitiListener> taskListeners) {
        this.taskListeners = taskListeners;
    }

    protected String operationStr;

    /**
     * The node's operations, comma-separated: as given, else the numbers of its decision options (where the designer
     * and the wizard keep them).
     */
    public String getOperationStr() {
        // The fallback runs only when operationStr is null; an empty string is returned as it is.
        // Each call rebuilds the result and never stores it in operationStr. For example, options
        // numbered A and B give "A,B", and an empty or null option list returns null.
        if (operationStr == null && decisionOptions != null && !decisionOptions.isEmpty()) {
            StringJoiner numbers = new StringJoiner(",");
            for (DecisionOption option : decisionOptions) {
                // StringJoiner adds a null option number as the text "null".
                numbers.add(option.getNumber());
            }
            return numbers.toString();
        }
        return operationStr;
    }

    protected boolean backRejectedActivity;

    public boolean isBackRejectedActivity() {
        return backRejectedActivity;
    }

    protected ConditionalRuleEntityImpl skipCondition;

    public ConditionalRuleEntityImpl getSkipCondition() {
        return skipCondition;
    }

    protected AllowNextPersonSettingModel allowNextPersonSettingModel;

    public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
        return allowNextPersonSettingModel;
    }

    protected boolean compositeTasks;

    public boolean isCompositeTasks() {
        return compositeTasks;
    }

    protected boolean allowSendTodo;

    public boolean isAllowSendTodo() {
        return allowSendTodo;
    }

    protected SensitiveField sensitiveField;

    public SensitiveField getSensitiveField() {
        return sensitiveField;
    }

    protected String floatLayerBillSummary;

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

    protected AutoAudit autoAudit;

    public AutoAudit getAutoAudit() {
        return autoAudit;
    }

    protected boolean allowCoordinate;

    public boolean isAllowCoordinate() {
        return allowCoordinate;
    }

    public void setAllowCoordinate(boolean allowCoordinate) {
        this.allowCoordinate = allowCoordinate;
    }

}
