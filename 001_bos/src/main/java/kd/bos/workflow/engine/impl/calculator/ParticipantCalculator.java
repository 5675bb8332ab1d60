/*
 * Calculates a node's participants as user ids or open ids. It works either from a process
 * instance and node, or from participant settings given directly, optionally through plugins. It
 * also answers two yes-or-no questions about an execution.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

/** Works out the participants (users) of a node. */
public interface ParticipantCalculator {

    List<String> getOpenIds(Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope);

    List<String> getOpenIds(List<Long> userIdList);

    List<Long> getUserIds(Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope,
            boolean record);

    List<Long> validateUserIds(VariableScope variableScope, List<Long> userIds);

    /**
     * This is the settings-based overload. EventParticipantCalculatorUtil and ParticipantRangeUtil
     * both pass parsed participant models here and treat a null result as no users.
     */
    List<Long> getUserIds(String businessKey, VariableScope variableScope, List<? extends ParticipantModelEntity> pmes);

    List<Long> getUserIdsWithPlugin(String businessKey, VariableScope variableScope, UserTask userTask,
            BpmnModel bpmnModel, List<? extends ParticipantModelEntity> pmes);

    /**
     * Besides the instance and node, it takes three maps keyed by node id (decision number,
     * agreeing person, execution type) and the last assignee.
     */
    List<Long> getNextTaskUsers(Long processDefId, Long procInstId, String taskActivityId, String businessKey,
            VariableScope variableScope, Map<String, String> nodeIdMapItAuditNumber,
            Map<String, String> nodeIdMapAgreePersonId, String lastAssign, Map<String, String> nodeIdMapExecutionType);

    boolean isYunzhjiaTaskAgree(DelegateExecution execution);

    boolean hasCompleted(DelegateExecution execution);
}
