/*
 * The read-only view shared by open and finished tasks. It covers the process, definition,
 * execution and parent task ids; the bill's key, entity and number; the subject, starter and
 * creation date; and the form and processing pages for desktop and mobile. Task extends it with
 * setters and runtime-only state.
 */
package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A task as the services hand it out, open (runtime) or done (history): where it stands in its
 * process, the bill it is about and the pages that handle it.
 */
public interface TaskInfo {

    Long getId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    Long getExecutionId();

    Long getParentTaskId();

    String getTaskDefinitionKey();

    String getCategory();

    String getControl();

    String getSource();

    String getHandleState();

    /**
     * Suspension as a stored code string; isActive gives the boolean view.
     */
    String getSuspensionState();

    /** False once the task is suspended. */
    boolean isActive();

    /** True when the task was read from the history rather than from the open tasks. */
    boolean isFromHistory();

    String getBusinessKey();

    String getEntityNumber();

    ILocaleString getEntityName();

    String getBillNo();

    String getBizTraceNo();

    ILocaleString getSubject();

    /**
     * Starter id and localized starter name are separate reads.
     */
    Long getStarterId();

    ILocaleString getStartName();

    Date getCreateDate();

    String getFormKey();

    String getMobileFormKey();

    String getProcessingPage();

    String getProcessingMobilePage();

    String getValidateOperation();

    String getBatchOp();

    ILocaleString getName();

}
