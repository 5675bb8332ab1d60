/*
 * handleEvent branches on whether the subscription names an execution. With one, the execution
 * gets the payload map as variables and is triggered. Without one, startProcessInstance builds a
 * new instance of the subscription's definition. The payload map is the only channel for start
 * data: the keys _businessKey_, _entityNumber_, biztraceno, _initiator_, SCHEMEID and
 * superExecutionId are read from it, and the whole map is then also stored as process variables.
 * The instance is inserted, completed and updated, and its first child execution is planned to
 * continue last.
 */
package kd.bos.workflow.engine.impl.event;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 事件类型：signal. A subscription bound to an execution (a waiting signal event) lets that execution
 * go on; a subscription of a definition's signal start event starts a new process instance of the
 * definition for the business key of the payload, with its declared variables at their default values, the payload
 * as its variables and, for a bill, the bill's number, name and subject (a business flow records its bill as the first
 * bill the instance circulates).
 */
public class SignalEventHandler extends AbstractEventHandler {

    @Override
    public String getEventHandlerType() {
        return SignalEventSubscriptionEntity.EVENT_TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleEvent(EventSubscriptionEntity eventSubscription, Object payload, CommandContext commandContext) {
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        Long executionId = eventSubscription.getExecutionId();
        // An id of null or of 0 both mean no execution. An id whose execution is not found is
        // ignored, and in either execution case no process is started.
        if (executionId != null && executionId != 0L) {
            ExecutionEntity execution = executionEntityManager.findById(executionId);
            if (execution != null) {
                // A payload that is not a Map is dropped, but the execution is still triggered.
                if (payload instanceof Map) {
                    execution.setVariables((Map<String, Object>) payload);
                }
                commandContext.getAgenda().planTriggerExecutionOperation(execution);
            }
            return;
        }
        // A payload that is not a Map becomes null. The instance then has no business key, takes
        // the definition's entity number and is started by the request's user.
        startProcessInstance(eventSubscription, payload instanceof Map ? (Map<String, Object>) payload : null,
                commandContext);
    }

    private void startProcessInstance(EventSubscriptionEntity eventSubscription, Map<String, Object> variables,
            CommandContext commandContext) {
        ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                .findById(eventSubscription.getProcessDefinitionId());
        if (processDefinition == null) {
            throw new WFEngineException("No process definition found with id " + eventSubscription.getProcessDefinitionId());
        }
        Process process = ProcessDefinitionUtil.getProcess(processDefinition.getId(), null);
        // The subscription's activity picks the start element. When it is missing or not found in
        // the process, the process's initial element is used.
        FlowElement startElement = eventSubscription.getActivityId() != null
                ? process.getFlowElement(eventSubscription.getActivityId(), true) : null;
        if (startElement == null) {
            startElement = process.getInitialFlowElement();
        }
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        ExecutionEntity processInstance = executionEntityManager.create();
        processInstance.setProcessDefinitionId(processDefinition.getId());
        // The business key must be a String in the map, since it is cast and not converted.
        processInstance.setBusinessKey(variables == null ? null : (String) variables.get("_businessKey_"));
        String entityNumber = variables == null ? null : (String) variables.get("_entityNumber_");
        // An entity number in the payload takes precedence over the definition's.
        processInstance.setEntityNumber(entityNumber != null ? entityNumber : processDefinition.getEntityNumber());
        boolean bizFlow = ModelType.BizFlow.name().equals(processDefinition.getType());
        // Bill number, entity name and main org are looked up only when an entity number is known;
        // otherwise they stay unset.
        if (WfUtils.isNotEmpty(processInstance.getEntityNumber())) {
            processInstance.setBillNo(TaskBehaviorUtil.getTaskBillNo(processInstance.getEntityNumber(),
                    processInstance.getBusinessKey()));
            processInstance.setEntraBillName(WfUtils.getEntityName(processInstance.getEntityNumber(), processInstance.getBusinessKey()));
            // the bill's main org, which the monitors limit an org administrator's rows by
            processInstance.setMainOrgId(TaskBehaviorUtil.getMainOrgId(processInstance.getEntityNumber(),
                    WfUtils.findBusinessObject(processInstance.getBusinessKey(), processInstance.getEntityNumber())));
        }
        // the trace number the start job gave the process (BizFlowUtil.setBizTraceNo)
        processInstance.setBizTraceNo(variables == null ? null : (String) variables.get("biztraceno"));
        processInstance.setProcessType(processDefinition.getType());
        processInstance.setName(processDefinition.getName());
        // The same start user is also recorded as the creator, and it may be null.
        Long startUserId = startUserId(variables);
        processInstance.setStartUserId(startUserId);
        // the starter's name as the display setting formats it, which each task of the instance takes
        processInstance.setStarUserNameFormat(ParticipantHelper.getUserNameFormatValue(startUserId, processInstance, null));
        processInstance.setCreatorId(startUserId);
        processInstance.setSuspensionState(ManagementConstants.ACTIVE.getStateCode());
        processInstance.setActive(true);
        processInstance.setScope(true);
        // The start time comes from the engine's clock rather than the system time.
        processInstance.setStartTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        // a process instance has no parent (0, which the task center lists ask for) and runs on the scheme
        // the addressing chose (SCHEMEID), else on the definition's scheme that fits the bill
        processInstance.setParentId(0L);
        // a process a call activity calls (AddressProcessJobHandler's createSubProcess) is linked to the
        // execution waiting at the call activity
        ExecutionEntity superExecution = superExecution(variables, executionEntityManager);
        // The super execution is looked up before the scheme and the insert, so the link is stored
        // with the first insert.
        if (superExecution != null) {
            processInstance.setSuperExecutionId(superExecution.getId());
        }
        // The scheme is chosen only after the business key and entity number are set, because the
        // fallback builds a BusinessModelVariableScope from them.
        processInstance.setSchemeId(schemeId(variables, processInstance, processDefinition.getId(), commandContext));
        // After the insert the instance is made its own process instance. The subject calculation
        // below reads the start user through it, so this must come first.
        executionEntityManager.insert(processInstance);
        processInstance.setProcessInstance(processInstance);
        // the subject's process macros ({proc.initiator}) read the start user through the process instance
        if (WfUtils.isNotEmpty(processInstance.getEntityNumber())) {
            processInstance.setSubject(commandContext.getProcessEngineConfiguration().getBillSubjectCalculator()
                    .getSubjectByBillSubjectModel(null, processInstance.getBusinessKey(),
                            processInstance.getEntityNumber(), processInstance));
        }
        // The root id is the instance's own id for a top-level process, or else the super
        // execution's root. A chain of called processes therefore shares the topmost instance's
        // id.
        processInstance.setRootProcessInstanceId(superExecution == null ? processInstance.getId() : superExecution.getRootProcessInstanceId());
        // The update persists the subject and root id, which were set after the insert.
        executionEntityManager.update(processInstance);
        // the process's declared variables start with their default values; a variable the caller passes takes precedence
        processInstance.setVariables(commandContext.getProcessEngineConfiguration().getProcessInstanceHelper()
                .processVariables(process.getVariables(), processInstance));
        // Payload variables are set after the defaults, so a payload key overrides a declared
        // variable of the same name. The reserved keys such as _businessKey_ are stored as
        // variables too.
        if (variables != null) {
            processInstance.setVariables(variables);
        }
        if (superExecution == null) {
            commandContext.getHistoryManager().recordProcessInstanceStart(processInstance, startElement);
        } else {
            commandContext.getHistoryManager().recordSubProcessInstanceStart(processInstance, superExecution,
                    startElement);
            // The call activity's record is looked up through the super execution's parent. When
            // none is found, the called instance id is not recorded and the super execution is
            // left as it was.
            HistoricActivityInstanceEntity callActivity = commandContext.getHistoryManager()
                    .findActivityInstance(superExecution.getParent(), false, false);
            if (callActivity != null) {
                callActivity.setCalledProcessInstanceId(processInstance.getId());
                commandContext.getHistoricActivityInstanceEntityManager().update(callActivity);
                // the execution waiting at it stands on its record, which is recorded for the withdraw as a user node's is
                superExecution.setCurrentActInstId(callActivity.getId());
                UserTaskActivityBehavior.recordUserActInst(commandContext, superExecution, null, null);
                superExecution.setActivityName(null); // while the called process runs, the bill's status names its node
            }
        }

        // The process instance itself does not run; a child execution placed on the start element
        // carries the flow.
        ExecutionEntity execution = executionEntityManager.createChildExecution(processInstance);
        execution.setCurrentFlowElement(startElement);
        if (bizFlow) {
            // the bill that starts a business flow is the first of the bills the instance circulates
            commandContext.getCirculateRelationEntityManager().recordCirculateRelationShip(execution, startElement);
        }
        // PROCESS_STARTED is sent only when the dispatcher is enabled, after the history records
        // and before the continue operation is planned.
        if (commandContext.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
            commandContext.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
                    ActivitiEventBuilder.createEntityEvent(ActivitiEventType.PROCESS_STARTED, processInstance));
        }
        // Planned last, so the start element runs only after the instance, its variables and its
        // history are in place.
        commandContext.getAgenda().planContinueProcessOperation(execution);
    }

    private static Long schemeId(Map<String, Object> variables, ExecutionEntity processInstance, Long procDefId,
            CommandContext commandContext) {
        // A null or empty SCHEMEID falls back to the definition's filtered scheme. Any other value
        // is parsed from its text, so 123L and "123" both give 123, while non-numeric text throws
        // NumberFormatException.
        Object schemeId = variables == null ? null : variables.get("SCHEMEID");
        if (schemeId != null && !"".equals(schemeId)) {
            return Long.valueOf(schemeId.toString());
        }
        return BpmnModelUtil.filterSchemeByProcdefId(commandContext, procDefId,
                new BusinessModelVariableScope(processInstance.getBusinessKey(), processInstance.getEntityNumber()));
    }

    private static ExecutionEntity superExecution(Map<String, Object> variables, ExecutionEntityManager executionEntityManager) {
        // The id may be of any type, since it is parsed from its text. An id with no execution
        // found gives null, and the instance is then started as top-level.
        Object superExecutionId = variables == null ? null : variables.get("superExecutionId");
        return superExecutionId == null ? null : executionEntityManager.findById(Long.valueOf(superExecutionId.toString()));
    }

    private static Long startUserId(Map<String, Object> variables) {
        // _initiator_ of any type is read through String.valueOf, so 1001 gives 1001L. Without it
        // the request's user is taken, and a null or empty id leaves the start user null.
        Object initiator = variables == null ? null : variables.get("_initiator_");
        String userId = initiator != null ? String.valueOf(initiator) : RequestContext.get().getUserId();
        return userId == null || userId.isEmpty() ? null : Long.valueOf(userId);
    }
}
