/*
 * Reads identity links of the given task with the participant type, falls back to links whose
 * parenttaskid is that task when it has none, and gathers their distinct user ids. Only when that
 * yields no user and a process instance id is given does it load the instance and ask the engine
 * configuration's participant calculator for the node's users. An empty task id skips the link
 * step; a missing or mismatching instance gives an empty list.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * The participants of a node, read from the running instance first: the users linked to the task
 * (or, for a countersign task, to the tasks made under it) with the given link type
 * ("participant" when none is given); when the instance holds none, the node's participants are
 * worked out from the model for the process instance.
 */
public class GetParticipantByInstanceFirstCmd implements Command<List<Long>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String taskId;
    private final String activityId;
    private final String businessKey;
    private final String entityNumber;
    private final Long processDefinitionId;
    private final Long processInstanceId;
    private final String participantType;

    public GetParticipantByInstanceFirstCmd(String taskId, String activityId, String businessKey,
            String entityNumber, Long processDefinitionId, Long processInstanceId, String participantType) {
        this.taskId = taskId;
        this.activityId = activityId;
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.processDefinitionId = processDefinitionId;
        this.processInstanceId = processInstanceId;
        this.participantType = participantType;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        List<Long> userIds = new ArrayList<>();
        if (WfUtils.isNotEmpty(taskId)) {
            String type = participantType == null ? "participant" : participantType;
            // The task id must be numeric text; any other non-empty value makes Long.valueOf throw
            // NumberFormatException.
            Long id = Long.valueOf(taskId);
            List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager()
                    .findIdentityLinkByTaskIdAndType(id, type);
            // The child-task lookup runs only when the task has no direct link of that type, so
            // direct links always win.
            if (links.isEmpty()) {
                links = commandContext.getIdentityLinkEntityManager().findIdentityLinksByFilters(
                        new QFilter[] {new QFilter("parenttaskid", "=", id), new QFilter("type", "=", type)}, null,
                        false);
            }
            for (IdentityLinkEntity link : links) {
                // Links with no user are skipped, and the list keeps first-seen order without
                // duplicates.
                if (link.getUserId() != null && !userIds.contains(link.getUserId())) {
                    userIds.add(link.getUserId());
                }
            }
        }
        if (userIds.isEmpty() && processInstanceId != null) {
            ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
            // The entity number and definition id act as checks only when given: a null skips that
            // check, and a mismatch leaves the list empty.
            if (processInstance != null && (entityNumber == null || entityNumber.equals(processInstance.getEntityNumber()))
                    && (processDefinitionId == null || processDefinitionId.equals(processInstance.getProcessDefinitionId()))) {
                userIds.addAll(commandContext.getProcessEngineConfiguration().getParticipantCalculator()
                        .getUserIds(processInstanceId, activityId, businessKey, processInstance, false));
            }
        }
        return userIds;
    }
}
