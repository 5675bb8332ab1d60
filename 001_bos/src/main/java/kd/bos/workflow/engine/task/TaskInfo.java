package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A task as the services hand it out.
 */
public interface TaskInfo {

    Long getId();

    ILocaleString getName();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    Long getExecutionId();

    Long getParentTaskId();

    String getTaskDefinitionKey();

    String getCategory();

    String getBusinessKey();

    String getEntityNumber();

    ILocaleString getEntityName();

    Long getStarterId();

    ILocaleString getStartName();

    String getFormKey();

    String getMobileFormKey();

    String getProcessingPage();

    String getProcessingMobilePage();

    String getControl();

    String getSource();

    Date getCreateDate();

    /**
     * Whether the task was read from the task history (it has ended).
     */
    boolean isFromHistory();
}
