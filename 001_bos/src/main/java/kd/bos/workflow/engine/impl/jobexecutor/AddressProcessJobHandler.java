/*
 * Handles asynchronous "address-process-event" jobs that turn an operation on a bill into a
 * workflow action. That action is one of: starting a process instance, firing an event subprocess,
 * applying a bill-exception operation to a running instance, or completing a matching pending
 * task. execute restores the job payload (businessKey, operation, entityNumber, variables) and may
 * first mount the bill on a business flow. It discards jobs that are being withdrawn or no longer
 * exist in the business database, validates parameters, and then calls addressProcess.
 * addressProcess branches on the status from GetProcessStatusCmd, and the variables map is mutated
 * along the way, so later steps see keys that earlier steps added.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WFLicenseUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ModifyWorkflowBillNoCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.BillBackOrProcessTerminateCmd;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.EnterSensitiveFieldChangeCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetProcessStatusCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.AddressingProcessException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFNotFindSubProcessException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.ProcessStatusEnum;

/**
 * Work runs inside the caller's CommandContext; outcomes are reported through dispatchHandingEvent
 * from the superclass, and failures are either reported that way or rethrown as engine exceptions.
 */
public class AddressProcessJobHandler extends AbstractJobHandler {

    /**
     * Besides being returned by getType, this value is compared with job.getJobHandlerType() in
     * addressProcess: a duplicate job of this type is discarded, while a job of any other type
     * makes the handler throw.
     */
    public static final String TYPE = "address-process-event";

    private Log logger = LogFactory.getLog(AddressProcessJobHandler.class);

    /**
     * Variables key whose value "createSubProcess" marks a subprocess-start job. Such a job skips
     * the deleted-job filter, enters the start branch whatever the process status, and makes a
     * missing definition throw WFNotFindSubProcessException instead of only being reported.
     */
    public static final String JOB_ACTION = "jobAction";
    public static final String JOB_ACTION_CREATESUBPROCESS = "createSubProcess";

    //带上父流程定义ID
    public static final String PARENTPROCDEFID = "parentProcDefId";

    /**
     * Variables key carrying the called process key of a call activity; when set, business-flow
     * mounting is skipped, and without a procdefid the latest enabled definition with this key is
     * started.
     */
    public static final String CALLACTIVITYPROCDEFKEY = "callActivityProcDefKey";

    public static final String CALLACTIVITYADDRESSKEY = "addressKey";

    /**
     * Variables key for the call mode; the value "bindByProdefId" makes addressProcess look the
     * definition up by key instead of addressing it by operation.
     */
    public static final String CALLACTIVITYCALLEDWAY = "calledWay";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * execution may be null, and job is null-checked only in places. AddressingProcessException
     * becomes a handling event and WFObjectNotFoundException is stored on the job; neither is
     * rethrown. WFEngineException passes through unchanged, and any other exception is wrapped
     * with the unknown-address error code.
     */
    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // Run again for the execution waiting at a call activity (StartCallActivityJobHandler) after its held caller was
        // jumped or force terminated (SkipTaskAndContinueCmd keeps the move on it and leaves it to this run): nothing is
        // called; the call activity is left by the move, handed to its execution as for a called process ended.
        if (execution != null && execution.getVariableLocal("dynType") != null) {
            // The waiting execution's local variables are copied onto its parent first, so they
            // remain available after the trigger moves the flow past the call activity.
            execution.getParent().setVariablesLocal(execution.getVariablesLocal());
            // Returning right after planning the trigger keeps every addressing step below from
            // running for this job.
            Context.getAgenda().planTriggerExecutionOperation(execution);
            return;
        }
        String businessKey = null;
        String entityNumber = null;
        String operation = null;
        Map<String, Object> variables = null;
        try {
            // restoreContext comes from the superclass. A null payload leaves businessKey,
            // operation and entityNumber null, and the empty-parameter check below then rejects
            // the job unless an earlier step returns first.
            Map<String, Object> payload = restoreContext(configuration);
            if (payload != null) {
                businessKey = (String) payload.get("businessKey");
                operation = (String) payload.get("operation");
                entityNumber = (String) payload.get("entityNumber");
                variables = (Map<String, Object>) payload.get("variables");
            }
            // Later steps read and write variables freely, so an empty map replaces a missing one
            // here.
            if (variables == null) {
                variables = new HashMap<>(4);
            }
            // Filtering happens before any key is read, so every check below sees the filtered
            // map.
            ProcessInstanceHelper.filterInValidVariables(variables);
            logger.info("AddressProcessJobHandler execute with params[businessKey(" + businessKey + "),operation(" + operation + "),entityNumber(" + entityNumber + ")]");
            // Mounting is tried only for plain operation jobs; subprocess starts carry a
            // call-activity key or a parent definition id and skip it. The result has three
            // values: null means the bill may not have arrived yet and the job is ignored, true
            // means it was mounted and the engine does nothing more, and false falls through to
            // normal addressing.
            if (variables.get(CALLACTIVITYPROCDEFKEY) == null && variables.get(PARENTPROCDEFID) == null) {
                Boolean mountedBizFlow = AddressProcessUtils.mountBizFlow(commandContext, entityNumber, businessKey, operation, variables);
                if (mountedBizFlow == null) {//可能还未到达
                    logger.info(String.format("%s %s 可能还未到达，不能挂载，忽略！", entityNumber, businessKey));
                    return;
                } else if (mountedBizFlow) {//成功挂载则不应该执行流程引擎相关动作
                    logger.info(String.format("%s %s 挂载业务流成功！", entityNumber, businessKey));
                    return;
                }
            }
            // The lower-case key is renamed, for example {"dynparticipant":"x"} becomes
            // {"dynParticipant":"x"}, so later readers find only the camel-case spelling.
            String dynParticipant = (String) variables.get("dynparticipant");
            if (dynParticipant != null) {
                variables.remove("dynparticipant");
                variables.put("dynParticipant", dynParticipant);
            }
            // The bill is loaded here only for its DB route key; if the bill or its route key is
            // missing, both job checks below are skipped.
            DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
            if (job != null && job.getDynamicObject() != null && bill != null && bill.getDataEntityType() != null
                    && bill.getDataEntityType().getDBRouteKey() != null) {
                //job属于正在被撤回删除的单据任务时，直接删除job
                String[] unSubmitJobs = WfCacheHelper.getWithdrawDeleteBizJobIds();
                // Job ids in the withdraw-delete cache are strings, so the numeric id is converted
                // before comparing; a match deletes the job and ends the run.
                if (unSubmitJobs.length > 0 && Arrays.asList(unSubmitJobs).contains(String.valueOf(job.getId()))) {
                    logger.info(String.format("寻址失败，job[%s]正在被删除!", job.getId()));
                    commandContext.getJobEntityManager().delete(job);
                    return;
                } else {
                    // The job is looked up again in the bill's own database, chosen by the route
                    // key, rather than in the workflow store that supplied it.
                    JobDAO dao = TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
                    JobEntity jobInDb = dao.findById(job.getId(), bill.getDataEntityType().getDBRouteKey());//先去业务库确认 job是否已经被删除
                    // A job that no longer exists in the business database is deleted here too.
                    // Two kinds of job still continue: subprocess-creation jobs and jobs whose
                    // source JobHandleStrategyFactory reports as coming from the workflow.
                    if (jobInDb == null
                            && !JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION)) //子流程不用走到该过滤逻辑
                            && !JobHandleStrategyFactory.isFromWF(job.getSource())) { // 工作流发出的消息放过
                        logger.info(String.format("寻址失败，job[%s]已经被删除!", job.getId()));
                        commandContext.getJobEntityManager().delete(job);
                        return;
                    }
                }
            }
            // The license check runs against the number of enabled process definitions, and a
            // failure stops the job before any addressing.
            WFLicenseUtil.checkLicenseAllowCount(commandContext.getProcessDefinitionEntityManager().getEnableProcessCount(), Boolean.FALSE, Boolean.TRUE);
            // Required are a businessKey, an entityNumber, and either an operation or a jobAction.
            // For example, operation null with jobAction "createSubProcess" passes, but both empty
            // throws AddressingProcessException, which the catch below reports as a handling
            // event.
            if (WfUtils.isEmpty(businessKey) || ((WfUtils.isEmpty(operation) && WfUtils.isEmptyString(variables.get(JOB_ACTION)))
                    || WfUtils.isEmpty(entityNumber))) {
                throw new AddressingProcessException(WFErrorCode.wrongParameterOnAddressProcess(),
                        new String[]{String.format(ResManager.loadKDString("[businessKey=%1$s,operation=%2$s,entityNumber=%3$s]参数存在空值",
                                "AddressProcessJobHandler_1", "bos-wf-engine", new Object[0]), businessKey, operation, entityNumber)});
            }
            // For any operation except "delete", a bill that is no longer present ends the job
            // quietly; delete jobs go on because the bill is expected to be gone.
            if (!"delete".equals(operation) && !WfUtils.exist(entityNumber, businessKey)) {
                logger.info(String.format("entityNumber:[%s]businessKey[%s]已经不存在", entityNumber, businessKey));
                return;
            }

            // When the job belongs to an element of a running instance, the element is checked. If
            // it is a call activity with calledWay "processAddress", the operation is replaced by
            // that activity's address key, so the called process is addressed by the key rather
            // than by the bill operation.
            if (WfUtils.isNotEmpty(job.getProcessInstanceId()) && WfUtils.isNotEmpty(job.getElementId())) {
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(), job.getProcessInstanceId());
                FlowElement element = bpmnModel.getFlowElement(job.getElementId());
                if (element instanceof CallActivity) {
                    CallActivity callAct = (CallActivity) element;
                    if ("processAddress".equalsIgnoreCase(callAct.getCalledWay())) {
                        operation = ((CallActivity) element).getAddressKey();
                    }
                }
            }
            addressProcess(commandContext, businessKey, operation, entityNumber, variables, job);
        } catch (AddressingProcessException e) {
            // The error is reported with all parameters and the job's ids, but it is not rethrown,
            // so the job ends normally as far as this handler is concerned.
            dispatchHandingEvent(commandContext,
                    String.format(ResManager.loadKDString("流程寻址发送错误:[%1$s],params:[businesskey(%2$s),entityNumber(%3$s),operation(%4$s),variables(%5$s)]",
                            "AddressProcessJobHandler_4", "bos-wf-engine", new Object[0]), e.getMessage(), businessKey, entityNumber, operation, variables),
                    job.getElementId(), job.getExecutionId(), job.getProcessInstanceId(), job.getProcessDefinitionId(), businessKey, job.getId(), entityNumber);
        } catch (WFObjectNotFoundException e) {
            /* 单据不存在 */
            if (job != null) {
                // A missing bill is recorded on the job as an exception message and not rethrown.
                job.setExceptionMessage(e.getMessage());
            }
        } catch (WFEngineException e) {
            // Engine exceptions keep their own error codes by passing through; only foreign
            // exceptions are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new WFEngineException(e, WFErrorCode.addressProcessUnknowException(), e.getMessage());
        }
    }

    /**
     * Discards a duplicate job by recording msg as a handling event and arranging cleanup of the
     * same business job in the other database. When operations are not delay-triggered, the job is
     * also marked exclusive through updateAsyncJob.
     */
    private void removeSameJob(CommandContext commandContext, JobEntity job, String msg) {
        dispatchHandingEvent(commandContext, msg, job.getElementId(), job.getExecutionId(), job.getProcessInstanceId(),
                job.getProcessDefinitionId(), job.getBusinessKey(), job.getId(), job.getEntityNumber());
        //处理另外一个库的同样业务的job
        JobFinishNotification deleteOtherDBJob = new JobFinishNotification(job);
        // The notification is registered as a close listener, so it fires when the command context
        // closes rather than at this point.
        commandContext.addCloseListener(deleteOtherDBJob);
        if ((WfConfigurationUtil.isNotDelayTriggerOperation())) {
            updateAsyncJob(commandContext, job);
        }
    }

    /**
     * GetProcessStatusCmd decides among three paths. If a new instance may start, or the job
     * creates a subprocess, a definition is resolved and a start signal is sent. If the flow is
     * running but not waiting, the job is discarded or made to throw. If it is waiting, the
     * handler tries an event subprocess, then the bill-exception operations, then the pending
     * tasks. variables is mutated and passed on to the engine.
     */
    private void addressProcess(CommandContext commandContext, String businessKey, String opreation, String entityNumber, Map<String, Object> variables, JobEntity job) {
        // The status is computed from the business key together with this job's id.
        ProcessStatusEnum status = new GetProcessStatusCmd(businessKey, job.getId()).execute(commandContext);
        logger.info("the state of business[" + businessKey + "] in the workflow is:" + ProcessStatusEnum.getDescription(status.getCode()));
        if (status.canNewProcessInstance() || JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
            logger.info("[" + businessKey + "] is not in process!");
            Map<String, Object> target = null;
            ProcessDefinitionStartInfo processDefinition = null;
            ProcessDefinitionEntityManager defMgr = commandContext.getProcessDefinitionEntityManager();
            BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);
            // An explicit procdefid picks a definition directly; the call-activity values that
            // follow come from the caller and may be overridden by the real call activity below.
            String procDefId = (String) variables.get("procdefid");
            String callProcDefId = (String) variables.get(CALLACTIVITYPROCDEFKEY); //接口数据
            String calledWay = (String) variables.get(CALLACTIVITYCALLEDWAY);   //接口数据
            Long rootprocInstId = (Long) variables.get("rootProcessInstanceId");
            Long superExecutionId = (Long) variables.get("superExecutionId"); //接口数据
            try {
                // When both a root instance and a super execution are supplied, the call activity
                // the super execution sits on wins. Its calledWay replaces the caller's value, and
                // its process number replaces the key when the mode is bindByProdefId. The parent
                // definition id is also recorded, and any failure here is only logged, so
                // addressing continues with the caller's values.
                if (WfUtils.isNotEmpty(rootprocInstId) && WfUtils.isNotEmpty(superExecutionId)) {
                    kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(rootprocInstId);
                    ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(superExecutionId);
                    if (process != null && execution != null) {
                        FlowElement e = process.getFlowElement(execution.getActivityId());
                        if (e instanceof CallActivity) {
                            variables.put(PARENTPROCDEFID, execution.getProcessDefinitionId());
                            CallActivity c = (CallActivity) e;
                            calledWay = c.getCalledWay();
                            if ("bindByProdefId".equals(calledWay)) {
                                callProcDefId = c.getCallProcessNumber();
                            }
                        }
                    }
                    // Only in this subprocess case does a missing operation fall back to the
                    // "_operation_" variable.
                    if (opreation == null) {
                        opreation = (String) variables.get("_operation_");
                    }
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
            // Branch choice example: {procdefid: null, calledWay: "bindByProdefId",
            // callActivityProcDefKey: "P1"} goes to the else branch and starts the latest enabled
            // definition of P1. With procdefid null and any other calledWay, the definition is
            // addressed by operation.
            if ((!WfUtils.isNotEmpty(procDefId) && !"bindByProdefId".equals(calledWay))) {//1 按操作寻址流程
                String logInfo = "[" + businessKey + "] is not in process!";
                logger.info(logInfo);
                DynamicObject businessModel = WfUtils.findBusinessObject(businessKey, entityNumber);
                // Before throwing, the executing-job cache entry and the business-flow relation
                // data of the vanished bill are cleared; execute then stores the message on the
                // job.
                if (businessModel == null) {
                    String msg = String.format(ResManager.loadKDString("entityNumber:[%1$s]businessKey[%2$s]已经不存在", "AddressProcessJobHandler_45", "bos-wf-engine", new Object[0]), entityNumber, businessKey);
                    logger.info(msg);
                    WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, entityNumber);
                    BizFlowUtil.deleteBizRelationData(commandContext, businessKey);
                    throw new WFObjectNotFoundException(msg);
                }
                // Only direct source bills are consulted, and setSrcBillBizTraceNo copies the
                // first trace number it finds into variables.
                Set<String> srcIds = BizFlowUtil.getDirectSourceBillIds(entityNumber, businessKey);
                if (!srcIds.isEmpty()) {
                    setSrcBillBizTraceNo(commandContext, variables, srcIds);
                }

                if (processDefinition == null) {
                    // The parent definition id is null for a top-level start, so only subprocess
                    // addressing narrows the search by parent.
                    processDefinition = AddressProcessUtils.address(commandContext, businessModel, opreation, (Long) variables.get(PARENTPROCDEFID)); // 根据操作查找对应流程
                }
                // A subprocess job without a match throws; any other job is reported, its cache
                // entry is cleared, and the method returns normally.
                if (processDefinition == null) {
                    if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
                        throw new WFNotFindSubProcessException(WFErrorCode.findNotSubProcess(), variables.values().toArray()); //在处理正常子流程触发（观察者模式），找不到流程的情况时，抛出异常
                    }
                    String msg = "no suitable process is found for [" + entityNumber + "] and [" + businessKey + "]";
                    logger.info(msg);
                    dispatchHandingEvent(commandContext, msg, null, null, null, null, businessKey, job.getId(), job.getEntityNumber());
                    WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, entityNumber);
                    return;
                }
                // Both branches fill the same four keys, so the code after them treats an
                // addressed definition and a looked-up one alike.
                target = new HashMap<>();
                target.put("id", processDefinition.getId());
                target.put("number", processDefinition.getNumber());
                target.put("version", processDefinition.getVersion());
                target.put("processType", processDefinition.getProcessType());
            } else {//2 指定流程定义ID或子流程触发
                ProcessDefinitionEntity def = null;
                if (WfUtils.isNotEmpty(procDefId)) {
                    // Only id, key, version and type are requested in the field list.
                    def = defMgr.findById(Long.valueOf(procDefId),
                            String.format("%s,%s,%s,%s", "id", "key", "version", "type"));
                } else if (WfUtils.isNotEmpty(callProcDefId)) {
                    def = defMgr.findLatestEnableProcessDefinitionByKey(callProcDefId);
                } else {
                    // With neither an id nor a key, the job is treated as a disabled subprocess,
                    // whatever its jobAction.
                    throw new WFNotFindSubProcessException(WFErrorCode.subprocessDisabled(), variables.values().toArray());
                }
                if (def != null) {
                    // A disabled definition is rejected only for subprocess-creation jobs; other
                    // jobs go on to start it.
                    if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION)) && "disable".equals((def.getEnable()))) {
                        throw new WFNotFindSubProcessException(WFErrorCode.subprocessDisabled(), variables.values().toArray());
                    }
                    logger.info("找到结果" + def.getKey());
                    target = new HashMap<>();
                    target.put("id", def.getId());
                    target.put("number", def.getKey());
                    target.put("version", def.getVersion());
                    target.put("processType", def.getType());
                } else {
                    logger.info("找不到目标流程");
                }
            }
            // target can be null only from the lookup branch when no definition was found, since
            // the addressing branch either sets it, returns or throws.
            if (target == null) {
                if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
                    throw new WFNotFindSubProcessException(WFErrorCode.findNotSubProcess(), variables.values().toArray()); //在处理正常子流程触发（观察者模式），找不到流程的情况时，抛出异常
                }
                String msg = String.format(ResManager.loadKDString("单据[%1$s]单号[%2$s]操作[%3$s]未找到匹配的流程 ", "AddressProcessJobHandler_38", "bos-wf-engine", new Object[0]), entityNumber, businessKey, opreation);
                logger.info(msg);
                dispatchHandingEvent(commandContext, msg, null, null, null, null, businessKey, job.getId(), job.getEntityNumber());
                WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, entityNumber);
                return;
            }
            // The scheme is chosen from the target definition and the bill's variable scope, and
            // it is passed to the new instance as SCHEMEID.
            Long schemeId = BpmnModelUtil.filterSchemeByCondition(commandContext, target, bizScope); // 方案分发
            String key = (String) target.get("number");
            String version = (String) target.get("version");
            String processType = (String) target.get("processType");
            logger.info("start new processInstance,key is " + key + ",version is " + version);
            if (variables == null) {
                variables = new HashMap<>(4);
            }
            Long initiatorId = null;
            // _initiator_ must be a numeric string. A non-numeric string such as "abc", or a value
            // of another type, is only logged, and the current user then becomes the initiator.
            if (variables.get("_initiator_") != null) {
                try {
                    initiatorId = Long.parseLong((String) variables.get("_initiator_"));
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
            }
            // These reserved variables are written after the caller's values, so they overwrite
            // any keys of the same name.
            variables.put("_businessKey_", businessKey);
            variables.put("_entityNumber_", entityNumber);
            variables.put("_initiator_", WfUtils.isEmpty(initiatorId) ? RequestContext.get().getUserId() : String.valueOf(initiatorId));
            variables.put("_operation_", opreation);
            variables.put("SCHEMEID", schemeId);
            variables.put("processType", processType);
            // The trace number moves in one direction only: from the job into variables when
            // variables has none, or from variables onto the job when variables has one.
            String bizTraceNo = (String) variables.get("biztraceno");
            if (WfUtils.isEmpty(bizTraceNo) && WfUtils.isNotEmpty(job.getBizTraceNo())) {
                variables.put("biztraceno", job.getBizTraceNo());
            } else if (WfUtils.isNotEmpty(bizTraceNo)) {
                job.setBizTraceNo(bizTraceNo);
            }
            // The signal name comes from the process type, key and entity, and the start is sent
            // asynchronously, so the instance does not yet exist when this method returns.
            key = BizFlowUtil.getSignalEvent(processType, key, entityNumber);
            commandContext.getProcessEngineConfiguration().getRuntimeService().signalEventReceivedAsync(key, version, variables);
            dispatchHandingEvent(commandContext,
                    String.format(ResManager.loadKDString("发起新的流程,key:%1$s,version:%2$s", "AddressProcessJobHandler_7", "bos-wf-engine", new Object[0]), key, version), null, null, null, null, businessKey, job.getId(), job.getEntityNumber());
            // The bill is reloaded only to build an "entityName:billno" label for the log. Any
            // failure leaves the label empty, and the log entry is still written.
            DynamicObject biz = WfUtils.findBusinessObject(businessKey, entityNumber);
            String billno = "";
            try {
                if (biz != null) {
                    String entityName = biz.getDataEntityType().getDisplayName().getLocaleValue();
                    billno = entityName + ":" + biz.getString("billno");
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
            WfUtils.addLog(entityNumber, ResManager.loadKDString("发起流程", "AddressProcessJobHandler_8", "bos-wf-engine", new Object[0]), billno);
        } else {
            // The checks run in a fixed order and the first matching status decides; statuses not
            // matched here are left to handleAddressMsg.
            if (!status.isWaiting()) {//流程正在运行中
                if (status.isFlowMsgSuspend()) {//流程消息在挂起等待人工处理,直接移除消息
                    removeSameJob(commandContext, job, ResManager.loadKDString("流程已经挂起，消息直接废弃", "AddressProcessJobHandler_13", "bos-wf-engine", new Object[0]));
                    return;
                } else if (status.isFowMsgRunning()) {//相同流程的消息正在运行当中.将重复的消息从消息中去掉
                    // Only jobs of this handler's own type are discarded as duplicates; a job of
                    // any other type hitting a running flow throws KDException instead.
                    if (!TYPE.equalsIgnoreCase(job.getJobHandlerType())) {
                        throw new KDException(WFErrorCode.processIsRunningException(), new Object[]{businessKey});
                    }
                    removeSameJob(commandContext, job, ResManager.loadKDString("流程正在流程中，寻址消息将废弃", "AddressProcessJobHandler_14", "bos-wf-engine", new Object[0]));

                    return;
                } else if (status.isStartingMsgSuspend()) {//相同的流程启动消息出错，重复的消息直接移除掉
                    removeSameJob(commandContext, job, ResManager.loadKDString("流程启动出错，重复的消息丢弃,请人工处理!", "AddressProcessJobHandler_15", "bos-wf-engine", new Object[0]));

                    return;
                } else if (status.isStartingMsgRunning()) {//相同流程的消息正在运行当中,将重复的消息从消息中去掉
                    if (!TYPE.equalsIgnoreCase(job.getJobHandlerType())) {
                        throw new KDException(WFErrorCode.processIsStartingException(), new Object[]{businessKey});
                    }
                    removeSameJob(commandContext, job, ResManager.loadKDString("流程正在启动中，寻址消息将废弃", "AddressProcessJobHandler_16", "bos-wf-engine", new Object[0]));
                    return;
                }

                handleAddressMsg(commandContext, status, job, businessKey);
                return;
            }

            boolean triggerEventSubProcess = false;

            EventSubscriptionEntityManager eventSubscriptionEntityManager = commandContext.getEventSubscriptionEntityManager();
            // Message subscriptions are matched by business key and operation, and only the first
            // returned subscription is examined.
            List<EventSubscriptionEntity> eventSubscription = eventSubscriptionEntityManager.findMessageEventSubscriptionsByBusinessKey(businessKey, opreation); //查找事件子流程的事件订阅
            if (eventSubscription != null && !eventSubscription.isEmpty()) {
                Iterator iterator = eventSubscription.iterator();

                if (iterator.hasNext()) {
                    EventSubscriptionEntity subscriptionEntity = (EventSubscriptionEntity) iterator.next();
                    ExecutionEntity eventExecution = commandContext.getExecutionEntityManager().findById(subscriptionEntity.getExecutionId());
                    // An active execution means the event subprocess has already started, so it is
                    // only reported; otherwise eventReceived fires it with the current variables.
                    // Either way the task-completion path below is skipped.
                    if (eventExecution.isActive()) {
                        triggerEventSubProcess = true;
                        dispatchHandingEvent(commandContext, ResManager.loadKDString("已经启动子流程了", "AddressProcessJobHandler_9", "bos-wf-engine", new Object[0]),
                                eventExecution.getActivityId(), eventExecution.getId(), eventExecution.getProcessInstanceId(), eventExecution.getProcessDefinitionId(), businessKey, job.getId(), job.getEntityNumber());
                    } else {
                        eventSubscriptionEntityManager.eventReceived(subscriptionEntity, variables, false);
                        triggerEventSubProcess = true;
                        dispatchHandingEvent(commandContext, ResManager.loadKDString("新启动子流程", "AddressProcessJobHandler_10", "bos-wf-engine", new Object[0]),
                                eventExecution.getActivityId(), eventExecution.getId(), eventExecution.getProcessInstanceId(), eventExecution.getProcessDefinitionId(), businessKey, job.getId(), job.getEntityNumber());
                    }
                }
            }

            if (!triggerEventSubProcess) {//未触发事件子流程
                // The execution to act on is picked from the bill's executions. The root instance
                // entity or a bill execution is taken, with later matches overwriting earlier
                // ones, until an active child of a bill execution is found; its parent is then
                // used and the loop stops. procinstId always comes from the first execution's
                // root.
                List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findBillExecutionByBusinesskey(businessKey);
                if (executions != null && !executions.isEmpty()) {
                    ExecutionEntity billExeOrProcinst = null;
                    Long procinstId = executions.get(0).getRootProcessInstanceId();
                    for (ExecutionEntity entity : executions) {
                        if (procinstId.equals(entity.getId())) {
                            billExeOrProcinst = entity;
                        }
                        if (entity.isBillExecution()) {
                            billExeOrProcinst = entity;
                        }
                        if (entity.isActive() && entity.getParent() != null && entity.getParent().isBillExecution()) {
                            billExeOrProcinst = entity.getParent();
                            break;
                        }
                    }
                    if (billExeOrProcinst != null) {
                        logger.info(String.format("billExeOrProcinst[%s]", billExeOrProcinst.getId()));
                        Long procdefId = billExeOrProcinst.getProcessDefinitionId();
                        // The model is loaded for the chosen execution's definition within the
                        // root instance, and its main process supplies the configured exception
                        // operations.
                        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId, procinstId);
                        List<BillExceptionOp> exceptionOps = bpmnModel.getMainProcess().getBillExceptionOp();
                        StringBuilder bf = new StringBuilder();
                        if (exceptionOps != null && !exceptionOps.isEmpty()) {
                            // The stored exception operation for this bill operation is looked up.
                            // Only when it exists and is non-empty are the exception operations
                            // walked, and the method then returns without completing any task,
                            // even if no entry matched.
                            ProcessDefinitionInfoEntity infoEntity = commandContext.getProcessDefinitionInfoEntityManager().findBillExceptionOperation(procdefId, bpmnModel.getMainProcess().getId(), opreation);
                            String infoEntityOperation = null;
                            if (infoEntity != null && WfUtils.isNotEmpty(infoEntityOperation = infoEntity.getOperation())) {
                                for (BillExceptionOp op : exceptionOps) {
                                    bf.append(op.getOper()).append('-').append(op.getOpername());
                                    // The action comes from procaction. "terminate" abandons the
                                    // instance, and "processdelete" deletes all of its runtime
                                    // data. "procinstiddelete" and "billdelete" apply only when
                                    // the execution's entity number equals the op's bill number,
                                    // and both run BillBackOrProcessTerminateCmd, with true and
                                    // false respectively.
                                    if (op.getOper().equals(infoEntityOperation) && "terminate".equalsIgnoreCase(op.getProcaction())) {
                                        Map<String, Object> opInfo = EntityMetadataCache.getDataEntityOperate(entityNumber, op.getOper());
                                        if (opInfo != null && !opInfo.isEmpty()) {
                                            Map<String, String> name = (Map<String, String>) opInfo.get("name");
                                            if (name != null && !name.isEmpty()) {
                                                //终止流程
                                                ILocaleString bill = WfUtils.getPromptWordLocaleString("单据", "AddressProcessJobHandler_11", "bos-wf-engine");
                                                // The termination cause joins the localized word for
                                                // bill with the operation name in the zh_CN, zh_TW
                                                // and en_US locales; the exception event is the
                                                // operation number.
                                                ILocaleString cause = WfUtils.getMultiLangValue(bill.get(Locale.SIMPLIFIED_CHINESE.toString()) + name.get(Locale.SIMPLIFIED_CHINESE.toString()),
                                                        bill.get(Locale.TRADITIONAL_CHINESE.toString()) + name.get(Locale.TRADITIONAL_CHINESE.toString()),
                                                        bill.get(Locale.US.toString()) + name.get(Locale.US.toString()));
                                                Map<String, Object> param = new HashMap<>();
                                                param.put("exceptionEvent", op.getOper());
                                                // Termination runs as a separate command through the
                                                // command executor, and only when the operation
                                                // metadata has a non-empty name map.
                                                commandContext.getProcessEngineConfiguration().getCommandExecutor().execute(new AbandonProcessCmd(procinstId, cause, "billExcepAbort", param));
                                            }
                                            bf.append(String.format(ResManager.loadKDString("匹配例外终止操作[%s]", "AddressProcessJobHandler_39", "bos-wf-engine", new Object[0]), opreation));
                                        }
                                        continue;
                                    } else if (op.getOper().equals(infoEntityOperation) && "processdelete".equalsIgnoreCase(op.getProcaction())) {
                                        commandContext.getProcessEngineConfiguration().getCommandExecutor().execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(procinstId));
                                        bf.append(String.format(ResManager.loadKDString("匹配例外删除操作[%s]", "AddressProcessJobHandler_40", "bos-wf-engine", new Object[0]), opreation));
                                        continue;
                                    } else if (billExeOrProcinst.getEntityNumber() != null && billExeOrProcinst.getEntityNumber().equals(op.getBillnumber()) && op.getOper().equals(infoEntityOperation) && "procinstiddelete".equals(op.getProcaction())) {
                                        new BillBackOrProcessTerminateCmd(billExeOrProcinst, entityNumber, WfUtils.getPromptWordLocaleString("单据例外", "AddressProcessJobHandler_60", "bos-wf-engine"), true, op.getOper()).execute(commandContext);
                                        bf.append(String.format(ResManager.loadKDString("匹配例外回退业务流或终止[%s]", "AddressProcessJobHandler_46", "bos-wf-engine", new Object[0]), opreation));
                                        continue;
                                    } else if (billExeOrProcinst.getEntityNumber() != null && billExeOrProcinst.getEntityNumber().equals(op.getBillnumber()) && op.getOper().equals(infoEntityOperation) && "billdelete".equals(op.getProcaction())) {
                                        new BillBackOrProcessTerminateCmd(billExeOrProcinst, entityNumber, WfUtils.getPromptWordLocaleString("单据例外", "AddressProcessJobHandler_60", "bos-wf-engine"), false, op.getOper()).execute(commandContext);
                                        bf.append(String.format(ResManager.loadKDString("删除单据实例[%s]", "AddressProcessJobHandler_61", "bos-wf-engine", new Object[0]), opreation));
                                        continue;
                                    }
                                    bf.append(String.format(ResManager.loadKDString("不匹配例外操作[%s]", "AddressProcessJobHandler_41", "bos-wf-engine", new Object[0]), opreation));
                                }
                                return;
                            }

                        }
                    }
                }
                // When no exception operation applied, the bill's pending tasks are tried for
                // completion.
                TaskEntityManager taskMgr = commandContext.getProcessEngineConfiguration().getTaskEntityManager();
                List<TaskEntity> tasks = taskMgr.findTasksByBusinessKey(businessKey);
                String msg = "find Task by businessNo[" + businessKey + "] ,and value exist[" + (tasks != null ? tasks.size() : 0) + "]";
                completeTasks(tasks, commandContext, entityNumber, businessKey, opreation, variables, job);
                // With no tasks and the bill itself gone, the business-flow relation data is
                // removed.
                if ((tasks == null || tasks.isEmpty()) && !WfUtils.exist(entityNumber, businessKey)) {
                    //任务不存在，并且单据也不存在
                    BizFlowUtil.deleteBizRelationData(commandContext, businessKey);
                }
            }
        }
    }

    /**
     * Walks the source bill ids in the set's iteration order and stops at the first circulate
     * relation whose trace number is non-empty. That number is stored as "biztraceno"; if none is
     * found, variables is left unchanged.
     */
    private void setSrcBillBizTraceNo(CommandContext commandContext, Map<String, Object> variables, Set<String> srcBillIds) {
        for (String billId : srcBillIds) {
            QFilter[] filters = new QFilter[]{new QFilter("businesskey", "=", billId)};
            List<CirculateRelationEntity> relations =
                    commandContext.getCirculateRelationEntityManager().findByQueryFilters(filters, "biztraceno", null);
            // Only the first relation of each source bill is inspected.
            if (!relations.isEmpty()) {
                String bizTraceNo = relations.get(0).getBizTraceNo();
                if (WfUtils.isNotEmpty(bizTraceNo)) {
                    variables.put("biztraceno", bizTraceNo);
                    return;
                }
            }
        }
    }

    /**
     * Handles address-message statuses. A failed earlier address message causes this job to be
     * discarded, while a running one throws KDException so this job fails instead of racing it.
     * Any other status returns without action.
     */
    private void handleAddressMsg(CommandContext commandContext, ProcessStatusEnum status, JobEntity job, String businessKey) {
        if (status.isAddressMsgSuspend()) {//寻址消息出错
            removeSameJob(commandContext, job, ResManager.loadKDString("同一个流程同一个操作的前一个流程寻址消息出错,重复的消息丢弃,请人工处理!", "AddressProcessJobHandler_17", "bos-wf-engine", new Object[0]));

        } else if (status.isAddressMsgRunning()) { //寻址消息正在运行当中，等待之前的消息执行完后再执行本消息
            throw new KDException(WFErrorCode.addressMsgAddJobException(), new Object[]{businessKey});
        }
    }

    /**
     * 将异步job设置为独占模式
     */
    private void updateAsyncJob(CommandContext commandContext, JobEntity job) {
        // The job is read again by id, and the exclusive flag is updated on that copy; a job no
        // longer found is ignored.
        JobEntity findedJob = commandContext.getJobEntityManager().findById(job.getId());
        if (findedJob != null) {
            findedJob.setExclusive(true);
            commandContext.getJobEntityManager().update(findedJob);
        }
    }

    /**
     * ModifyWorkflowBillNoCmd runs once, on the first task. Each non-audit task is then completed
     * if its node's entity equals entityNumber, ignoring case, and its comma-separated operations
     * contain the operation. For example, "submit,audit" with "audit" matches, while "submit,
     * audit" with "audit" does not, because of the space. More than one task can be completed, and
     * every task that does not match is reported.
     */
    private void completeTasks(List<TaskEntity> tasks, CommandContext commandContext, String entityNumber, String businessKey,
                               String operation, Map<String, Object> variables, JobEntity job) {
        if (tasks != null && !tasks.isEmpty()) {
            TaskEntity taskEntity = tasks.get(0);
            ModifyWorkflowBillNoCmd cmd = new ModifyWorkflowBillNoCmd(taskEntity);
            cmd.execute(commandContext);
            //包含多个待办,哪一个任务满足流转条件执行
            boolean hasSuitableTask = false;
            for (TaskEntity task : tasks) {
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
                UserTask userTask = (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
                //跳过签审节点
                if (userTask instanceof AuditTask) {
                    continue;
                }
                // entityNumber is never null here, because execute rejected empty entity numbers
                // before addressing.
                boolean continueFlow = userTask != null && entityNumber.equalsIgnoreCase(userTask.getEntityNumber())
                        && userTask.getOperationStr() != null
                        && Arrays.asList(userTask.getOperationStr().split(",")).contains(operation);
                logger.info("continueFlow is [" + continueFlow + "],the operation of node[" + (userTask != null ? userTask.getName() : "") + "] is [" +
                        (userTask != null ? userTask.getOperationStr() : "") + "],and operation parameter is [" + operation + "]");
                if (continueFlow) {
                    if (variables == null) {
                        variables = new HashMap<>();
                    }
                    // The operation metadata gives a localized name, copied item by item into a
                    // LocaleString, and a number taken from "key". When the metadata or its name
                    // is missing, the name stays empty and the number stays null.
                    Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(task.getEntityNumber(), operation);
                    String number = null;
                    ILocaleString name = new LocaleString();
                    if (operate != null && !operate.isEmpty()) {
                        if ((operate.get("name") != null)) {
                            Map<String, String> operateName = (Map<String, String>) operate.get("name");
                            for (Map.Entry<String, String> entry : operateName.entrySet()) {
                                name.setItem(entry.getKey(), entry.getValue());
                            }
                            number = (String) operate.get("key");
                        }
                    }
                    boolean firstNode = BpmnModelUtil.isFirstNodeByModel(userTask);
                    // On a first node completed by someone other than the starter, the assignee
                    // becomes "user(代starter)", as a plain string and as a per-language
                    // LocaleString over the supported languages.
                    if (firstNode) {
                        String userId = RequestContext.get().getUserId();
                        if ((userId != null) && (!userId.equalsIgnoreCase(String.valueOf(task.getStarterId())))){
                            String userName = null;
                            ILocaleString userNameFormat = ParticipantHelper.getParticipantDisplayInfo(task, Long.valueOf(userId));
                            //取不到时，兜底
                            userName = RequestContext.get().getUserName();

                            String startName = null;
                            ILocaleString startNameFormat = task.getStartNameFormat();
                            String displayInfo = null;
                            ParticipatantModel participantModel = userTask.getParticipant();
                            if (participantModel != null) {
                                displayInfo = participantModel.getDisplayInfo();
                            }

                            if (WfUtils.isNotEmpty(displayInfo)) {
                                startNameFormat = ParticipantHelper.getParticipantDisplayInfo(task, task.getStarterId());
                            }

                            startName = (task.getStartName()).getLocaleValue();
                            variables.put("assignee", String.format(ResManager.loadKDString("%1$s(代%2$s)", "AddressProcessJobHandler_18",
                                    "bos-wf-engine", new Object[0]), userName, startName));

                            ILocaleString assigneeFormat = new LocaleString();
                            for (Lang lang : WfUtils.getSupportLangs()) {
                                String userNameLang = userNameFormat.get(lang.toString());
                                String startNameLang = startNameFormat.get(lang.toString());

                                assigneeFormat.put(lang.toString(), String.format(ResManager.loadKDString("%1$s(代%2$s)", "AddressProcessJobHandler_18",
                                        "bos-wf-engine", new Object[0]), userNameLang, startNameLang));
                            }
                            variables.put("assigneeFormat", assigneeFormat);
                        }
                    }
                    variables.put("auditName", name);
                    variables.put("auditNumber", number);
                    // The incoming lower-case "auditmessage" is parsed when it is JSON. An empty
                    // map such as "{}" becomes null and then falls back to the operation name, and
                    // a parse failure keeps the raw value. The result is stored as "auditMessage".
                    Object auditMessageObj = variables.get("auditmessage");
                    if (null != auditMessageObj && WfUtils.isJSONFormat(auditMessageObj)) {
                        try {
                            Map auditMessageMap = (Map) SerializationUtils.fromJsonString(auditMessageObj.toString(), Map.class);
                            if (auditMessageMap.isEmpty()) {
                                auditMessageObj = null;
                            } else {
                                auditMessageObj = auditMessageMap;
                            }
                        } catch (Exception e) { //不需要抛出异常，auditMessage会兜底
                            logger.info(e.getMessage());
                        }
                    }
                    if (WfUtils.isEmptyString(auditMessageObj)) {
                        auditMessageObj = name;
                    }
                    variables.put("auditMessage", auditMessageObj);
                    ProcessEngineConfigurationImpl procEngineCfg = commandContext.getProcessEngineConfiguration();
                    TaskHelper taskHelper = procEngineCfg.getTaskHelper();
                    hasSuitableTask = true;
                    // The sensitive-field key combines the business key and the task definition
                    // key, and the infos are computed only if the caller did not already supply
                    // that key.
                    String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(), task.getTaskDefinitionKey());
                    if ((variables != null) && (variables.get(buildSensitiveFieldKey) == null)) {
                        getSensitiveFieldInfos(task, variables);
                    }
                    // Back-to-reject variables are added before completion, so complete receives
                    // them with the rest of the map.
                    taskHelper.wrapBackToRejectVariables(commandContext, task, variables, bpmnModel, userTask);
                    procEngineCfg.getTaskService().complete(task.getId(), null, variables);

                    dispatchHandingEvent(commandContext,
                            String.format(ResManager.loadKDString("执行现有任务[%s]", "AddressProcessJobHandler_5", "bos-wf-engine", new Object[0]), task.getId()), task.getTaskDefinitionKey(), task.getExecutionId(), task.getProcessInstanceId(),
                            task.getProcessDefinitionId(), task.getBusinessKey(), job.getId(), job.getEntityNumber());
                } else {
                    dispatchHandingEvent(commandContext, String.format(ResManager.loadKDString("已经有流程在运行，现有任务[%1$s]不符合条件操作[%2$s]", "AddressProcessJobHandler_6", "bos-wf-engine", new Object[0]), task.getId(), operation),
                            task.getTaskDefinitionKey(), task.getExecutionId(), task.getProcessInstanceId(), task.getProcessDefinitionId(), task.getBusinessKey(), job.getId(), job.getEntityNumber());
                }
            }
            // No matching task: when operations are not delay-triggered, the job is only marked
            // exclusive and logged.
            if (!hasSuitableTask && WfConfigurationUtil.isNotDelayTriggerOperation()) {
                updateAsyncJob(commandContext, job);
                logger.info(String.format("cannot find suitable task for execute[%s-%s-%s]", entityNumber, businessKey, operation));
            }
        } else {

            logger.info("no task is found,may be the process is in continuing!");
            // With no tasks at all, non-delayed mode marks the job exclusive. Delayed mode throws
            // AddressingProcessException, which execute turns into a handling event.
            if (WfConfigurationUtil.isNotDelayTriggerOperation()) {
                updateAsyncJob(commandContext, job);
            } else {
                throw new AddressingProcessException(WFErrorCode.processInContinuingFlow(), new String[]{businessKey});
            }
        }
    }

    /**
     * Depends on "auditNumber", which completeTasks sets just before this call, and returns early
     * without it or without the bill. The command's "sensitiveFieldInfos" JSON list is read, and
     * each entry flagged isSensitiveChange that has a non-empty params.changkey is stored whole,
     * as JSON, under that changkey.
     */
    private void getSensitiveFieldInfos(TaskEntity task, Map<String, Object> variables) {
        String decOptionNumber = (String) variables.get("auditNumber");
        if (WfUtils.isNotEmpty(decOptionNumber)) {
            String businessKey = task.getBusinessKey();
            String entityNumber = task.getEntityNumber();
            DynamicObject dataEntity = WfUtils.findBusinessObject(businessKey, entityNumber);
            if (dataEntity == null) {
                return;
            }
            // The command context is taken from the thread's Context rather than passed in, so
            // this must run inside an active command.
            CommandContext commandContext = Context.getCommandContext();
            Map<String, Object> map =
                    new EnterSensitiveFieldChangeCmd(task.getEntityNumber(), new DynamicObject[] {dataEntity}, decOptionNumber, null, task.getCategory(), true).execute(commandContext);

            if (!map.isEmpty()) {
                String sensitiveFieldInfosStr = (String) map.get("sensitiveFieldInfos");
                if (WfUtils.isNotEmpty(sensitiveFieldInfosStr)) {
                    List<Map<String, Object>> sensitiveFieldInfos =
                            (List<Map<String, Object>>) SerializationUtils.fromJsonString(sensitiveFieldInfosStr, List.class);
                    for (Map<String, Object> sensitiveFieldInfo : sensitiveFieldInfos) {
                        if ((Boolean) sensitiveFieldInfo.get("isSensitiveChange")) {
                            Map<String, Object> params = (Map<String, Object>) sensitiveFieldInfo.get("params");
                            if (params != null && !params.isEmpty()) {
                                String changkey = (String) params.get("changkey");
                                if (WfUtils.isNotEmpty(changkey)) {
                                    variables.put(changkey, SerializationUtils.toJsonString(sensitiveFieldInfo));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
