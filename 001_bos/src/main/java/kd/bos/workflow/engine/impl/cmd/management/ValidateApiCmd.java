/*
 * Validates an engine API request against the current state of a process instance, or of a task
 * for addsign, before the call runs. execute rejects empty input and sends addsign to
 * validateAddSign. Otherwise it loads the runtime and historic instance and derives four flags:
 * business flow, finished, suspended and running. firstCode then reports the first failed check in
 * a fixed order for each type. Jump also checks its source and target nodes through
 * validateJumpNodes. Nothing is written; the result is null, an error code, or SUSPENDED.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;

/**
 * Checks whether an engine API call (suspend, revoke, abort, jump, preComputor, addsign) may run on
 * the process instance (for addsign: the task). Answers null when it may, else the code of the
 * EngineAPIExceptionEnum entry telling why not; a jump on a suspended instance answers "suspended",
 * so that the caller jumps with the suspended flag.
 */
public class ValidateApiCmd implements Command<String> {

    /**
     * Not an error code; it is returned only for a jump that passed every check on a suspended
     * instance.
     */
    public static final String SUSPENDED = "suspended";

    /**
     * A process instance id for every type except addsign, where it is a task id.
     */
    private final Long id;
    private final String type;
    private final AddSignInfo addSignInfo;
    /**
     * Only the jump constructor sets the node ids; with any other constructor a jump answers
     * SRCNODEERRORCODE.
     */
    private final String srcNodeId;
    private final String destNodeId;

    /**
     * For suspend, revoke, abort and preComputor, which need nothing beyond the instance id.
     */
    public ValidateApiCmd(Long id, String type) {
        this(id, type, null, null, null);
    }

    /**
     * For addsign; the id is the task's.
     */
    public ValidateApiCmd(Long taskId, String type, AddSignInfo addSignInfo) {
        this(taskId, type, addSignInfo, null, null);
    }

    /**
     * For jump, which also validates both node ids against the model.
     */
    public ValidateApiCmd(Long processInstanceId, String type, String srcNodeId, String destNodeId) {
        this(processInstanceId, type, null, srcNodeId, destNodeId);
    }

    /**
     * Every public constructor ends here, leaving the fields it does not need null.
     */
    private ValidateApiCmd(Long id, String type, AddSignInfo addSignInfo, String srcNodeId, String destNodeId) {
        this.id = id;
        this.type = type;
        this.addSignInfo = addSignInfo;
        this.srcNodeId = srcNodeId;
        this.destNodeId = destNodeId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // An empty id or type answers CHECKERRORCODE, the same code an unknown type gets.
        if (WfUtils.isEmpty(id) || WfUtils.isEmpty(type)) {
            return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
        }
        // addsign is handled apart, because its id names a task and none of the instance flags
        // apply.
        if ("addsign".equals(type)) {
            return validateAddSign(commandContext);
        }
        // Both rows are read because a finished instance may exist only in history.
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(id);
        HistoricProcessInstanceEntity hiProcessInstance = commandContext.getHistoricProcessInstanceEntityManager()
                .findById(id);
        if (processInstance == null && hiProcessInstance == null) {
            return EngineAPIExceptionEnum.NOTEXIETRRORCODE.getCode();
        }
        // hiProcessInstance cannot be null here when processInstance is null, since the check
        // above returned already.
        String processType = processInstance != null ? processInstance.getProcessType()
                : hiProcessInstance.getProcessType();
        boolean bizFlow = ModelType.BizFlow.name().equals(processType);
        // Finished when the runtime row is gone or history has an end time; e.g. a runtime row
        // together with an ended history row counts as finished.
        boolean finished = processInstance == null
                || (hiProcessInstance != null && hiProcessInstance.getEndTime() != null);
        // Only evaluated when not finished, which means processInstance is non-null. The state
        // comparison ignores case.
        boolean suspended = !finished && ManagementConstants.SUSPENDED.getStateCode()
                .equalsIgnoreCase(processInstance.getSuspensionState());
        // Covers running and retrying alike. For finished instances the && skips both queries.
        boolean running = !finished
                && (RuntimeUtil.isRunning(commandContext, id) || RuntimeUtil.isRetring(commandContext, id));
        // Each branch tests business flow, then finished, then state, then running, and the first
        // true flag decides the code; e.g. a finished business-flow instance reports the
        // business-flow code, not the finished one.
        switch (type) {
            case "suspend":
                return firstCode(bizFlow, EngineAPIExceptionEnum.BUSINESSERRORCODE, finished,
                        EngineAPIExceptionEnum.FINISHERRORCODE, suspended, EngineAPIExceptionEnum.ALREADYERRORCODE,
                        running, EngineAPIExceptionEnum.RUNERRORCODE);
            // Revoke reverses the state check: it fails when the instance is not suspended.
            case "revoke":
                return firstCode(bizFlow, EngineAPIExceptionEnum.REVOKEBUSINESSERRORCODE, finished,
                        EngineAPIExceptionEnum.REVOKEFINISHERRORCODE, !suspended,
                        EngineAPIExceptionEnum.REVOKEALREADYERRORCODE, running, EngineAPIExceptionEnum.REVOKERUNERRORCODE);
            // Abort has no state check, so a suspended instance may be aborted.
            case "abort":
                return firstCode(bizFlow, EngineAPIExceptionEnum.ABORTEBUSINESSERRORCODE, finished,
                        EngineAPIExceptionEnum.ABORTFINISHERRORCODE, false, null, running,
                        EngineAPIExceptionEnum.ABORTRUNERRORCODE);
            // preComputor has no running check but refuses a suspended instance.
            case "preComputor":
                return firstCode(bizFlow, EngineAPIExceptionEnum.PREBUSINESSERRORCODE, finished,
                        EngineAPIExceptionEnum.PREFINISHERRORCODE, suspended, EngineAPIExceptionEnum.PRESUSPANDERRORCODE,
                        false, null);
            case "jump":
                // Like abort, jump has no state check; the suspended case is reported after the
                // node checks instead.
                String code = firstCode(bizFlow, EngineAPIExceptionEnum.SKIPBUSINESSERRORCODE, finished,
                        EngineAPIExceptionEnum.SKIPFINISHERRORCODE, false, null, running,
                        EngineAPIExceptionEnum.SKIPRUNERRORCODE);
                if (code != null) {
                    return code;
                }
                // Node ids are checked only after the instance passes, so a finished instance
                // reports the finished code even with bad node ids.
                code = validateJumpNodes();
                if (code != null) {
                    return code;
                }
                // A passing jump answers null, or SUSPENDED for a suspended instance; the latter
                // is non-null yet is not a failure.
                return suspended ? SUSPENDED : null;
            default:
                // Any type outside the listed ones is refused with the generic check code.
                return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
        }
    }

    /**
     * Checks that both ids are given before loading the model, then that each exists in the main
     * process; the source is always checked before the target.
     */
    private String validateJumpNodes() {
        if (WfUtils.isEmpty(srcNodeId)) {
            return EngineAPIExceptionEnum.SRCNODEERRORCODE.getCode();
        }
        if (WfUtils.isEmpty(destNodeId)) {
            return EngineAPIExceptionEnum.DESTNODEERRORCODE.getCode();
        }
        // The model is looked up through the instance id held in id.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, id);
        if (bpmnModel.getMainProcess().getFlowElement(srcNodeId) == null) {
            return EngineAPIExceptionEnum.JUMPSRCNODEERRORCODE.getCode();
        }
        if (bpmnModel.getMainProcess().getFlowElement(destNodeId) == null) {
            return EngineAPIExceptionEnum.JUMPTARNODEERRORCODE.getCode();
        }
        return null;
    }

    private String validateAddSign(CommandContext commandContext) {
        // The task is loaded first, so an unknown task reports ADDSIGNNOIDERRORCODE even when
        // addSignInfo is missing.
        TaskEntity task = commandContext.getTaskEntityManager().findById(id);
        if (task == null) {
            return EngineAPIExceptionEnum.ADDSIGNNOIDERRORCODE.getCode();
        }
        if (addSignInfo == null) {
            return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
        }
        // Only the task's own suspension state is checked here, with case ignored.
        if (ManagementConstants.SUSPENDED.getStateCode().equalsIgnoreCase(task.getSuspensionState())) {
            return EngineAPIExceptionEnum.ADDSIGNSUSPENDERRORCODE.getCode();
        }
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager()
                .findById(task.getProcessInstanceId());
        // A missing instance does not fail this check; only a business-flow instance does.
        if (processInstance != null && ModelType.BizFlow.name().equals(processInstance.getProcessType())) {
            return EngineAPIExceptionEnum.ADDSIGNBUSINESSERRORCODE.getCode();
        }
        // Null and empty user lists fail alike.
        if (addSignInfo.getUserIds() == null || addSignInfo.getUserIds().isEmpty()) {
            return EngineAPIExceptionEnum.ADDSIGNUSERERRORCODE.getCode();
        }
        return null;
    }

    /**
     * Walks four flag and code pairs in order and returns the code of the first true flag, else
     * null. A code is read only when its flag is true, so callers may pass a null code with a
     * false flag, as abort, preComputor and jump do.
     */
    private static String firstCode(boolean first, EngineAPIExceptionEnum firstCode, boolean second,
            EngineAPIExceptionEnum secondCode, boolean third, EngineAPIExceptionEnum thirdCode, boolean fourth,
            EngineAPIExceptionEnum fourthCode) {
        if (first) {
            return firstCode.getCode();
        }
        if (second) {
            return secondCode.getCode();
        }
        if (third) {
            return thirdCode.getCode();
        }
        if (fourth) {
            return fourthCode.getCode();
        }
        return null;
    }
}
