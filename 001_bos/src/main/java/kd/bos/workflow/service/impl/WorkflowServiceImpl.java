/*
 * Acts as the workflow and event-center facade: it starts processes for bills, raises events,
 * withdraws bills, and handles tasks, comments, add-signs and process definitions. Many methods
 * first call assertInServiceAndLog, which logs the call and throws when the workflow may not run.
 * Many read-only methods catch that specific error and return an empty value, zero or null
 * instead. The engine's runtime, task, repository, history and management services are filled in
 * lazily by init(), and the getters re-run it while a field is null. Trigger methods insert job
 * entities and register transaction commit listeners that send the jobs to the message queue when
 * the transaction ends.
 */
package kd.bos.workflow.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.AssignPersonUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BillSummaryRebuildUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.runtime.GetNextUseableUserTaskNodeUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.TryTriggerProcessTask;
import kd.bos.workflow.service.WorkflowService;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Serves both the workflow API and the event-center API from one object. The engine services are
 * cached in instance fields, and several methods reassign those fields from their getters before
 * use, so the fields also reflect the last successful lookup.
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {

    /**
     * Log label passed as the first argument to assertInServiceAndLog by every event-trigger entry
     * point. It is declared as Object because the logger only formats it.
     */
    private static final Object TRIGGEREVENTSUBSCRIPTJOB = "triggerEventSubscribeJobs";

    private static final String NUMBER = "number";

    /**
     * Log label shared by batchCompleteCompositeTasks and by every completeTask overload, so all
     * their log lines carry the same method name.
     */
    private static final Object COMPLETETASK = "completeTaskInvoke";

    private static final String SUBJECTLIKESQL = " and ( b.fsubject like ? ) ";

    private static final String NAME = "name";

    private static final String NODEID = "nodeId";

    private static final String NEXTNODE = "nextNode";

    private static final String CONTENT = "content";

    private static final String EMPTYALLOW = "emptyallow";

    private static final String AFTERASSIGNNODE = "afterAssignNode";

    private static final String DATAENTITY = "dataentity";

    /**
     * Form id that getAllowPersonListShowParameter puts on the participant picker after building
     * it from a plain user list parameter.
     */
    private static final String WF_TASKNODEHANDLERLISTF7 = "wf_tasknodehandlerlistf7";

    /**
     * Value of the externalUserType custom parameter on the participant picker.
     */
    private static final String ALLINSTANCE = "all";

    private static final Object BATCHWITHDRAW = "bathWithdraw";

    /**
     * Order-by template for the definition and scheme lookups; String.format(ORDER_BY_DESC, "id")
     * gives "id DESC", which puts the newest row first.
     */
    private static final String ORDER_BY_DESC = "%s DESC";

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Filled together with the other four service fields by init(). They stay null until the first
     * getter call, and some methods read them directly without going through a getter.
     */
    private RuntimeService runtimeService;

    private TaskService taskService;

    private RepositoryService repositoryService;

    private HistoryService historyService;

    private ManagementService managementService;

    /**
     * Per-thread re-entry guard for rebuildAllMetadataOfBillSummaryCfg. It is created in the
     * static block at the end of the class.
     */
    private static final ThreadLocal<String> threadLocalForWfs;

    /**
     * Lazy getter: while the field is null it runs init(), then throws workflowEngineUnStarted if
     * the field is still null. The four getters that follow repeat the same two checks for their
     * own field.
     */
    @Override
    public RuntimeService getRuntimeService() {
        if (runtimeService == null) {
            init();
        }
        if (runtimeService == null) {
            throw new KDException(WFErrorCode.workflowEngineUnStarted());
        }
        return runtimeService;
    }

    @Override
    public RepositoryService getRepositoryService() {
        if (repositoryService == null) {
            init();
        }
        if (repositoryService == null) {
            throw new KDException(WFErrorCode.workflowEngineUnStarted());
        }
        return repositoryService;
    }

    @Override
    public HistoryService getHistoryService() {
        if (historyService == null) {
            init();
        }
        if (historyService == null) {
            throw new KDException(WFErrorCode.workflowEngineUnStarted());
        }
        return historyService;
    }

    @Override
    public TaskService getTaskService() {
        if (taskService == null) {
            init();
        }
        if (taskService == null) {
            throw new KDException(WFErrorCode.workflowEngineUnStarted());
        }
        return taskService;
    }

    @Override
    public ManagementService getManagementService() {
        if (managementService == null) {
            init();
        }
        if (managementService == null) {
            throw new KDException(WFErrorCode.workflowEngineUnStarted());
        }
        return managementService;
    }

    /**
     * Runs init() only when runtimeService is unset, then asks the default engine for any service
     * type. There is no null check after that, unlike the typed getters.
     */
    @Override
    public <T> T getService(Class<T> clazz) {
        if (runtimeService == null) {
            init();
        }
        return ProcessEngines.getDefaultProcessEngine().getService(clazz);
    }

    /**
     * Casts the default engine's configuration to the implementation class to read its message
     * channel configs. It does not call init(), so it relies on the engine having been started
     * elsewhere.
     */
    @Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        return ((ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration()).getMessageServiceConfigs();
    }

    /**
     * Throws workflowEngineNotConfiguration before touching the engine when the workflow may not
     * run. Otherwise it starts the process engines if needed and copies the five services into the
     * instance fields.
     */
    protected void init() {
        boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
        if (!canRunWf) {
            throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
        }
        try {
            // Engine start-up happens once; later calls only re-read the services from the default
            // engine.
            if (!ProcessEngines.isInitialized()) {
                ProcessEngines.init();
            }
            this.repositoryService = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
            this.runtimeService = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
            this.historyService = ProcessEngines.getDefaultProcessEngine().getHistoryService();
            this.taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
            this.managementService = ProcessEngines.getDefaultProcessEngine().getManagementService();
            this.logger.debug("success to fetch relative service.");
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, WFErrorCode.engineStartErrored(), e.getMessage());
        }
    }

    /**
     * Creates the plugin class by name through TypesContainer and calls the named method
     * reflectively with the given arguments, returning what the method returns.
     */
    public Object invokeBizPlugin(String clazz, String method, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        logger.info(String.format("invoke biz plugin: %s %s", clazz, method));
        Object obj = TypesContainer.createInstance(clazz);
        Object result = false;
        try {
            // MethodUtils picks a method matching the runtime argument types. The initial false is
            // returned only if this call returns false itself.
            result = MethodUtils.invokeMethod(obj, method, args);
        } catch (Exception e) {
            logger.error(String.format("Invoke %s's %s Error! %s %s", obj, method, e.getMessage(),
                    WfUtils.getExceptionStacktrace(e)));
            // When the target method itself threw, its own exception is unwrapped and rethrown as
            // a KDBizException with code wf.invokeBizPlugin, so the caller sees the plugin's
            // message, not the reflection wrapper.
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException)e;
                Throwable t = ite.getTargetException();
                throw new KDBizException(t, new ErrorCode("wf.invokeBizPlugin", "%s"), t.getMessage());
            }
            // Lookup and access failures, such as a missing method, are rethrown unchanged,
            // matching the checked exceptions this method declares.
            throw e;
        }
        return result;
    }

    /**
     * Same reflective call as invokeBizPlugin for event plugins. It differs only in the log text
     * and in the bec.invokeEventPlugin error code used when the target method throws.
     */
    public Object invokeEventPlugin(String clazz, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        logger.info(String.format("invoke evt plugin: %s %s", clazz, methodName));
        Object obj = TypesContainer.createInstance(clazz);
        Object result = false;
        try {
            result = MethodUtils.invokeMethod(obj, methodName, args);
        } catch (Exception e) {
            logger.error(String.format("Invoke %s's %s Error!(evt) %s %s", obj, methodName, e.getMessage(),
                    WfUtils.getExceptionStacktrace(e)));
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException)e;
                Throwable t = ite.getTargetException();
                throw new KDBizException(t, new ErrorCode("bec.invokeEventPlugin", "%s"), t.getMessage());
            }
            throw e;
        }
        return result;
    }

    /**
     * Reflective call used for expression parsing. A target-method failure becomes a
     * KDBizException with code wf.invokeParseExpression.
     */
    public Object invokeParseExpression(String clazz, String method, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        logger.info(String.format("invoke parse expression: %s %s", clazz, method));
        Object obj = TypesContainer.createInstance(clazz);
        Object result = false;
        try {
            result = MethodUtils.invokeMethod(obj, method, args);
        } catch (Exception e) {
            logger.error(String.format("Invoke %s's %s Error! %s %s", obj, method, e.getMessage(),
                    WfUtils.getExceptionStacktrace(e)));
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException)e;
                Throwable t = ite.getTargetException();
                throw new KDBizException(t, new ErrorCode("wf.invokeParseExpression", "%s"), t.getMessage());
            }
            throw e;
        }
        return result;
    }

    /**
     * Reflective call for bill-relation methods. A target-method failure becomes a KDBizException
     * with code wf.invokeBillRelationMethod.
     */
    public Object invokeBillRelationMethod(String clazz, String method, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        logger.info(String.format("invoke invokeBillRelationMethod: %s %s", clazz, method));
        Object obj = TypesContainer.createInstance(clazz);
        Object result = false;

        try {
            result = MethodUtils.invokeMethod(obj, method, args);
        } catch (Exception e) {
            logger.error(String.format("Invoke %s's %s Error! %s %s", obj, method, e.getMessage(),
                    WfUtils.getExceptionStacktrace(e)));
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException)e;
                Throwable t = ite.getTargetException();
                throw new KDBizException(t, new ErrorCode("wf.invokeBillRelationMethod", "%s"), t.getMessage());
            }
            throw e;
        }

        return result;
    }

    @Override
    public WFProcess getProcessInfo(DynamicObject bill, String operation) {
        return getRepositoryService().getProcessInfo(bill, operation);
    }

    /**
     * Packs the bill and the operation under the keys "bill" and "operation". The repository's
     * getProcessElements chooses its lookup from the keys present, so the number/version overload
     * below reuses the same method.
     */
    @Override
    public List<WFFlowElement> getProcessElements(DynamicObject bill, String operation) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("bill", bill);
        params.put("operation", operation);

        return getRepositoryService().getProcessElements(params);
    }

    @Override
    public WFProcess getProcessInfo(String number, String version) {
        return getRepositoryService().getProcessInfo(number, version);
    }

    @Override
    public List<WFFlowElement> getProcessElements(String number, String version) {
        Map<String, Object> params = new HashMap<>(2);
        // Keys "number" and "version" select the lookup of a definition by process number and
        // version.
        params.put(NUMBER, number);
        params.put("version", version);

        return getRepositoryService().getProcessElements(params);
    }

    @Override
    public void addNodeTemplate(NodeTemplate template) {
        this.getRepositoryService().addNodeTemplate(template);
    }

    /**
     * Starts a process for one bill identified by id. The bill is loaded only when the variables
     * describe a free flow or a process exists for the entity and operation; otherwise the call
     * only logs.
     */
    @Override
    public void tryTriggerProcess(String billId, String operation, String entityNumber, Map<String, Object> variable) {
        this.logger.info(String.format("tryTriggerProcess,bill[%s],operation[%s],entityNumber[%s]", billId, operation,
                entityNumber));
        // Logs the call, then throws workflowEngineNotConfiguration when the workflow may not run,
        // before any bill is loaded.
        this.assertInServiceAndLog("tryTriggerProcess", billId, operation, entityNumber);
        TryTriggerProcessTask tryTrigger = new TryTriggerProcessTask();
        // A free-flow variable map skips the existing-definition check, because a free flow
        // carries its own model in the variables.
        if (FreeFlowUtil.isFreeFlow(variable) || tryTrigger.existProcess(entityNumber, operation)) {
            DynamicObject obj = WfUtils.findBusinessObject(billId, entityNumber);
            // A missing bill is an error here, whereas having no process is not.
            if (obj == null) {
                throw new KDBizException("no bill exist!");
            }
            DynamicObject[] objs = {obj};
            tryTriggerProcess(objs, operation, variable);
        } else {
            this.logger.info(String.format("no process exist,operation[%s],entityNumber[%s]", operation, entityNumber));
        }

    }

    /**
     * Starts a named process for one bill after three checks: the bill exists, an enabled
     * definition with that key exists, and the bill is not already in a running process.
     */
    @Override
    public void tryTriggerProcessByProcNumber(String businessKey, String processNumber, String entityNumber,
                                              Map<String, Object> variables) {
        this.logger.info(String.format("tryTriggerProcessByProcNumber: entityNumber: %s, businessKey: %s, processNumber: %s",
                entityNumber, businessKey, processNumber));
        this.assertInServiceAndLog("tryTriggerProcessByProcNumber", entityNumber, businessKey, processNumber);

        DynamicObject obj = WfUtils.findBusinessObject(businessKey, entityNumber);
        if (obj == null) {
            throw new KDBizException("no bill exist.");
        }

        // Matches wf_processdefinition rows whose key equals the process number and whose enable
        // field holds "enable".
        QFilter[] filters = new QFilter[]{new QFilter("key", "=", processNumber),
                new QFilter("enable", "=", "enable")};
        if (!QueryServiceHelper.exists("wf_processdefinition", filters)) {
            throw new KDBizException("process does not exist or is not enabled.");
        }

        // Starting a second instance for a business key that is already in process is refused.
        if (this.getRuntimeService().inProcess(businessKey)) {
            throw new KDBizException(String.format("the businessKey %s is already in process.", businessKey));
        }

        DynamicObject[] objs = {obj};
        tryTriggerProcessByProcNumber(objs, processNumber, variables);
    }

    /**
     * Creates process jobs for bills raised by an event inside the current or a new transaction,
     * stores them, and sends them to the queue from a commit listener.
     */
    @Override
    public void tryTriggerProcessByEvent(String entityNumber, String[] billIds, String eventNumber,
                                         Map<String, Object> variables) {
        TXHandle tx = TX.required();
        try {
            JobDAO dao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
            // Reads the runtimeService field directly, not through getRuntimeService(), so an
            // earlier call must already have initialised the field.
            List<JobEntity> jobs = this.runtimeService.tryTriggerProcessByEvent(entityNumber, billIds, eventNumber,
                    variables);
            if ((jobs != null) && (!jobs.isEmpty())) {
                dao.insert(jobs, eventNumber, entityNumber);
                // The queue send is deferred to transaction end so that consumers find the
                // inserted job rows. The rollback flag is not read, so the send runs on either
                // outcome.
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(boolean rollbacked) {
                        JobUtil.sendJobToMQ(jobs);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure marks the transaction for rollback and is logged before being rethrown.
            // The finally block always closes the handle.
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
            throw e;
        } finally {
            tx.close();
        }

    }

    /**
     * Trigger by operation: passes a null process number, so the runtime chooses the definition
     * from the operation.
     */
    @Override
    public void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> variable) {

        this.tryTriggerProcess(objs, operation, null, variable);
    }

    /**
     * Trigger by process number: passes a null operation, so the named definition is used.
     */
    @Override
    public void tryTriggerProcessByProcNumber(DynamicObject[] objs, String processNumber,
                                              Map<String, Object> variables) {
        this.tryTriggerProcess(objs, null, processNumber, variables);
    }

    /**
     * Shared trigger core. It dedupes bills by primary key, lets the job DAO filter them, asks the
     * runtime for jobs, inserts them, and on transaction end records the bills as pending and
     * sends the jobs. A null or empty array only logs.
     */
    private void tryTriggerProcess(DynamicObject[] objs, String operation, String procNumber,
                                   Map<String, Object> variable) {
        // Logs the number of bills rather than the bills themselves, to keep the log line short.
        this.assertInServiceAndLog("tryTriggerProcess", objs == null ? null : objs.length, operation, variable);
        if ((objs == null) || (objs.length == 0)) {
            this.logger.info(String.format("obj is null for [%s]", operation));
            return;
        }

        // Keyed by primary key string, so duplicates collapse: two objects with pk 100 leave one
        // entry, the later one.
        Map<String, DynamicObject> objsMap = new HashMap<>(objs.length);
        for (DynamicObject o : objs) {
            String bill = o.getPkValue().toString();
            objsMap.put(bill, o);
        }

        final List<String> pks = new ArrayList<>(objsMap.keySet());
        // All bills are assumed to share the first bill's entity type, because the entity number
        // is taken from objs[0] only.
        final String entityNumber = objs[0].getDataEntityType().getName();

        JobDAO dao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        // The DAO receives the operation, entity and deduplicated bills and returns the collection
        // that is actually passed to the runtime.
        Collection<DynamicObject> insertObjs = dao.createTableAndFilter(operation, entityNumber, objsMap);

        final RuntimeService rs = this.getRuntimeService();
        if (this.runtimeService != null) {
            List<JobEntity> jobs = rs.tryTriggerProcess(
                    insertObjs.toArray(new DynamicObject[insertObjs.size()]), operation, procNumber, variable);
            if ((jobs != null) && (!jobs.isEmpty())) {
                dao.insert(jobs, operation, entityNumber);

                // After the transaction ends, the bill pks are cached as pending addresses for
                // this entity before the jobs go to the queue. getInProcessDataEntity reads that
                // cache to treat such bills as in process before the engine has picked them up.
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(boolean rollbacked) {
                        WfCacheHelper.putAddressPks(entityNumber, pks);
                        JobUtil.sendJobToMQ(jobs);

                    }

                });
            }
        } else {
            throw new KDException(WFErrorCode.workflowEngineUnStarted());
        }

        objsMap = null;
    }

    /**
     * True when at least one active subscription (FSTATUS '1') is joined to an active event whose
     * number matches. The number is bound as a parameter.
     */
    private boolean existEvent(String evtNumber) {
        final String sql =
                "select feventnumber from t_evt_subscription a INNER JOIN t_evt_event b on a.FEVENT = b.fid " +
                        "where a.FSTATUS = '1' and feventnumber = ? AND b.FSTATUS = '1'";
        List<String> evtNumbers = DB.query(DBRoute.workflow, sql, new Object[] {evtNumber},
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        List<String> evtNumbers = new ArrayList<>(5);
                        while (rs.next()) {
                            evtNumbers.add(rs.getString("feventnumber"));
                        }
                        return evtNumbers;
                    }
                });
        return !evtNumbers.isEmpty();
    }

    /**
     * Entry point for raising an event by number with a JSON payload; it returns a success or fail
     * result instead of throwing. A "custom" event becomes one dispatch job carrying the JSON. Any
     * other event needs businesskey and entityNumber in the JSON and goes through
     * triggerEventSubscribeJobs.
     */
    @Override
    public Object triggerEventSubscribe(String eventNumber, String json) {
        logger.info(String.format("开始执行triggerEventSubscribe：%s", System.currentTimeMillis()));
        this.assertInServiceAndLog(
                TRIGGEREVENTSUBSCRIPTJOB,
                eventNumber,
                json);
        // Collects a human-readable trace of each step. It is logged and stored as the content of
        // the event log in the finally block.
        StringBuilder sb = new StringBuilder();
        TriggerEventResult result = new TriggerEventResult();
        EventLogEntity eventLog = null;
        try {
            // This early return leaves eventLog null, so no event log row is saved for an event
            // that has no active subscription.
            if (!existEvent(eventNumber)) {
                result.setType("fail");
                result.setDesc(String.format(
                        ResManager.loadKDString("没有事件编码为[%s]的事件或者没有启用的服务！", "WorkflowServiceImpl_44", "bos-wf-engine", new Object[0]),
                        eventNumber));
                return result;
            }

            eventLog = EventLogEntityImpl.create();

            // Only type and number are loaded; the type decides between the custom-JSON path and
            // the bill path.
            DynamicObject[] events = BusinessDataServiceHelper.load("evt_event", "type,number",
                    new QFilter[] {new QFilter(NUMBER, "=", eventNumber)});
            if ((null == events) || (events.length < 1)) {

                sb.append(ResManager.loadKDString("找不到编码为【", "WorkflowServiceImpl_36", "bos-wf-engine", new Object[0]))
                        .append(eventNumber)
                        .append(ResManager.loadKDString("】的事件！", "WorkflowServiceImpl_37", "bos-wf-engine", new Object[0]));
                result.setDesc(sb.toString());
                result.setType("fail");
                return result;
            }
            if ("custom".equals(events[0].getString("type"))) {

                sb.append(ResManager.loadKDString("自定义事件【", "WorkflowServiceImpl_25", "bos-wf-engine", new Object[0]))
                        .append(eventNumber)
                        .append(ResManager.loadKDString("】被触发，参数【", "WorkflowServiceImpl_26", "bos-wf-engine", new Object[0]))
                        .append(json)
                        .append("】，");

                this.assertInServiceAndLog(
                        TRIGGEREVENTSUBSCRIPTJOB,
                        eventNumber,
                        json);

                // A custom event needs a payload; an empty JSON returns fail with a plain message.
                if (WfUtils.isEmpty(json)) {
                    result.setType("fail");
                    String info = "has not event source data for[" + eventNumber + "] ! ";
                    result.setDesc(info);
                    logger.info(info);
                    return result;
                }

                ProcessEngineConfigurationImpl impl = (ProcessEngineConfigurationImpl)ProcessEngines
                        .getDefaultProcessEngine().getProcessEngineConfiguration();
                EvtJobManager jobManager = impl.getEvtJobManager();

                List<EvtJobEntity> jobs = new ArrayList<>();
                Map<String, Object> params = new HashMap<>();
                // The parameters describe a JSON event. The same map later yields the event's
                // business key in dealEventShower.
                params.put("eventType", "jsonEvent");
                params.put("eventNumber", eventNumber);
                params.put("json", json);
                EvtJobEntity job = jobManager.createEventDispatchJob(params);

                // The id is assigned before dealEventShower runs, because that method caches the
                // event chain under job.getId().
                Long id = ORM.create().genLongId("evt_job");
                job.setId(id);
                jobs.add(job);

                eventLog.setEventnumber(eventNumber);
                dealEventShower(params, job, sb, "jsonEvent");

                sb.append(ResManager.loadKDString("生成事件分发job【", "WorkflowServiceImpl_27", "bos-wf-engine", new Object[0]))
                        .append(job.getId()).append("】。");

                // Job insertion runs in a required transaction. A failure marks it for rollback
                // and is rethrown to the outer catch, which turns it into a fail result.
                TXHandle tx = TX.required();
                try {
                    // entityNumber and appId from the payload decide which database route the job
                    // row is written to; either may be absent.
                    Map<String, Object> evtData = SerializationUtils.fromJsonString(json, Map.class);
                    sendAndInsertEventJobs("", (String)evtData.get("entityNumber"), jobs, sb, (String)evtData.get("appId"));
                    // The job id is written to the log only after the insert has returned without
                    // error.
                    eventLog.setJobid(id);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                } finally {
                    if (tx != null) {
                        tx.close();
                    }
                }

                result.setType("success");
                return result;
            }

            if (WfUtils.isEmpty(json)) {
                result.setType("fail");
                String errorInfo = ResManager.loadKDString("参数为空！！", "WorkflowServiceImpl_38", "bos-wf-engine", new Object[0]);
                result.setDesc(errorInfo);
                sb.append(errorInfo);
                return result;
            }

            // Non-custom events are bill events, so the payload must name both the bill key and
            // its entity.
            Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
            String businesskey = (String)map.get("businesskey");
            String entityNumber = (String)map.get("entityNumber");
            if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(entityNumber)) {
                result.setType("fail");
                String errorInfo = ResManager.loadKDString("参数错误，没有实体编码（entityNumber）和主键（businesskey）！",
                        "WorkflowServiceImpl_39", "bos-wf-engine", new Object[0]);
                result.setDesc(errorInfo);
                sb.append(errorInfo);
                return result;
            }

            // Success is set before the trigger call. If that call throws, the catch below
            // overwrites the type with fail and records the exception and message.
            result.setType("success");
            this.triggerEventSubscribeJobs(eventNumber, businesskey, entityNumber);

        } catch (RuntimeException e) {
            sb.append(ResManager.loadKDString("出现error，【/r/n", "WorkflowServiceImpl_28", "bos-wf-engine", new Object[0])).append(WfUtils.getExceptionStacktrace(e))
                    .append("/r/n】");
            result.setThrowable(e);
            result.setType("fail");
            result.setDesc(e.getMessage());
        } finally {
            logger.info(String.format("triggerEventSubscribe执行执行完毕：%s", System.currentTimeMillis()));
            logger.info(sb.toString());

            if (null != eventLog) {
                eventLog.setScene("createJobAndSendMQ");
                eventLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(eventLog);
            }
        }

        return result;
    }

    /**
     * Links this job to the chain of events already raised under the current request trace. The
     * job gets its business key and the source trace id. A non-empty chain is cached under the job
     * id, so job.getId() must be set before the call.
     */
    private void dealEventShower(Map<String, Object> params, EvtJobEntity job, StringBuilder sb, String eventType) {
        String traceId = RequestContext.get().getTraceId();
        String[] eventBizKeys = EvtCacheHelper.getSourceEvtsByTrace(traceId);
        String eventBizkey = EventAuxiliaryFactory.getEventAuxiliary(eventType).getEventBizKey(params);

        job.setBizKey(eventBizkey);
        job.setSrcTraceId(traceId);
        // No chain is cached when this trace has raised no earlier events.
        if (eventBizKeys != null && eventBizKeys.length > 0) {
            List<String> eventBizKeyLine = Arrays.asList(eventBizKeys);
            EvtCacheHelper.setSourceEvtsByJob(job.getId(), eventBizKeyLine.toArray(new String[0]));
            sb.append(String.format(ResManager.loadKDString("将事件链路[%1$s]缓存到job[%2$s]上。", "WorkflowServiceImpl_61", "bos-wf-engine", new Object[0]),
                    WfUtils.listToString(eventBizKeyLine, ","), job.getId()));
            // A chain that already contains this event's business key means the event is being
            // raised again within its own chain; this is only logged.
            if (eventBizKeyLine.contains(eventBizkey)) {
                logger.info(String.format("事件链路形成，job[%s],bizKey[%s],line[%s]", job.getId(), eventBizkey,
                        WfUtils.listToString(eventBizKeyLine, ",")));
            }
        }
    }

    /**
     * Loads the bill of the given entity type by primary key and raises the named event for it.
     */
    public void triggerEventSubscribeJobs(String eventNumber, String businessKey, String entityNumber) {
        this.assertInServiceAndLog(
                TRIGGEREVENTSUBSCRIPTJOB,
                eventNumber,
                businessKey,
                entityNumber);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[] {businessKey}, type);
        triggerEventSubscribeJobs(eventNumber, objs);
    }

    @Override
    public void triggerEventSubscribeJobs(DynamicObject[] objs, String operation, Map<String, Object> variable) {
        this.assertInServiceAndLog(
                TRIGGEREVENTSUBSCRIPTJOB,
                objs == null ? null : objs.length,
                operation,
                variable);
        // A null array does nothing. The event number is built as entity and operation joined by a
        // dot, e.g. "bill_a" and "audit" give "bill_a.audit".
        if (objs != null) {
            final String entityNumber = objs[0].getDataEntityType().getName();
            final String eventNumber = String.format("%s.%s", entityNumber, operation);
            triggerEventSubscribeJobs(eventNumber, objs);
        }
    }

    @Override
    public void triggerEventSubscribeJobs(String businessKey, String operation, String entityNumber,
                                          Map<String, Object> variable) {
        this.assertInServiceAndLog(
                TRIGGEREVENTSUBSCRIPTJOB,
                businessKey,
                entityNumber,
                operation,
                variable);
        // Same naming rule as above, then the bill is loaded by key.
        final String eventNumber = String.format("%s.%s", entityNumber, operation);
        triggerEventSubscribeJobs(eventNumber, businessKey, entityNumber);
    }

    /**
     * Builds one entity-event dispatch job for all given bills and inserts it. Any failure is
     * rethrown as a KDBizException, and the event log with the elapsed time is always saved.
     */
    public void triggerEventSubscribeJobs(String eventNumber, DynamicObject[] objs) {

        long begin = System.currentTimeMillis();
        logger.info(String.format("开始执行triggerEventSubscribeJobs：%s", begin));
        StringBuilder sb = new StringBuilder();
        EventLogEntity eventLog = null;
        try {
            eventLog = EventLogEntityImpl.create();

            ProcessEngineConfigurationImpl impl = (ProcessEngineConfigurationImpl)ProcessEngines
                    .getDefaultProcessEngine().getProcessEngineConfiguration();
            EvtJobManager jobManager = impl.getEvtJobManager();
            // The entity comes from the first bill only, and an empty array fails here with an
            // index error.
            String entityNumber = objs[0].getDataEntityType().getName();
            final List<String> pkVals = new ArrayList<>(objs.length);
            String pkVal = "";
            // After the loop pkVal holds the last bill's key; all keys go into pkVals. For pks 1
            // and 2, pkVals is [1, 2] and pkVal is "2".
            for (DynamicObject obj : objs) {
                pkVal = String.valueOf(obj.getPkValue());
                pkVals.add(pkVal);
            }

            // The operation is the text after the first dot: "bill_a.audit" gives "audit". An
            // event number without a dot throws an index error, which the catch below converts.
            String operation = eventNumber.split("\\.")[1];

            eventLog.setEntitynumber(entityNumber);
            eventLog.setBusinesskey(pkVal);
            eventLog.setEventnumber(eventNumber);
            sb.append(ResManager.loadKDString("苍穹事件【", "WorkflowServiceImpl_29", "bos-wf-engine", new Object[0]))
                    .append(eventNumber)
                    .append(ResManager.loadKDString("】被触发，实体编码【", "WorkflowServiceImpl_30", "bos-wf-engine", new Object[0]))
                    .append(entityNumber)
                    .append("】，pk【")
                    .append(WfUtils.listToString(pkVals, ","))
                    .append(ResManager.loadKDString("】，操作【", "WorkflowServiceImpl_31", "bos-wf-engine", new Object[0]))
                    .append(operation)
                    .append("】；");

            Map<String, Object> params = new HashMap<>();
            params.put("eventType", "entityEvent");
            params.put("eventNumber", eventNumber);
            params.put("entityNumber", entityNumber);
            params.put("businesskeys", pkVals);
            params.put("operation", operation);
            EvtJobEntity job = jobManager.createEventDispatchJob(params);
            // Only the last bill's key is stored as the job's business key and in the log; the
            // full list travels in the job parameters.
            job.setBusinessKey(pkVal);
            List<EvtJobEntity> jobs = new ArrayList<>();

            // The same generated id is written to the log and the job, so the two can be matched
            // up.
            Long id = ORM.create().genLongId("evt_job");
            eventLog.setJobid(id);
            job.setId(id);

            dealEventShower(params, job, sb, "entityEvent");
            jobs.add(job);

            sb.append(ResManager.loadKDString("生成事件分发job【", "WorkflowServiceImpl_27", "bos-wf-engine", new Object[0]))
                    .append(id).append("】；");

            // Passes an empty appId because the entity number already determines the route.
            sendAndInsertEventJobs(operation, entityNumber, jobs, sb, "");
        } catch (RuntimeException e) {

            sb.append(ResManager.loadKDString("出现异常，【\r\n", "WorkflowServiceImpl_32", "bos-wf-engine", new Object[0])).append(WfUtils.getExceptionStacktrace(e))
                    .append("\r\n】");
            throw new KDBizException(e, new ErrorCode("triggerEventError", e.getMessage()),
                    String.format(
                            ResManager.loadKDString("触发事件失败：%s", "WorkflowServiceImpl_332", "bos-wf-engine", new Object[0]),
                            e.getMessage()));
        } finally {

            logger.info(sb.toString());

            if (null != eventLog) {
                eventLog.setScene("createJobAndSendMQ");

                // The elapsed time is computed here so it covers the failing path too.
                long end = System.currentTimeMillis();
                logger.info(String.format("执行triggerEventSubscribeJobs执行完成：%s", end));
                sb.append(ResManager.loadKDString("花费时间为：", "WorkflowServiceImpl_54", "bos-wf-engine", new Object[0])).append(
                        end - begin).append("ms.");

                eventLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(eventLog);
            }
        }

    }

    /**
     * Inserts event jobs on a chosen database route and sends them to the queue after the
     * transaction ends. Without a transaction the send happens at once.
     */
    private void sendAndInsertEventJobs(String operation, String entityNumber, List<EvtJobEntity> jobs,
                                        StringBuilder sb, final String appId) throws RuntimeException {
        try {
            EvtJobDAO dao =
                    (EvtJobDAO)TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
            // Route priority: the entity's own route when entityNumber is set, else the
            // application's route when appId is set, else the workflow route.
            String dbRoute = DBRoute.workflow.getRouteKey();
            if (WfUtils.isNotEmpty(entityNumber)) {
                MainEntityType entity = MetadataServiceHelper.getDataEntityType(entityNumber);
                dbRoute = entity.getDBRouteKey();
            } else if (WfUtils.isNotEmpty(appId)) {
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
                dbRoute = appMeta.getAppElement().getDbRoute();
            }
            // A missing entity number is stored as an empty string rather than null.
            dao.insert(jobs, operation, WfUtils.isEmpty(entityNumber) ? "" : entityNumber, dbRoute);
            sb.append(ResManager.loadKDString("jobs入库【", "WorkflowServiceImpl_33", "bos-wf-engine", new Object[0])).append(dbRoute).append("】；");
            // The send is deferred so queue consumers find the committed rows; it runs on either
            // outcome, since the rollback flag is not checked.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    long begin = System.currentTimeMillis();
                    logger.info(String.format("事件中心发送MQ：%s", begin));
                    JobUtil.sendMqDirect(jobs);
                }
            });
        } catch (Exception e) {
            // Matching this exact message treats "no open transaction" as a normal case and sends
            // the jobs directly. Any other failure propagates.
            if ("No transaction exists(ensure call begin before).".equals(e.getMessage())) {
                JobUtil.sendMqDirect(jobs);
            } else {
                throw e;
            }

        }
    }

    /**
     * Replaces the participants of a task under a per-task distributed lock, through the admin
     * transfer path with an empty opinion.
     */
    public void updateParticipant(Long taskId, List<Long> userIds) {
        this.assertInServiceAndLog(
                "updateParticipant",
                taskId,
                userIds);

        try (DLock tlock = DLock.create(String.format("wf/updateparticipant/%s", taskId),
                "updateParticipant[" + taskId + "]").fastMode()) {
            // Waits up to 60,000 ms for the lock. If it is not acquired, the method returns
            // without changing anything and without an error.
            boolean lockSuccess = tlock.tryLock(60 * 1000);
            if (lockSuccess) {
                this.taskService = this.getTaskService();
                // The user ids are passed as one comma-separated string, built with "," as the
                // separator.
                this.taskService.adminTransferTasks(String.valueOf(taskId),
                        WfUtils.listToString(userIds, ","), new LocaleString(""), false);

            }
        }

    }

    /**
     * Any exception, including the not-configured one, is logged and turned into an empty list, so
     * callers never see a failure here.
     */
    @Override
    public List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(String businessKey) {
        try {
            assertInServiceAndLog(
                    "getNextUserTaskNode",
                    businessKey);
            this.logger.info("getNextUserTaskNode 参数： " + "businessKey:" + businessKey);
            List<Map<String, Object>> result = this.getTaskService().getNextUserTaskNode(businessKey);
            this.logger.info("getNextUserTaskNode 结果：" + SerializationUtils.toJsonString(result));
            return result;
        } catch (Exception e) {
            this.logger.error("方法【getNextUserTaskNode】发生异常，堆栈信息：" + WfUtils.getExceptionStacktrace(e));
            return Collections.emptyList();
        }
    }

    /**
     * Completes several composite tasks at once. Each task's variable map gets "terminal" set to
     * "api" when it is empty.
     */
    @Override
    public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables) {

        // The keys are copied to an array first so the loop can put into the same map while
        // iterating.
        final Long[] taskids = variables.keySet().toArray(new Long[0]);
        for (Long taskid : taskids) {
            Map<String, Object> map = variables.get(taskid);
            if (WfUtils.isEmpty((String)map.get("terminal"))) {
                map.put("terminal", "api");
            }
            variables.put(taskid, map);
        }
        this.assertInServiceAndLog(
                COMPLETETASK,
                variables);
        this.getTaskService().batchCompleteCompositeTasks(variables);
    }

    /**
     * Tells callers which bills can be withdrawn. When the workflow is not configured, every bill
     * is reported under "notInProcess" instead of calling the engine.
     */
    @Override
    public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
        try {
            this.assertInServiceAndLog(
                    "canWithdraw",
                    objs);
        } catch (KDException e) {
            // Only the not-configured error gets the fallback map; other KDExceptions propagate.
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                final Map<String, List<String>> notInProcessAndWfCanUnSubmit = new HashMap<>();
                final List<String> pks = new ArrayList<>(10);
                for (DynamicObject o : objs) {
                    pks.add(o.getPkValue().toString());
                }
                notInProcessAndWfCanUnSubmit.put("notInProcess", pks);

                return notInProcessAndWfCanUnSubmit;
            }
            throw e;
        }

        this.taskService = this.getTaskService();
        return this.taskService.canWithdraw(objs);
    }

    /**
     * Withdraws one bill's running process. It returns quietly when the workflow is not configured
     * and does nothing when the bill is not in process.
     */
    @Override
    public void withdraw(DynamicObject obj, String operationName) {

        try {
            this.assertInServiceAndLog(
                    "withdraw",
                    obj);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }
            throw e;
        }

        // The null check comes after the configuration check, so an unconfigured system returns
        // silently even for a null bill.
        if (obj == null) {
            throw new KDException(WFErrorCode.businessKeynullError(),
                    ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0]));
        }
        final String businessKey = obj.getPkValue().toString();
        this.taskService = this.getTaskService();
        this.runtimeService = this.getRuntimeService();
        boolean inProcess = this.runtimeService.inProcess(businessKey);
        if (inProcess) {
            this.taskService.withdrawProcess(businessKey, operationName);
        }
    }

    /**
     * Withdraws many bills and returns a comma-separated list of blocked job ids for bills not
     * found in the executing cache, or "" when there are none.
     */
    @Override
    public String batchWithdraw(DynamicObject[] objs, String operationName) {
        try {
            this.assertInServiceAndLog(
                    BATCHWITHDRAW,
                    objs,
                    operationName);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return "";
            }
            throw e;
        }

        if ((objs != null) && (objs.length != 0)) {

            this.taskService = this.getTaskService();
            this.runtimeService = this.getRuntimeService();

            List<String> notInProcessPks = new ArrayList<>(objs.length);
            List<String> inProcessDyn = new ArrayList<>(objs.length);
            final String entityNumber = objs[0].getDataEntityType().getName();

            // The executing-key cache for the entity gives a fast first split into in-process and
            // other bills.
            String[] businessKeys = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber);
            List<String> businesskeysList = (businessKeys != null) && (businessKeys.length > 0)
                    ? Arrays.asList(businessKeys)
                    : Collections.emptyList();
            for (DynamicObject obj : objs) {
                if (businesskeysList.contains(obj.getPkValue().toString())) {
                    inProcessDyn.add(obj.getPkValue().toString());
                } else {
                    notInProcessPks.add(obj.getPkValue().toString());
                }
            }
            // Bills missing from the cache are checked against wf_execution rows with scope '1';
            // any matches are added to the withdraw list without duplicates. They also stay in
            // notInProcessPks, so they are still checked for job records afterwards.
            if (!notInProcessPks.isEmpty()) {
                final QFilter[] qfilters = new QFilter[] {
                        new QFilter("businessKey", "in", notInProcessPks),
                        new QFilter("scope", "=", '1') };
                DynamicObjectCollection dcon =
                        QueryServiceHelper.query("wf_execution", "businessKey", qfilters);
                if ((dcon != null) && (!dcon.isEmpty())) {
                    for (DynamicObject obj : dcon) {
                        final String bk = obj.getString("businessKey");
                        if (!inProcessDyn.contains(bk)) {
                            inProcessDyn.add(bk);
                        }
                    }
                }
            }

            // The three catch clauses map failures to KDBizException, keeping the error code when
            // there is one.
            try {
                if (!inProcessDyn.isEmpty()) {
                    String[] bks = inProcessDyn.toArray(new String[0]);
                    this.taskService.batchWithdrawProcess(bks, operationName);
                }
            } catch (WFBizException e) {
                this.logger.info("batchWithdraw:" + WfUtils.getExceptionStacktrace(e));
                throw new KDBizException(e.getCause(), WFErrorCode.businessUnknowOperationError(),
                        WfUtils.getExceptionStacktrace(e.getCause()));
            } catch (KDException e) {
                this.logger.info("batchWithdraw:" + WfUtils.getExceptionStacktrace(e));
                String tip = e.getMessage();
                if ((tip != null) && (e.getErrorCode() != null)) {
                    // Strips the error code's message template, formatted with an empty argument,
                    // out of the message so the prefix is not repeated. For example, with a
                    // template "Failed: %s" and a message "Failed: locked", the tip becomes
                    // "locked".
                    tip = tip.replace(String.format(e.getErrorCode().getMessage(), ""), "");
                }
                throw new KDBizException(e, e.getErrorCode(), tip);
            } catch (Exception e) {
                this.logger.info("batchWithdraw:" + WfUtils.getExceptionStacktrace(e));
                throw new KDBizException(e, WFErrorCode.withdrawErrorWithMessage(), e.getMessage());
            }

            // Keys that were not in the executing cache are looked up for queued job records on
            // the entity's route.
            if (!notInProcessPks.isEmpty()) {
                return this.markBlockedBizJob(notInProcessPks, objs[0].getDataEntityType().getDBRouteKey());
            }
            return "";
        } else {
            throw new KDException(WFErrorCode.businessKeynullError(),
                    ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0]));
        }

    }

    /**
     * Returns the ids of t_wf_jobrecord rows whose business key is among the given pks, joined
     * with commas, or "" when there are none or the table does not exist on that route.
     */
    private String markBlockedBizJob(List<String> notInProcessPks, String dbRouteKey) {

        final DBRoute dbRoute = DBRoute.of(dbRouteKey);
        boolean existTable = DB.exitsTable(dbRoute, "t_wf_jobrecord");
        if (!existTable) {
            return "";
        }

        int outer;
        int size = notInProcessPks.size();
        // Batches of at most 100 keys: for 250 keys, 250 % 100 = 50 is not 0, so there are 250 /
        // 100 + 1 = 3 batches.
        int outLoopCount = (size % 100) != 0 ? (size / 100) + 1 : size / 100;
        StringBuilder blockedJobsBuf = new StringBuilder();
        List<String> blockedJobs = new ArrayList<>();
        for (outer = 0; outer < outLoopCount; outer++) {
            String sql = "SELECT fid jobId,FBUSINESSKEY businesskey from t_wf_jobrecord where FBUSINESSKEY in ";

            int start = outer * 100;
            // The last batch stops at size: for 250 keys the batches are [0,100), [100,200) and
            // [200,250).
            int end = ((start + 100) > size) ? size : (start + 100);
            List<String> pks = notInProcessPks.subList(start, end);

            // business keys are bound as parameters instead of being inlined into the SQL
            StringBuilder sb = new StringBuilder();
            List<Object> params = new ArrayList<>();
            sb.append("(");
            if ((pks != null) && (pks.size() > 0)) {
                for (String pk : pks) {
                    sb.append("?").append(",");
                    params.add(pk);
                }
            }
            // Drops the trailing comma of the placeholder list, so three keys give "(?,?,?)". An
            // empty batch cannot occur because each batch holds at least one key.
            sql += sb.toString().substring(0, sb.length() - 1) + ")";

            try (DataSet ds = DB.queryDataSet("wfCanwithdraw", dbRoute, sql, params.toArray());) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    String jobId = String.valueOf(r.getLong("jobId"));
                    blockedJobsBuf.append(jobId).append(",");
                    blockedJobs.add(jobId);
                }
            }
        }
        // The length check guarantees at least "x," before the trailing comma is cut; one job id 5
        // gives "5,", which is returned as "5".
        if ((!blockedJobs.isEmpty()) && (blockedJobsBuf.length() > 1)) {
            return blockedJobsBuf.substring(0, blockedJobsBuf.length() - 1);
        }

        return "";
    }

    /**
     * Returns false when the workflow is not configured, throws for an empty key, and otherwise
     * asks the runtime whether the key is in a process.
     */
    @Override
    public boolean inProcess(String businessKey) {
        try {
            this.assertInServiceAndLog(
                    "inProcess",
                    businessKey);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return false;
            }
            throw e;
        }
        if (WfUtils.isEmpty(businessKey)) {
            throw new KDException(WFErrorCode.businessKeynullError(),
                    ResManager.loadKDString("是否在流程中", "WorkflowServiceImpl_4", "bos-wf-engine", new Object[0]));
        }
        this.runtimeService = this.getRuntimeService();
        return this.runtimeService.inProcess(businessKey);
    }

    /**
     * Filters the given entities down to those in a workflow. It checks, in order, the
     * executing-key cache, the workflow database, pending address pks, and queued job records.
     * When the workflow is not configured it returns an empty array.
     */
    @Override
    public ExtendedDataEntity[] getInProcessDataEntity(ExtendedDataEntity[] dataEntities) {
        try {
            this.assertInServiceAndLog(
                    "getInProcessDataEntity",
                    dataEntities);

            // A null or empty input is returned as-is, without any lookup.
            if ((dataEntities == null) || (dataEntities.length <= 0)) {
                return dataEntities;
            }

            final String entityNumber = dataEntities[0].getDataEntity().getDataEntityType().getName();
            // The executing-key cache must return an array here, because Arrays.asList is applied
            // to it directly.
            String[] businessKeys = WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber);
            List<ExtendedDataEntity> inProcessExtendedDataEntity = new ArrayList<>();
            List<String> businesskeysList = Arrays.asList(businessKeys);

            logger.info(String.format("正在工作流中执行的pk[%s]", WfUtils.listToString(businesskeysList, ",")));
            Map<String, ExtendedDataEntity> notInCacheEntitys = new HashMap<>(dataEntities.length);
            Map<String, ExtendedDataEntity> inCacheEntitys = new HashMap<>(dataEntities.length);
            // Splits the entities by primary key. Keys found in the executing cache go to
            // inCacheEntitys; the rest need further lookups.
            for (ExtendedDataEntity i : dataEntities) {
                String pk = i.getDataEntity().getPkValue().toString();
                if (businesskeysList.contains(pk)) {
                    inCacheEntitys.put(pk, i);
                } else {
                    notInCacheEntitys.put(pk, i);
                }
            }

            if (!notInCacheEntitys.isEmpty()) {
                logger.info(String.format("不在缓存中的pks[%s]", WfUtils.listToString(notInCacheEntitys.keySet(), ",")));
                // The runtime returns the uncached entities that it finds in process. Those it
                // does not return are collected next.
                Collection<ExtendedDataEntity> inWfDbObjs = this.getRuntimeService().getInProcessEntitys(notInCacheEntitys);

                inProcessExtendedDataEntity.addAll(inWfDbObjs);
                List<String> notInCacheAndNotInWfDbPks = new ArrayList<>();
                for (ExtendedDataEntity ei : notInCacheEntitys.values()) {
                    if (!inWfDbObjs.contains(ei)) {
                        notInCacheAndNotInWfDbPks.add(String.valueOf(ei.getDataEntity().getPkValue()));
                    }
                }

                // Pending address pks are the pks cached by tryTriggerProcess's commit listener. A
                // pk counts only if it is neither executing nor found in the workflow database.
                String[] addresspks = WfCacheHelper.getAddressPks(entityNumber);
                List<String> onlyAddressPks = new ArrayList<>();
                if (addresspks.length > 0) {
                    for (String ap : addresspks) {
                        if (!(businesskeysList.contains(ap)) && notInCacheAndNotInWfDbPks.contains(ap)) {
                            onlyAddressPks.add(ap);
                        }
                    }
                    logger.info(String.format("获取还没有过来的寻址消息剔除已经在运行缓存中的[%s]",
                            WfUtils.listToString(onlyAddressPks, ",")));
                } else {
                    // With no pending address pks cached, the bill's own route is queried for job
                    // records, but only when t_wf_jobrecord exists there.
                    String routeKey = dataEntities[0].getDataEntity().getDataEntityType().getDBRouteKey();
                    if (DB.exitsTable(DBRoute.of(routeKey), "t_wf_jobrecord")) {
                        onlyAddressPks = this.getRuntimeService().getInBizJobPks(routeKey, notInCacheAndNotInWfDbPks);
                    }
                    logger.info(String.format("通过查询业务表获取的寻址消息[%s]",
                            WfUtils.listToString(onlyAddressPks, ",")));
                }

                // Pks are mapped back to the caller's entities, and pks not among the inputs are
                // ignored.
                for (String apk : onlyAddressPks) {
                    ExtendedDataEntity ede = notInCacheEntitys.get(apk);
                    if (ede != null) {
                        inProcessExtendedDataEntity.add(ede);
                    }
                }

            }

            // Cached executing entities are still passed through the runtime, which decides which
            // of them stay in the result.
            if (!inCacheEntitys.isEmpty()) {
                inProcessExtendedDataEntity.addAll(this.getRuntimeService().removeOnlyBizFlowEntitys(inCacheEntitys));
            }

            return inProcessExtendedDataEntity.toArray(new ExtendedDataEntity[inProcessExtendedDataEntity.size()]);
        } catch (KDException e) {
            this.logger.info("getInProcessDataEntity error : " + WfUtils.getExceptionStacktrace(e));
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return new ExtendedDataEntity[0];
            }
            throw e;
        }
    }

    /**
     * Returns the current approvers' user ids for a bill. Any KDException, including the one for
     * an empty key below, is logged and gives an empty list.
     */
    public List<Long> getApproverByBusinessKey(String businessKey) {
        try {
            try {
                assertInServiceAndLog(
                        "getApproverByBusinessKey",
                        businessKey);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }

            // This exception is caught by the outer handler, so an empty key yields an empty list
            // rather than an error.
            if (WfUtils.isEmpty(businessKey)) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                        ResManager.loadKDString("获取当前审批人", "WorkflowServiceImpl_5", "bos-wf-engine", new Object[0]));
            }

            this.taskService = this.getTaskService();
            return this.taskService.getApproverByBusinessKey(businessKey);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Returns the latest node comments for a bill. Not-configured gives an empty list, while any
     * other KDException, including an empty key, gives null.
     */
    public List<Comment> getLastNodesComment(String businessKey) {
        try {
            try {
                assertInServiceAndLog(
                        "getLastNodesComment",
                        businessKey);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }

            if (WfUtils.isEmpty(businessKey)) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                        ResManager.loadKDString("获取最近审批记", "WorkflowServiceImpl_6", "bos-wf-engine", new Object[0]));
            }

            this.taskService = this.getTaskService();
            return this.taskService.getGetLastNodesCommentsByBusinesskey(businessKey);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            return null;
        }
    }

    /**
     * Batch form of the above. Not-configured gives an empty map, while a null or empty key list
     * and other KDExceptions give null.
     */
    @Override
    public Map<String, List<Comment>> getLastNodesComments(List<String> businessKeys) {
        try {
            try {
                assertInServiceAndLog(
                        "getLastNodesComment",
                        businessKeys);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyMap();
                }
                throw e;
            }

            if ((null == businessKeys) || businessKeys.isEmpty()) {
                throw new KDException(WFErrorCode.businessKeynullError(),
                        ResManager.loadKDString("获取最近审批记", "WorkflowServiceImpl_6", "bos-wf-engine", new Object[0]));
            }

            this.taskService = this.getTaskService();
            return this.taskService.getGetLastNodesCommentsByBusinesskeys(businessKeys);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            return null;
        }
    }

    /**
     * Returns null when the workflow is not configured; otherwise it reads the task's comments
     * after registering an archive route condition.
     */
    public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
        try {
            this.assertInServiceAndLog(
                    "getCommentsByTaskId",
                    taskId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }
        this.taskService = this.getTaskService();

        // Registers an archive route condition on ftaskid for wf_hicomment before the comment
        // query runs.
        final ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("ftaskid", taskId);
        ArchiveService.create().injectArchiveRouteInfo("wf_hicomment", condition);

        return this.taskService.getCommentsByTaskId(taskId);
    }

    /**
     * Updates task info and participants under a per-task lock. When the lock cannot be had within
     * 60 seconds, nothing is changed and no error is raised.
     */
    public void updateTaskInfoAndParticipant(TaskInfo taskinfo, List<Long> userIds) {
        this.assertInServiceAndLog(
                "updateTaskInfoAndParticipant",
                taskinfo,
                userIds);
        try (DLock tlock = DLock.create(String.format("wf/updatetaskandparticipant/%s", taskinfo.getId()),
                "updateTaskInfoAndParticipant[" + taskinfo.getId() + "]").fastMode()) {
            boolean lockSuccess = tlock.tryLock(60 * 1000);
            if (lockSuccess) {
                this.taskService = this.getTaskService();
                this.taskService.updateTaskInfoAndParticipant(taskinfo, userIds);
            }
        }

    }

    /**
     * Adds a comment under the lock "wf/updatecomment/<taskId>". addCommentWithAttachment uses the
     * same key, so the two serialize against each other for one task.
     */
    public void addComment(Comment comment) {
        this.assertInServiceAndLog(
                "addComment",
                comment);
        try (DLock tlock = DLock.create(String.format("wf/updatecomment/%s", comment.getTaskId()),
                "addComment[" + comment.getTaskId() + "]").fastMode()) {
            boolean lockSuccess = tlock.tryLock(60 * 1000);
            if (lockSuccess) {
                this.taskService = this.getTaskService();
                this.taskService.addComment(comment);
            }
        }

    }

    /**
     * Runs without a lock, unlike the other comment writers in this class.
     */
    @Override
    public void updateTrdRelatedProcComment(String relationValue, Comment comment) {
        this.assertInServiceAndLog(
                "updateTrdRelatedProcComment",
                relationValue,
                comment);
        this.getTaskService().updateTrdRelatedProcComment(relationValue, comment);
    }

    /**
     * Adds a third-party comment under its own per-task lock. A lock timeout silently skips the
     * write.
     */
    @Override
    public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
        this.assertInServiceAndLog(
                "addTrdComment",
                thirdCommentInfo);
        try (DLock tlock = DLock.create(String.format("wf/addtrdcomment/%s", thirdCommentInfo.getTaskId()),
                "addTrdComment[" + thirdCommentInfo.getTaskId() + "]").fastMode()) {
            boolean lockSuccess = tlock.tryLock(60 * 1000);
            if (lockSuccess) {
                this.taskService = this.getTaskService();
                this.taskService.addTrdComment(thirdCommentInfo);
            }
        }

    }

    /**
     * Updates a third-party comment under a per-task lock. A lock timeout silently skips the
     * update.
     */
    @Override
    public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
        this.assertInServiceAndLog(
                "updateTrdComment",
                thirdCommentInfo);
        try (DLock tlock = DLock.create(String.format("wf/updatetrdcomment/%s", thirdCommentInfo.getTaskId()),
                "updateTrdComment[" + thirdCommentInfo.getTaskId() + "]").fastMode()) {
            boolean lockSuccess = tlock.tryLock(60 * 1000);
            if (lockSuccess) {
                this.taskService = this.getTaskService();
                this.taskService.updateTrdComment(thirdCommentInfo);
            }
        }

    }

    /**
     * Same lock and log label as addComment. Attachments, when present, travel as a JSON string
     * under "procAttachInfos".
     */
    public void addCommentWithAttachment(Comment comment, List<Map<String, Object>> attch) {
        this.assertInServiceAndLog(
                "addComment",
                comment);
        try (DLock tlock = DLock.create(String.format("wf/updatecomment/%s", comment.getTaskId()),
                "addComment[" + comment.getTaskId() + "]").fastMode()) {
            boolean lockSuccess = tlock.tryLock(60 * 1000);
            if (lockSuccess) {
                this.taskService = this.getTaskService();
                Map<String, Object> variables = new HashMap<>();
                if ((attch != null) && (!attch.isEmpty())) {
                    variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
                }
                this.taskService.addCommentWithAttachment(comment, variables);
            }
        }

    }

    /**
     * Returns null when the workflow is not configured; otherwise it returns the task for the id.
     */
    public TaskInfo findTaskById(Long taskId) {
        try {
            this.assertInServiceAndLog(
                    "findTaskById",
                    taskId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return null;
            }
            throw e;
        }
        this.taskService = this.getTaskService();
        return this.taskService.getTask(taskId);
    }

    /**
     * Factory methods that hand out fresh comment and approval-record objects, so callers need not
     * depend on the implementation classes.
     */
    @Override
    public Comment createNewComment() {
        return new CommentEntityImpl();
    }

    @Override
    public ThirdCommentInfo createNewTrdComment() {
        return new ThirdCommentInfo();
    }

    @Override
    public IApprovalRecordItem createApprovalRecordItem() {
        return new ApprovalRecordItem();
    }

    /**
     * Pending tasks for a user: no filter SQL, terminal "pc", no parameters and default ordering.
     * Not-configured returns null, and other KDExceptions are logged and rethrown.
     */
    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid) {
        try {
            try {
                assertInServiceAndLog(
                        "getToHandleTasksByUserId",
                        start,
                        limit,
                        uid);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return null;
                }
                throw e;
            }
            this.taskService = this.getTaskService();
            return this.taskService.getTasksDataForApi(start, limit, uid, null, "pc", Collections.emptyList(), "");
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            throw e;
        }

    }

    @Override
    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid,
                                                            Map<String, String> sqlFilterMap) {
        return getToHandleTasksByUserId(start, limit, uid, sqlFilterMap, "");
    }

    /**
     * Builds optional SQL fragments with ? placeholders and a parameter list in matching order.
     * For subject "abc" and billno "B1", the SQL gets the subject LIKE and billno = fragments and
     * params becomes ["%abc%", "B1"].
     */
    @Override
    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid,
                                                            Map<String, String> sqlFilterMap, String orderBy) {
        try {
            try {
                assertInServiceAndLog(
                        "getToHandleTasksByUserId",
                        start,
                        limit,
                        uid,
                        sqlFilterMap);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return null;
                }
                throw e;
            }
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            // sqlFilterMap must not be null, since it is read without a check. Subject matches
            // anywhere in the text.
            if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
                filterSql = " and ( b.fsubject like ? ) ";
                params.add("%" + sqlFilterMap.get("subject") + "%");
            }

            if (WfUtils.isNotEmpty(sqlFilterMap.get("billno"))) {
                filterSql += " and ( a.fbillno = ? ) ";
                params.add(sqlFilterMap.get("billno"));
            }
            if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
                // The entity name matches by prefix only: "exp" becomes "exp%".
                filterSql += " and ( b.fentityName like ? ) ";
                params.add(sqlFilterMap.get("entityName") + "%");
            }
            this.taskService = this.getTaskService();
            // terminalType may be absent, in which case null is passed through.
            return this.taskService.getTasksDataForApi(start, limit, uid, filterSql,
                    sqlFilterMap.get("terminalType"), params, orderBy);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            throw e;
        }
    }

    /**
     * Handled-task overloads mirror the pending ones and use the history query.
     */
    @Override
    public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid,
                                                           Map<String, String> sqlFilterMap) {
        return getHandledTasksByUserId(start, limit, uid, sqlFilterMap, "");
    }

    @Override
    public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid,
                                                           Map<String, String> sqlFilterMap, String orderBy) {
        try {
            try {
                assertInServiceAndLog(
                        "getHandledTasksByUserId",
                        start,
                        limit,
                        uid,
                        sqlFilterMap);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return null;
                }
                throw e;
            }
            String filterSql = "";
            List<Object> params = new ArrayList<>();
            if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
                filterSql = " and ( b.fsubject like ? ) ";
                params.add("%" + sqlFilterMap.get("subject") + "%");
            }

            if (WfUtils.isNotEmpty(sqlFilterMap.get("billno"))) {
                filterSql += " and ( a.fbillno = ? ) ";
                params.add(sqlFilterMap.get("billno"));
            }
            if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
                filterSql += " and ( b.fentityName like ? ) ";
                params.add(sqlFilterMap.get("entityName") + "%");
            }
            // An archiveRouteKey, when given, is registered before the history query runs.
            if (sqlFilterMap.containsKey("archiveRouteKey")) {
                ArchiveService.create().injectArchiveRouteInfo(sqlFilterMap.get("archiveRouteKey"));
            }
            this.taskService = this.getTaskService();
            return this.taskService.getHistoryTasksDataForApi(start, limit, uid, filterSql,
                    sqlFilterMap.get("terminalType"), params, orderBy);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            throw e;
        }

    }

    /**
     * Tasks the user started. The entity name filters FENTRABILLNAME by prefix, and any
     * KDException gives null.
     */
    public DynamicObjectCollection getApplyTasksByStartId(int start, int limit, String uid,
                                                          Map<String, String> sqlFilterMap) {
        try {
            try {
                assertInServiceAndLog(
                        "getApplyTasksByStartId",
                        start,
                        limit,
                        uid,
                        sqlFilterMap);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return null;
                }
                throw e;
            }
            List<Object> params = new ArrayList<>();
            String filterSql = "";

            if (WfUtils.isNotEmpty(sqlFilterMap.get("subject"))) {
                filterSql = " and ( b.fsubject like ? ) ";
                params.add("%" + sqlFilterMap.get("subject") + "%");
            }
            if (WfUtils.isNotEmpty(sqlFilterMap.get("entityName"))) {
                filterSql += " and ( b.FENTRABILLNAME like ? ) ";
                params.add(sqlFilterMap.get("entityName") + "%");
            }
            this.taskService = this.getTaskService();
            return this.taskService.getApplyTasksDataForApi(start, limit, uid, filterSql, params);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            return null;
        }

    }

    /**
     * Not-configured and any other KDException both give an empty map.
     */
    public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeyArr) {
        try {
            try {
                assertInServiceAndLog(
                        "getApproversMapByBusinessKeys",
                        (Object[])businessKeyArr);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyMap();
                }
                throw e;
            }
            this.taskService = this.getTaskService();
            return this.taskService.getApproversMapByBusinessKeys(businessKeyArr);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            return Collections.emptyMap();
        }

    }

    /**
     * Task count for a user and type. Any exception at all is logged with the arguments and gives
     * 0.
     */
    public Long getTaskCountByType(String uid, String type) {
        try {
            try {
                assertInServiceAndLog(
                        "getTaskCountByType",
                        uid,
                        type);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return 0l;
                }
                throw e;
            }
            this.taskService = this.getTaskService();
            return this.taskService.getTaskCenterDataCount(uid, type, null, "", Collections.emptyList());
        } catch (Exception e) {
            logger.info("getTaskCountByType出错，参数：uid=" + uid + "；type=" + type + "；详细信息：" + e.getMessage());
            return 0l;
        }

    }

    /**
     * topCount must be at least 1. The exception thrown below is caught by the outer handler, so a
     * topCount of 0 returns an empty list.
     */
    public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount) {
        try {
            try {
                assertInServiceAndLog(
                        "getToHandleTasksMessage",
                        userId,
                        topCount);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }
            if (topCount < 1) {
                throw new KDException(WFErrorCode.getToHandleTasksMessageError(),
                        ResManager.loadKDString("获取数目topCount < 1", "WorkflowServiceImpl_7", "bos-wf-engine", new Object[0]));
            }
            this.taskService = this.getTaskService();
            return this.taskService.getToHandleTasksMessage(userId, topCount);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            return Collections.emptyList();
        }

    }

    /**
     * Print-ready comments for a bill. Any KDException gives an empty list.
     */
    public List<Map<String, String>> getCommentForPrint(String businessKey) {
        try {
            try {
                assertInServiceAndLog(
                        "getCommentForPrint",
                        businessKey);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }
            this.taskService = this.getTaskService();
            return this.taskService.getCommentForPrint(businessKey);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            return Collections.emptyList();
        }

    }

    /**
     * Maps the approval-record field keys to their localized column captions for print templates;
     * eight entries.
     */
    public Map<String, String> getApprovalRecordMeta() {
        Map<String, String> approvalRecordMeta = new HashMap<>();
        approvalRecordMeta.put("assignee",
                ResManager.loadKDString("审批人", "WorkflowServiceImpl_8", "bos-wf-engine", new Object[0]));
        approvalRecordMeta.put("activityName",
                ResManager.loadKDString("节点名称", "WorkflowServiceImpl_9", "bos-wf-engine", new Object[0]));
        approvalRecordMeta.put("resultName",
                ResManager.loadKDString("审批结果", "WorkflowServiceImpl_10", "bos-wf-engine", new Object[0]));
        approvalRecordMeta.put("message",
                ResManager.loadKDString("审批意见", "WorkflowServiceImpl_11", "bos-wf-engine", new Object[0]));
        approvalRecordMeta.put("time",
                ResManager.loadKDString("审批时间", "WorkflowServiceImpl_12", "bos-wf-engine", new Object[0]));
        approvalRecordMeta.put("throughRule",
                ResManager.loadKDString("审批通过规则", "WorkflowServiceImpl_13", "bos-wf-engine", new Object[0]));
        approvalRecordMeta.put("auditPropName",
                ResManager.loadKDString("任务属性", "WorkflowServiceImpl_40", "bos-wf-engine", new Object[0]));
        approvalRecordMeta.put("userNameFormatter",
                ResManager.loadKDString("参与人显示信息", "WorkflowServiceImpl_52", "bos-wf-engine", new Object[0]));
        return approvalRecordMeta;

    }

    /**
     * One entry per business identify key of the entity, each with its activity name and the
     * caption map. The same caption map instance is shared by all entries.
     */
    public Collection<Map<String, Object>> getPrintMetaEntityNumber(String entityNumber) {
        try {
            try {
                assertInServiceAndLog(
                        "getPrintMetaEntityNumber",
                        entityNumber);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }

            this.taskService = this.getTaskService();
            Collection<Map<String, String>> bizIdentifyKey = this.taskService.getBizIdentifyKeyByEntityNumber(entityNumber);
            List<Map<String, Object>> printMeta = new ArrayList<>(10);
            Map<String, String> meta = this.getApprovalRecordMeta();

            for (Map<String, String> bizKey : bizIdentifyKey) {
                Map<String, Object> map = new HashMap<>();
                map.put("bizIdentifyKey", bizKey.get("bizIdentifyKey"));
                map.put("activityName", bizKey.get("activityName"));
                map.put("printMeta", meta);
                printMeta.add(map);
            }
            return printMeta;
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            return Collections.emptyList();
        }
    }

    public Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String type) {
        return getPrintCommentWithParam(businessKey, type, new HashMap<String, Object>());
    }

    /**
     * Print comments with extra print parameters. Not-configured and other KDExceptions give an
     * empty list.
     */
    public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String type,
                                                                    Map<String, Object> printParam) {
        try {
            try {
                assertInServiceAndLog("getBizIdentifyKeyByEntityNumber", businessKey, type, printParam);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }
            this.taskService = this.getTaskService();
            return this.taskService.getPrintCommentWithParam(businessKey, type, printParam);
        } catch (KDException e) {
            logger.info(e.getStackTraceMessage());
            return Collections.emptyList();
        }

    }

    /**
     * Starts a process instance asynchronously through a signal. The caller's variable map is
     * changed in place.
     */
    @Override
    public void startProcessInstanceByKeyAndVersion(String busId, String processKey, String version,
                                                    Map<String, Object> variables) {
        this.logger.info(String.format("businessObject[%s] is preparing to start process[%s],version is [%s]", busId,
                processKey, version));
        this.assertInServiceAndLog(
                "startProcessInstanceByKeyAndVersion",
                busId,
                processKey,
                version,
                variables);
        if (variables == null) {
            variables = new HashMap<>();
        }
        // The business key is always overwritten with busId, while the initiator is filled from
        // the request user only when absent.
        variables.put("_businessKey_", busId);

        if (variables.get("_initiator_") == null) {
            variables.put("_initiator_", RequestContext.get().getUserId());
        }
        final RuntimeService runtimeService = this.getRuntimeService();
        if (runtimeService != null) {
            runtimeService.signalEventReceivedAsync(processKey, version, variables);
        }
    }

    /**
     * Logs the call before checking configuration, so the call is recorded even when it then
     * throws workflowEngineNotConfiguration. The first argument is the method label and the rest
     * are parameters.
     */
    private void assertInServiceAndLog(Object... args) {
        boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
        dispatchBizInvokeLog(
                args);
        if (!canRunWf) {
            throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
        }
    }

    private void dispatchBizInvokeLog(Object... args) {
        if (args != null) {
            List<Object> params = Arrays.asList(args);
            if ((params != null) && (params.size() > 0)) {
                StringBuilder sb = new StringBuilder();
                // Produces a line such as "OuterInvoke-Method:[inProcess]Params:[123,]". Each
                // parameter is followed by a comma, including the last.
                String s1 = String.format("OuterInvoke-Method:[%s]", params.get(0));
                sb.append(s1).append("Params:[");
                for (int i = 1; i < params.size(); i++) {
                    sb.append(params.get(i)).append(",");
                }
                sb.append("]");
                this.logger.info(sb.toString());
            }
        }
    }

    /**
     * All viewFlowchart overloads funnel into the private five-argument form, filling absent
     * values with null.
     */
    public void viewFlowchart(String pageId, Object billId) {
        viewFlowchart(pageId, billId, null);
    }

    public void viewFlowchart(String pageId, Object billId, OpenStyle style) {
        viewFlowchart(pageId, style, billId, null);
    }

    @Override
    public void viewFlowchart(String pageId, OpenStyle style, Object billId, Long procDefId) {
        viewFlowchart(pageId, style, null, billId, procDefId);
    }

    /**
     * The bill id is converted to a string, and a null id stays null.
     */
    private void viewFlowchart(String pageId, OpenStyle style, String entityNumber, Object billId, Long procDefId) {
        WorkflowFormService.create().viewFlowchart(pageId, entityNumber, billId == null ? null : String.valueOf(billId), style, procDefId);
    }

    @Override
    public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId) {
        viewFlowchart(pageId, null, entityNumber, billId, null);
    }

    @Override
    public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle style) {
        viewFlowchart(pageId, style, entityNumber, billId, null);
    }

    @Override
    public void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object billId, OpenStyle style,
                                              Long procDefId) {
        viewFlowchart(pageId, style, entityNumber, billId, procDefId);
    }

    @Override
    public boolean isUserBelongToRole(Long userId, String roleNumber) {
        return this.getManagementService().isUserBelongToRole(userId, roleNumber);
    }

    @Override
    public DynamicObject[] getModelByAppId(String appId) {
        return this.getRepositoryService().getModelByAppId(appId);
    }

    /**
     * Returns the deploy file as a JSON object with "name" and "content" keys.
     */
    @Override
    public String getDeployModel(long modelId) {
        DeployFile deployFile = this.getRepositoryService().getDeployModel(modelId);
        String name = deployFile.getFileName();
        String content = deployFile.getFileContent();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NAME, name);
        map.put(CONTENT, content);
        return SerializationUtils.toJsonString(map);
    }

    /**
     * Deserializes a deploy package and deploys it, telling the repository whether a wf_model with
     * the first model's key already exists.
     */
    @Override
    public void deployModel(String content) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
        // Primary-key values inside collections are ignored during deserialization.
        serializer.setColloctionIgnorePKValue(true);
        DeployModel deployModel = (DeployModel)serializer.deserializeFromString(content, null);
        // Only the first model's key decides the exists flag, even if the package holds several
        // models.
        DynamicObject model = deployModel.getModels().get(0);
        QFilter filter = new QFilter("key", "=", model.getString("key"));
        boolean exist = QueryServiceHelper.exists("wf_model", new QFilter[] {filter});
        this.getRepositoryService().deployModel(deployModel, exist);
    }

    @Override
    public DynamicObject[] getAllProcessCategory() {
        return this.getRepositoryService().getAllProcessCategory();
    }

    @Override
    public DynamicObject[] getModelByProcessCategoryId(Long processCategoryId) {
        return this.getRepositoryService().getModelByProcessCategoryId(processCategoryId);
    }

    @Override
    public List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        try {
            this.assertInServiceAndLog(
                    "getAllApprovalRecord",
                    businessKey);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return Collections.emptyList();
            }
            throw e;
        }
        // The empty-key check comes after the configuration check, so an unconfigured system
        // returns an empty list even for an empty key.
        if (WfUtils.isEmpty(businessKey)) {
            throw new KDException(WFErrorCode.businessKeynullError(),
                    ResManager.loadKDString("获取单据审批记录", "WorkflowServiceImpl_14", "bos-wf-engine", new Object[0]));
        }
        this.taskService = this.getTaskService();

        // Registers an archive route condition on fbusinessKey for wf_hiprocinst before the
        // approval records are read.
        final ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("fbusinessKey", businessKey);
        ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);

        return this.taskService.queryApprovalRecordForApi(null, businessKey);
    }

    /**
     * Returns 0 when the workflow is not configured; otherwise it returns the id the task service
     * finds for the key and user.
     */
    @Override
    public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        try {
            this.assertInServiceAndLog(
                    "getTaskIdByBusinessKeyAndUserId",
                    businessKey,
                    userId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return 0L;
            }
            throw e;
        }
        this.taskService = this.getTaskService();
        return this.taskService.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
    }

    /**
     * Behaves exactly like taskTransfer with a string opinion. The acting user is the request
     * user, whose id string must parse as a long.
     */
    @Override
    public void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe) {
        this.taskService = this.getTaskService();
        this.taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
                Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), true);
    }

    @Override
    public void taskTransfer(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe) {
        this.taskService = this.getTaskService();
        this.taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
                Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), true);
    }

    @Override
    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe) {
        this.taskService = this.getTaskService();
        this.taskService.taskTransfer(taskId, transfererId, transferOpinion, transferSubscribe,
                Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), true);
    }

    /**
     * The circulating user is the current request user.
     */
    @Override
    public Map<String, Object> taskCirculate(Long taskId, List<Long> userIds, ILocaleString circulationMsg) {
        this.taskService = this.getTaskService();
        return this.taskService.taskCirculation(taskId, userIds, circulationMsg,
                Long.valueOf(RequestContext.get().getUserId()));
    }

    /**
     * Batch circulation takes the sender id from the caller rather than from the request.
     */
    @Override
    public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds,
                                                    Long senderUserId, ILocaleString circulationMsg) {
        this.taskService = this.getTaskService();
        return this.taskService.taskCirculateForBatch(taskIds, circulationUserIds, senderUserId, circulationMsg);
    }

    /**
     * Coordination request with the current request user as owner.
     */
    @Override
    public String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic) {
        this.taskService = this.getTaskService();
        return this.taskService.taskCoordinateRequest(taskId, false, userIds, coordinateMsg,
                Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), isPublic);
    }

    /**
     * Same as above with an explicit owner id instead of the request user.
     */
    @Override
    public String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic,
                                 Long ownerId) {
        this.taskService = this.getTaskService();
        return this.taskService.taskCoordinateRequest(taskId, false, userIds, coordinateMsg, ownerId, isPublic);
    }

    @Override
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
        this.taskService = this.getTaskService();
        return this.taskService.taskCoordinateRequestWithdraw(taskId, coordinaterIds);
    }

    /**
     * Reads one property of a flow element from the model of a running instance. A missing model,
     * a missing element or a failed read gives null; failures are logged.
     */
    @Override
    public Object getNodeProp(Long processInstanceId, String nodeId, String propName) {
        this.repositoryService = this.getRepositoryService();
        BpmnModel model = this.repositoryService.getBpmnModel(null, processInstanceId);
        if (model != null) {
            FlowElement elem = model.getMainProcess().getFlowElement(nodeId);
            if (elem != null) {
                try {
                    return GraphCodecUtils.safeGetPropertyValue(elem, propName);
                } catch (Exception e) {
                    this.logger.error(WfUtils.getExceptionStacktrace(e));
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The multi-language methods delegate straight to ExtractMultiLanguageWordsUtil and add no
     * checks of their own.
     */
    @Override
    public List<Long> getWorkflowMultiLanguageIdsByAppId(String applicationId) {
        return ExtractMultiLanguageWordsUtil.getWorkflowMultiLanguageIds(applicationId);
    }

    @Override
    public Map<String, Object> getWorkflowMultiLanguageWords(Long resourceId) {
        return ExtractMultiLanguageWordsUtil.getMultiLanguageWords(resourceId);
    }

    @Override
    public void applyWorkflowMultiLanguageWords(Map<String, Object> mutiLangDatas) {
        ExtractMultiLanguageWordsUtil.applyMultiLanguageWords(mutiLangDatas);
    }

    @Override
    public Map<String, Object> makeWorkflowMultiLanguagePackage(Map<String, Object> mutiLangDatas) {
        return ExtractMultiLanguageWordsUtil.makeMultiLanguagePackage(mutiLangDatas);
    }

    @Override
    public Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return this.getRuntimeService().getProcInstIdByBusKey(businessKey);
    }

    @Override
    public Map<String, Object> getProcessInstancePropertiesByBusinesskey(String businessKey) {
        return this.getRuntimeService().getProcInstPropertiesByBusKey(businessKey);
    }

    /**
     * Process status per business key. Not-configured gives an empty map; other failures
     * propagate.
     */
    public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        try {
            assertInServiceAndLog(
                    "getBizProcessStatus",
                    (Object[])businessKeys);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return Collections.emptyMap();
            }
            throw e;
        }
        this.runtimeService = this.getRuntimeService();
        return this.runtimeService.getBizProcessStatus(businessKeys);
    }

    /**
     * Reports under "numberHasExit" what the bill-summary config number check returns for the
     * entity key.
     */
    @Override
    public Map<String, Object> checkMetadataNumberUniqueness(String entityKey) {
        final Map<String, Object> map = new HashMap<>();
        map.put("numberHasExit", BillSummaryRebuildUtil.checkBillSummaryCfgNumber(entityKey));
        return map;
    }

    /**
     * A rebuild already running on this thread makes a nested call return at once. Failures are
     * only logged, and the guard is always cleared in finally.
     */
    @Override
    public void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, final String billSummaryCfgNumber) {
        String threadLocalForWfsValue = threadLocalForWfs.get();
        if (WfUtils.isNotEmpty(threadLocalForWfsValue)) {
            return;
        }
        try {
            threadLocalForWfs.set("rebuildAllMetadataOfBillSummaryCfg");
            BillSummaryRebuildUtil.rebuildAllMetadataOfBillSummaryCfg(summaryTplId, billSummaryCfgNumber);
        } catch (Exception e) {
            this.logger.info(e.getMessage());
        }
        finally {
            threadLocalForWfs.remove();
        }
    }

    @Override
    public void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummmaryConfigObject) {
        BillSummaryRebuildUtil.rebuildBillSummaryConfigRuntimeMeta(billSummmaryConfigObject);
    }

    /**
     * The sence argument is not used, and the rule runs with the flag false.
     */
    @Override
    public void applyRuleToExistTask(final Long userId, final Long ruleId, final String sence) {
        getTaskService().executeTaskRule(userId, ruleId, false);
    }

    public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity) {
        return getWfAssignPersons(formId, opKey, dataEntity, Collections.emptyMap());

    }

    /**
     * Returns null when the taskService field is still unset, when the basic check fails, or when
     * the lookup fails with an error other than the five stop-process codes below, which are
     * rethrown.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getWfAssignPersons(String formId, final String opKey, DynamicObject dataEntity,
                                                  Map<String, Object> param) {
        // Reads the field directly, so this works only after some earlier call has initialised the
        // task service.
        if (null != taskService) {
            try {
                boolean isThroughBasicCheck = AssignPersonUtil.basicCheck(formId, opKey);
                if (!isThroughBasicCheck) {
                    return null;
                }
                return taskService.getWfAssignPersons(formId, opKey, dataEntity, param);
            } catch (Exception e) {
                // The five matching codes abort the caller's operation; every other error is only
                // logged.
                if (e instanceof KDBizException) {
                    final KDBizException exception = (KDBizException)e;
                    if (WFErrorCode.stopProcessWhenNextPersonEmptyError().getCode()
                            .equals(exception.getErrorCode().getCode())) {
                        throw e;
                    }
                    if (WFErrorCode.stopProcessWhenAfterPersonStrategyNotSingle().getCode()
                            .equals(exception.getErrorCode().getCode())) {
                        throw e;
                    }
                    if (WFErrorCode.stopProcessWhenAfterPersonStrategyIsEmpty().getCode()
                            .equals(exception.getErrorCode().getCode())) {
                        throw e;
                    }
                    if (WFErrorCode.stopProcessWhenNextPersonEmptyConfigError().getCode()
                            .equals(exception.getErrorCode().getCode())) {
                        throw e;
                    }
                    if (WFErrorCode.stopProcessWhenAfterPersonStrategyNotNodes().getCode()
                            .equals(exception.getErrorCode().getCode())) {
                        throw e;
                    }

                }
                this.logger.error(WfUtils.getExceptionStacktrace(e));
                return null;
            }
        }
        return null;
    }

    /**
     * Returns an empty map when the taskService field has not been initialised yet.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getSensitiveFieldInfo(String entityId, DynamicObject[] dataEntities, String operationKey,
                                                     Map<String, Object> wfVar, String category, boolean fromApi) {
        Map<String, Object> map = new HashMap<>();
        if (null != taskService) {

            map = taskService.enterSensitiveFieldCmd(entityId, dataEntities, operationKey, wfVar, category,
                    fromApi);
        }
        return map;
    }

    /**
     * Reloads the full bill when wfVar has "byIds" set to true and the entity has a key. If
     * loading fails, the given entity is returned.
     */
    @SuppressWarnings("unused")
    private DynamicObject getFullDataEntity(String entityId, DynamicObject dataEntity, Map<String, Object> wfVar) {
        if (wfVar != null && wfVar.get("byIds") != null
                && Boolean.parseBoolean(wfVar.get("byIds").toString()) && dataEntity != null
                && dataEntity.getPkValue() != null) {
            try {
                return WfUtils.findBusinessObject(dataEntity.getPkValue().toString(), entityId);
            } catch (Exception ex) {
                logger.info("get wfmsg:" + WfUtils.getExceptionStacktrace(ex));
                return dataEntity;
            }
        }
        return dataEntity;
    }

    /**
     * Builds the participant picker for the first user task of a definition. The ids and node id
     * travel as strings in the variables map.
     */
    public ListShowParameter getAllowPersonListShowParameter(Long processDefinitionId, Long processInstId,
                                                             DynamicObject dataEntity, CloseCallBack closeCallBack) {
        UserTask userTask = getFirstUserTask(processDefinitionId);
        Map<String, String> variables = new HashMap<>();
        if (WfUtils.isNotEmpty(processDefinitionId)) {
            variables.put("procdefid", processDefinitionId.toString());
        }

        if (WfUtils.isNotEmpty(processInstId)) {
            variables.put("procinstid", processInstId.toString());
        }
        if (userTask != null) {
            variables.put(NODEID, userTask.getId());
        }
        return getAllowPersonListShowParameter(variables, dataEntity, closeCallBack);
    }

    /**
     * Loads the definition's model by id and returns its main process's first user task.
     */
    private UserTask getFirstUserTask(Long processDefinitionId) {
        final BpmnModel bpmnModel = this.getRepositoryService().getBpmnModel(processDefinitionId, null);
        return BpmnModelUtil.getFirstUserTask(bpmnModel.getMainProcess());
    }

    /**
     * Predicts the next user-task nodes for a bill. With a running task, prediction starts from
     * that task's node; otherwise it follows the first-start path.
     */
    public List<Map<String, Object>> getNextUserTaskNodeByModel(DynamicObject dataEntity, String operation,
                                                                String entityNumber) {

        String businessKey = GetNextUseableUserTaskNodeUtil.getBusinessKeyFromBillModel(dataEntity);
        List<Map<String, Object>> result;
        if (WfUtils.isNotEmpty(businessKey)) {
            QFilter filters[] = new QFilter[] { new QFilter("businessKey", "=", businessKey) };
            List<TaskEntity> taskEntities = this.getTaskService().findTasksByFilter(filters);
            // When several tasks exist for the key, only the first one returned is used.
            if (WfUtils.isNotEmptyForCollection(taskEntities)) {
                TaskEntity taskEntity = taskEntities.get(0);
                Map<String, Object> variables = new HashMap<>();
                // Variable values are read from the bill model itself rather than from stored
                // process variables.
                VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
                UserTask userTask = ParticipantRangeUtil.getFlowElement(taskEntity.getProcessDefinitionId(),
                        taskEntity.getProcessInstanceId(), taskEntity.getTaskDefinitionKey(), variableScope);

                result = this.getTaskService().getNextUserTaskNode(userTask, taskEntity, variables);

                return result;
            } else {
                result = getNextUseableNodeInfoForFirstStart(dataEntity, operation, entityNumber, businessKey);
            }
        } else {
            result = getNextUseableNodeInfoForFirstStart(dataEntity, operation, entityNumber, businessKey);
        }

        return result;

    }

    /**
     * For a bill not yet in a process, finds the latest matching definition, steps from its first
     * user task to the next usable node, and lists that node's candidate users. The result has at
     * most one entry.
     */
    private List<Map<String, Object>> getNextUseableNodeInfoForFirstStart(DynamicObject dataEntity, String operation,
                                                                          String entityNumber, String businessKey) {
        List<Map<String, Object>> result;
        result = new ArrayList<>();

        VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
        Map<String, Object> processDefMap = this.getRuntimeService()
                .findFinalLatestProcessDefinitionByEntityType(dataEntity, businessKey, operation, entityNumber);
        if (WfUtils.isNotEmptyForMap(processDefMap)) {
            Object processDefIdObj = processDefMap.get("id");
            if (WfUtils.isNotEmptyString(processDefIdObj)) {
                Long processDefinitionId = Long.parseLong(processDefIdObj.toString());
                UserTask userTask = getFirstUserTask(processDefinitionId);
                // Only the first of the next usable nodes is used.
                List<Map<String, Object>> nextNodes = GetNextUseableUserTaskNodeUtil
                        .getNextUseableUserTaskNode(processDefinitionId, userTask.getId(), dataEntity);
                if (WfUtils.isNotEmptyForCollection(nextNodes)) {
                    Map<String, Object> node = nextNodes.get(0);
                    FlowNode flowNode = (FlowNode)node.get(NEXTNODE);
                    UserTask nextNodeTask = ParticipantRangeUtil.getFlowElement(processDefinitionId, null,
                            flowNode.getId(), variableScope);
                    List<Object> userIds = ParticipantRangeUtil.getTaskDefinitionKeyPersons(nextNodeTask, businessKey,
                            variableScope);
                    ORM orm = ORM.create();
                    QFilter[] qFilters = {new QFilter("id", "in", userIds)};
                    // Candidate users are read from bos_user with id and name only.
                    DynamicObjectCollection users = orm.query("bos_user", "id,name", qFilters);
                    final Map<String, Object> map = new HashMap<>();
                    map.put(NEXTNODE, nextNodeTask);
                    // Nodes of type "SSCApprove" are returned without a user list.
                    if (!"SSCApprove".equals(nextNodeTask.getType())) {
                        map.put("users", users);
                    }
                    result.add(map);
                }
            }
        }
        return result;
    }

    /**
     * The value is not logged, only the instance id and variable name.
     */
    @Override
    public void setProcessInstanceVariable(Long procInstId, String variableName, Object value) {
        this.logger.info(String.format("setProcessInstanceVariable: procInstId: %s, variableName: %s", procInstId,
                variableName));
        this.getRuntimeService().setProcessInstanceVariable(procInstId, variableName, value);
    }

    @Override
    public void setDynPanticipant(Long taskId, List<Map<String, String>> list) {

        this.assertInServiceAndLog("getExecutionByTaskId", taskId, list);
        this.getTaskService().setDynParticipantVari(taskId, list);
    }

    public Map<String, Integer> getTaskCounts(String userId) {
        return this.getTaskService().getTaskCountForProcessAssistant(userId);

    }

    public List<Map<String, Object>> getApplyedProcessAssistant(Long userId, Integer start, Integer limit,
                                                                String starterOrSubjectFilter, String timeFilter) {
        return this.getTaskService().getApplyedTaskForProcessAssistant(userId, start, limit, starterOrSubjectFilter,
                timeFilter, null, null, null, null);
    }

    /**
     * Only entityName, the custom date range and the archive route key are read from paramFilter.
     * The dates are used only when timeFilter is "timecustom".
     */
    public List<Map<String, Object>> getApplyedProcessAssistantDatas(Long userId, Integer start, Integer limit,
                                                                     String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter) {
        String entityName = "";
        if (WfUtils.isNotEmptyString(paramFilter.get("entityName"))) {
            entityName = (String)paramFilter.get("entityName");
        }
        String beginDate = null;
        String endDate = null;
        if ("timecustom".equals(timeFilter)) {
            beginDate = (String)paramFilter.get("beginDate");
            endDate = (String)paramFilter.get("endDate");
        }
        // A given archive route key is registered before the query runs.
        if (paramFilter.containsKey("archiveRouteKey")) {
            ArchiveService.create().injectArchiveRouteInfo((String)paramFilter.get("archiveRouteKey"));
        }
        return this.getTaskService().getApplyedTaskForProcessAssistant(userId, start, limit, starterOrSubjectFilter,
                timeFilter, null, beginDate, endDate, entityName);
    }

    @Override
    public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit,
                                                                        String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter) {
        String entityName = "";
        if (WfUtils.isNotEmptyString(paramFilter.get("entityName"))) {
            entityName = (String)paramFilter.get("entityName");
        }
        String beginDate = null;
        String endDate = null;
        if ("timecustom".equals(timeFilter)) {
            beginDate = (String)paramFilter.get("beginDate");
            endDate = (String)paramFilter.get("endDate");
        }
        if (paramFilter.containsKey("archiveRouteKey")) {
            ArchiveService.create().injectArchiveRouteInfo((String)paramFilter.get("archiveRouteKey"));
        }
        return this.getTaskService().getApplyedProcessAssistantCollection(userId, start, limit, starterOrSubjectFilter,
                timeFilter, null, beginDate, endDate, entityName);
    }

    public List<Map<String, Object>> getTaskEntityName(Long uid, String type) {
        return this.getTaskService().processAssisantGetEntityNumbers(uid, type);

    }

    /**
     * The batch-agree overloads default the terminal to "api" and complete all tasks in the id
     * string with one opinion.
     */
    @Override
    public String batchAgreeTask(String taskIds, String opinion) {
        return this.batchAgreeTask(taskIds, opinion, "api");
    }

    @Override
    public String batchAgreeTask(String taskIds, String opinion, String terminalWay) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("terminal", terminalWay);
        return this.getTaskService().updateBillAndCompleteForBatch(taskIds, new LocaleString(opinion), variables);
    }

    /**
     * Same as batch agree, and the acting user is passed in the variables under "userId".
     */
    public String batchAgreeTaskWithUserId(String taskIds, ILocaleString opinion, Long userId) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("terminal", "api");
        variables.put("userId", userId);
        return this.getTaskService().updateBillAndCompleteForBatch(taskIds, opinion, variables);
    }

    @Override
    public String batchAgreeTask(String taskIds, ILocaleString opinion) {
        return this.batchAgreeTask(taskIds, opinion, "api");
    }

    @Override
    public String batchAgreeTask(String taskIds, ILocaleString opinion, String terminalWay) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("terminal", terminalWay);
        return this.getTaskService().updateBillAndCompleteForBatch(taskIds, opinion, variables);
    }

    /**
     * HTTP add-sign types are checked by the management service's API validation first. Stripping
     * the 9-character "http_api_" prefix turns "http_api_addsignbefore" into "addsignbefore".
     * Other types skip validation.
     */
    @Override
    public String addSign(Long taskId, AddSignInfo addSignInfo) {

        ManagementService workflowService =
                ServiceFactory.getService(kd.bos.workflow.service.WorkflowService.class).getManagementService();
        if ((null != addSignInfo)
                && ("http_api_addsignbefore".equals(addSignInfo.getAddSignType())
                || "http_api_addsignafter".equals(addSignInfo.getAddSignType()))) {
            addSignInfo.setAddSignType(addSignInfo.getAddSignType().substring(9));
            // A non-null result is an error code, and it is thrown with its description.
            String validate = workflowService.validateApi(taskId, "addsign", addSignInfo);
            if (null != validate) {
                throw new KDException(
                        new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
            }
        }
        return this.getTaskService().addSign(taskId, addSignInfo);
    }

    /**
     * Administrator-only add-sign on a node of an instance.
     */
    public String addSignByAdmin(Long procInstId, String activityId, AddSignInfo addSignInfo) {
        if (!WfPermUtils.isOperateByAdmin()) {
            throw new KDBizException(WFMultiLangConstants.getOperateIsNotAdminName());
        }
        return this.getTaskService().addSignByAdmin(procInstId, activityId, addSignInfo);

    }

    public String addSignClear(Long taskId, String type) {
        return this.getTaskService().addSignClear(taskId, type);

    }

    /**
     * Administrator-only clearing of add-signs on a node.
     */
    public String addSignClearByAdmin(Long procinstId, String activityId) {
        if (!WfPermUtils.isOperateByAdmin()) {
            throw new KDBizException(WFMultiLangConstants.getOperateIsNotAdminName());
        }
        return this.getTaskService().addSignClearByAdmin(procinstId, activityId);

    }

    /**
     * API validation must return null before the pre-computation record is read.
     */
    @Override
    public IPreComputorRecord getPreComputorRecord(Long procInstId) {

        ManagementService workflowService =
                ServiceFactory.getService(kd.bos.workflow.service.WorkflowService.class).getManagementService();
        String validate = workflowService.validateApi(procInstId, "preComputor");
        if (null != validate) {
            throw new KDException(
                    new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        return this.getTaskService().getPreComputorRecord(procInstId);
    }

    /**
     * Starts a free-flow process for a bill in a new transaction. The serialized WFProcess and the
     * flow markers are stored in the caller's variables before triggering.
     */
    public void createProcessAndStart(String businessKey, String operation, String entityNumber,
                                      Map<String, Object> variables, WFProcess wfProcess) {
        String prodefId = (String)variables.get("procdefid");
        // When no definition id is supplied, the fixed default id is used.
        if (WfUtils.isEmpty(prodefId)) {
            prodefId = "886006942529487872";
        }
        variables.put("procdefid", prodefId);
        variables.put("dynType", "freeflow");
        variables.put("entityNumber", entityNumber);
        variables.put("freeflowmodelstr", SerializationUtils.toJsonString(wfProcess));
        // requiresNew isolates the start from the caller's transaction.
        TXHandle tx = TX.requiresNew();
        try {
            tryTriggerProcess(businessKey, operation, entityNumber, variables);
        } catch (WFEngineException e) {
            if ((e.getErrorCode() != null)
                    && WFErrorCode.licenseVerifyException().getCode().equalsIgnoreCase(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * Administrator-only abandon, recorded with the standard abandon reason.
     */
    @Override
    public void abandonProInstance(long proInstanceId) {
        if (!WfPermUtils.isOperateByAdmin()) {
            throw new KDBizException(WFMultiLangConstants.getOperateIsNotAdminName());
        }
        ILocaleString cause = WFMultiLangConstants.getAbandonName();
        this.getManagementService().abandonProcessInstance(proInstanceId, cause);

    }

    /**
     * The async argument is not used, and the folder rule runs with the flag false.
     */
    @Override
    public void addExistTaskToFold(Long userId, Long folderId, boolean async) {
        getTaskService().executeFodler(userId, folderId, false);
    }

    /**
     * User ids are logged as one comma-joined string.
     */
    @Override
    public void addJointAuditParticipants(String businesskey, String nodeId, List<Long> userIds,
                                          Map<String, String> variables) {
        assertInServiceAndLog(
                "addJointAuditParticipants",
                businesskey,
                nodeId,
                WfUtils.listToString(userIds, ","));
        getTaskService().addJointAuditParticipants(businesskey, nodeId, userIds, variables);
    }

    @Override
    public void removeJointAuditParticipants(String businesskey, String nodeId, List<Long> userIds) {
        assertInServiceAndLog(
                "removeJointAuditParticipants",
                businesskey,
                nodeId,
                WfUtils.listToString(userIds, ","));
        getTaskService().removeJointAuditParticipants(businesskey, nodeId, userIds);
    }


    /**
     * Mobile participant picker. Definition and instance ids are parsed from strings, previously
     * chosen assignees are gathered, and the list parameter is built through ParticipantRangeUtil.
     */
    public ListShowParameter getMobAllowPersonList(final Map<String, String> variables, DynamicObject dataEntity,
                                                   final CloseCallBack closeCallBack) {
        Long processDefinitionId = null;

        if (variables.get("procdefid") != null) {
            processDefinitionId = Long.parseLong(variables.get("procdefid"));
        }
        Long processInstId = null;
        if (variables.get("procinstid") != null) {
            processInstId = Long.parseLong(variables.get("procinstid"));
        }
        ListShowParameter formFormShow = null;
        VariableScope variableScope = new BusinessModelVariableScope(dataEntity);

        String nextNodeId = null;
        if (variables.get("nextNodeId") != null) {
            nextNodeId = variables.get("nextNodeId");
        }

        String nextNodeName = null;

        if (variables.get("nextnodename") != null) {
            nextNodeName = variables.get("nextnodename");
        }
        List<Object> selectedPersonValues = new ArrayList<>();
        // nextNodes is a JSON list of maps; every "assignee" list is concatenated. For example,
        // '[{"assignee":[1,2]},{"assignee":[3]}]' gives [1,2,3].
        if (variables.get("nextNodes") != null) {
            String nextNodes = variables.get("nextNodes");
            if (WfUtils.isNotEmpty(nextNodes)) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> selectValues = SerializationUtils.fromJsonString(nextNodes, List.class);
                for (Map<String, Object> selectValue : selectValues) {
                    if (selectValue.get("assignee") != null) {
                        @SuppressWarnings("unchecked")
                        List<Long> assignList = (List<Long>)selectValue.get("assignee");
                        selectedPersonValues.addAll(assignList);
                    }
                }
            }
        }
        Object pkValue = dataEntity.getPkValue();
        String businesskey = "";
        if (pkValue != null) {
            businesskey = String.valueOf(pkValue);
        }
        formFormShow = ParticipantRangeUtil.getListShowParameter(processDefinitionId, nextNodeId, businesskey,
                closeCallBack, Boolean.TRUE, nextNodeName, selectedPersonValues, variableScope, processInstId);

        // Extra parameters are added only when a picker was returned. The scheme id is parsed to a
        // Long.
        if (null != formFormShow) {
            formFormShow.setCustomParam("billentity", dataEntity);
            if (variables.get("schemeid") != null) {
                formFormShow.setCustomParam("schemeid", Long.valueOf(variables.get("schemeid")));
            }
            if ((dataEntity != null) && (dataEntity.getDataEntityType() != null)) {
                String formNum = dataEntity.getDataEntityType().getName();
                formFormShow.setCustomParam("formnum", formNum);
            }
            formFormShow.setCustomParam("nodetype", "UserTask");
        }
        return formFormShow;

    }

    /**
     * PC participant picker built on a user list. It carries process ids, node id, scene, way,
     * assigned values and the whole bill serialized as JSON, so the picker form can evaluate the
     * participant range.
     */
    public ListShowParameter getAllowPersonListShowParameter(final Map<String, String> variables, DynamicObject dataEntity,
                                                             final CloseCallBack closeCallBack) {
        Long processDefinitionId = null;

        if (variables.get("procdefid") != null) {
            processDefinitionId = Long.parseLong(variables.get("procdefid"));
        }
        Long processInstId = null;
        if (variables.get("procinstid") != null) {
            processInstId = Long.parseLong(variables.get("procinstid"));
        }
        String nodeId = null;
        if (variables.get(NODEID) != null) {
            nodeId = variables.get(NODEID);
        }
        ListShowParameter formFormShow = null;
        String participantway = null;
        if (variables.get("participantway") != null) {
            participantway = variables.get("participantway");
        }
        String nextNodeName = null;

        if (variables.get("nextnodename") != null) {
            nextNodeName = variables.get("nextnodename");
        }
        // "empty" is renamed to "emptyallow" before being passed as personway.
        if ("empty".equals(participantway)) {
            participantway = "emptyallow";
        }

        formFormShow = ShowFormHelper.createShowListForm("bos_user", false);
        String participantscene = null;
        if (variables.get("participantscene") != null) {
            participantscene = variables.get("participantscene");
        }
        String caption = null;
        // Scene "assign" becomes "afterAssignNode" and "only" becomes "nextNode". A known
        // next-node name goes into the caption, otherwise a generic caption is used. Any other
        // scene leaves the caption null.
        if ("assign".equals(participantscene)) {
            participantscene = AFTERASSIGNNODE;
            if (nextNodeName != null) {
                caption = String.format(ResManager.loadKDString("指定[%s]参与人", "WorkflowServiceImpl_55", "bos-wf-engine", new Object[0]), nextNodeName);
            } else {
                caption = ResManager.loadKDString("指定后续节点参与人", "WorkflowServiceImpl_46", "bos-wf-engine", new Object[0]);
            }
        } else if ("only".equals(participantscene)) {
            participantscene = NEXTNODE;
            if (nextNodeName != null) {
                caption = String.format(ResManager.loadKDString("指定[%s]参与人", "WorkflowServiceImpl_55", "bos-wf-engine", new Object[0]), nextNodeName);
            } else {
                caption = ResManager.loadKDString("指定下一步节点参与人", "WorkflowServiceImpl_56", "bos-wf-engine", new Object[0]);
            }
        }
        formFormShow.setCaption(caption);
        formFormShow.setShowTitle(false);
        formFormShow.setCustomParam("externalUserType", ALLINSTANCE);
        formFormShow.setCustomParam("processdefinitionid", processDefinitionId);
        formFormShow.setCustomParam("processinstanceid", processInstId);
        formFormShow.setCustomParam("taskdefinitionkey", nodeId);
        formFormShow.setCustomParam("personscence", participantscene);
        formFormShow.setCustomParam("personway", participantway);
        formFormShow.setCustomParam("nodetype", "UserTask");
        String nodeAssignValue = null;
        if (variables.get("nodeassignvalues") != null) {
            nodeAssignValue = variables.get("nodeassignvalues");
        }
        formFormShow.setCustomParam("nodeassignvalue", nodeAssignValue);
        // dataEntity must not be null here, since its type and key are read without a check.
        formFormShow.setCustomParam("formnum", dataEntity.getDataEntityType().getName());
        String BusinessKey = null;
        Object pkValue = dataEntity.getPkValue();
        if (pkValue != null) {
            BusinessKey = String.valueOf(pkValue);
        }
        formFormShow.setCustomParam("formid", BusinessKey);
        // Serializes non-database properties and default values too, so the JSON carries every
        // field of the bill.
        DynamicObjectSerializationBinder binder =
                new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);

        DcJsonSerializer jser = new DcJsonSerializer(binder);
        formFormShow.setCustomParam(DATAENTITY, jser.serializeToString(dataEntity, null));
        formFormShow.setMultiSelect(true);
        // The list starts as a bos_user list; its form id is then replaced with the handler
        // picker, which opens multi-select with frequent users shown.
        formFormShow.setFormId(WF_TASKNODEHANDLERLISTF7);
        formFormShow.setCloseCallBack(closeCallBack);
        formFormShow.setShowFrequent(true);
        return formFormShow;
    }

    /**
     * Evaluates a condition expression against a variable scope through the runtime service.
     */
    @Override
    public boolean hasTrueCondition(String expression, VariableScope variableScope) {
        this.assertInServiceAndLog("hasTrueCondition", expression, variableScope);
        final RuntimeService runtimeService = this.getRuntimeService();
        if (runtimeService != null) {
            return runtimeService.hasTrueCondition(expression, variableScope);
        }

        this.logger.info("NO WORKFLOW ENGINE");
        throw new KDException(WFErrorCode.workflowEngineUnStarted());
    }

    /**
     * Rejects a null or zero user id and an empty reason before suspending the user's instances
     * and rules.
     */
    @Override
    public void suspendProcessInstanceByUserId(Long userId, ILocaleString suspendReason) {
        if ((userId == null) || (userId == 0) || WfUtils.isEmpty(suspendReason)) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("参数错误", "WorkflowServiceImpl_43", "bos-wf-engine", new Object[0]));
        }

        this.getManagementService().suspendProcessInstanceAndRuleByUserId(userId, suspendReason);
    }

    @Override
    public void activateProcessInstanceByUserId(Long userId) {
        // Only the user id is validated; zero is treated as invalid.
        if ((userId == null) || (userId == 0)) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("参数错误", "WorkflowServiceImpl_43", "bos-wf-engine", new Object[0]));
        }

        this.getManagementService().activateProcessInstanceAndRuleByUserId(userId);

    }

    @Override
    public List<Map<String, Object>> getProcessWindowRecords(String businessKey) {
        return this.getTaskService().getProcessWindow(businessKey);
    }

    @Override
    public List<Map<String, Object>> getProcessWindowRecords(Long procDefId, DynamicObject billObj) {
        return this.getTaskService().getProcessWindow(procDefId, billObj);
    }

    /**
     * Transfer with extra dynamic info, acting as the current request user.
     */
    @Override
    public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
                             Map<String, Object> dynInfo) {
        this.taskService = this.getTaskService();
        this.taskService.taskTransfer(taskId, transfererId, transferOpinion, transferSubscribe,
                Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), true, dynInfo);
    }

    @Override
    public String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic,
                                 Map<String, Object> dynInfo) {
        this.taskService = this.getTaskService();
        return this.taskService.taskCoordinateRequest(taskId, false, userIds, coordinateMsg,
                Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), isPublic, dynInfo);
    }

    /**
     * Completes the current task of a bill at a node. checkUser is passed to the task lookup, and
     * a missing task or an invalid user is reported as a business error.
     */
    @Override
    public void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber,
                             String auditMessage, boolean checkUser) {
        completeTask(businessKey, nodeId, userId, decOptionNumber, auditMessage, checkUser, new HashMap<String, Object>());
    }

    @Override
    public void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber,
                             String auditMessage, boolean checkUser, Map<String, Object> variables) {
        this.assertInServiceAndLog(
                COMPLETETASK,
                businessKey,
                nodeId,
                userId,
                decOptionNumber,
                auditMessage);
        Long task = this.getTaskService().findCurTaskByBusinessKeyAndNodeId(businessKey, nodeId, userId, checkUser);
        if (task != null) {
            this.completeTask(task, userId, decOptionNumber, auditMessage, variables);
        } else {
            logger.info(String.format("task is null when businesskey[%s] and nodeId[%s]", businessKey, nodeId));
            throw new KDBizException(ResManager.loadKDString("未找到对应的任务或传递了非法用户!", "WorkflowServiceImpl_18", "bos-wf-engine", new Object[0]));
        }
    }

    @Override
    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage) {
        completeTask(taskId, userId, decOptionNumber, auditMessage, new HashMap<String, Object>());
    }

    /**
     * Completes a task under a per-task lock. Unlike the comment writers, a lock timeout throws.
     * The task service's JSON reply must contain success true, otherwise its result text is
     * thrown.
     */
    @Override
    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage,
                             Map<String, Object> variables) {
        this.assertInServiceAndLog(
                COMPLETETASK,
                taskId,
                userId,
                decOptionNumber,
                auditMessage,
                variables);

        // A decision option number is required.
        if (WfUtils.isEmpty(decOptionNumber)) {
            throw new KDBizException(ResManager.loadKDString("传入的决策项编码不能为空!", "WorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
        }

        try (DLock tlock = DLock.create(String.format("wf/taskcomplete/%s", taskId),
                "completeTaskOuterSet[" + taskId + "]").fastMode()) {
            boolean lockSuccess = tlock.tryLock(60 * 1000);
            if (!lockSuccess) {
                throw new KDBizException(ResManager.loadKDString("当前任务被锁定,可能正在被处理，请稍后再试!", "WorkflowServiceImpl_51", "bos-wf-engine", new Object[0]));
            }
            // verify defaults to true, and only a Boolean under "verify" can turn it off. The
            // caller's map is filled in place.
            boolean varify = true;
            if (WfUtils.isEmptyForMap(variables)) {
                variables = new HashMap<>();
            } else {
                final Object varifyObj = variables.get("verify");
                if (varifyObj instanceof Boolean) {
                    varify = (boolean)varifyObj;
                }
            }
            // An ILocaleString audit message already in the variables wins over the plain string
            // argument.
            final Object auditMessageVariables = variables.get("auditMessage");
            if (!(auditMessageVariables instanceof ILocaleString)) {
                variables.put("auditMessage", auditMessage);
            }

            variables.put("auditNumber", decOptionNumber);

            if (WfUtils.isEmpty((String)variables.get("terminal"))) {
                variables.put("terminal", "api");
            }

            String jsonObject = null;
            // With verification the task is checked before completion; without it, the bill is
            // updated and the task completed directly.
            if (varify) {
                jsonObject = this.getTaskService().completeWithCheck(taskId, userId, variables);
            } else {
                jsonObject = this.getTaskService().updateBillAndComplete(taskId, userId, variables);
            }

            // An empty or unparsable reply counts as a failed completion.
            if ((jsonObject == null) || !WfUtils.isNotEmpty(jsonObject)) {
                logger.error(String.format("task[%s] has not right val", taskId));
                throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成!", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
            }

            JSONObject val = JSON.parseObject(jsonObject);
            if (val == null) {
                logger.error(String.format("task[%s] has not right val", taskId));
                throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成!", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
            }

            // A reply like {"success":false,"result":"msg"} is thrown as a KDBizException carrying
            // "msg".
            boolean ret = val.getBoolean("success");
            String msg = val.getString("result");
            if (!ret) {
                throw new KDBizException(msg);
            }
        }

    }

    /**
     * Same steps as completeTask(taskId, ...) but without the distributed lock.
     */
    @Override
    public void completeTaskForNewPage(Long taskId, Long userId, String decOptionNumber, String auditMessage,
                                       Map<String, Object> variables) {
        this.assertInServiceAndLog(
                COMPLETETASK,
                taskId,
                userId,
                decOptionNumber,
                auditMessage,
                variables);

        if (WfUtils.isEmpty(decOptionNumber)) {
            throw new KDBizException(ResManager.loadKDString("传入的决策项编码不能为空!", "WorkflowServiceImpl_1", "bos-wf-engine", new Object[0]));
        }

        boolean varify = true;
        if (WfUtils.isEmptyForMap(variables)) {
            variables = new HashMap<>();
        } else {
            final Object varifyObj = variables.get("verify");
            if (varifyObj instanceof Boolean) {
                varify = (boolean)varifyObj;
            }
        }
        final Object auditMessageVariables = variables.get("auditMessage");
        if (!(auditMessageVariables instanceof ILocaleString)) {
            variables.put("auditMessage", auditMessage);
        }

        variables.put("auditNumber", decOptionNumber);

        if (WfUtils.isEmpty((String)variables.get("terminal"))) {
            variables.put("terminal", "api");
        }

        String jsonObject = null;
        if (varify) {
            jsonObject = this.getTaskService().completeWithCheck(taskId, userId, variables);
        } else {
            jsonObject = this.getTaskService().updateBillAndComplete(taskId, userId, variables);
        }

        if ((jsonObject == null) || !WfUtils.isNotEmpty(jsonObject)) {
            logger.error(String.format("task[%s] has not right val", taskId));
            throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成!", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
        }

        JSONObject val = JSON.parseObject(jsonObject);
        if (val == null) {
            logger.error(String.format("task[%s] has not right val", taskId));
            throw new KDBizException(ResManager.loadKDString("当前任务未能正确完成!", "WorkflowServiceImpl_2", "bos-wf-engine", new Object[0]));
        }

        boolean ret = val.getBoolean("success");
        String msg = val.getString("result");
        if (!ret) {
            throw new KDBizException(msg);
        }
    }

    @Override
    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
        this.taskService = this.getTaskService();
        return this.taskService.taskReminders(processInstanceId, reminderMsg, type);
    }

    /**
     * The reminder type defaults to "submit".
     */
    @Override
    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg) {
        this.taskService = this.getTaskService();
        return this.taskService.taskReminders(processInstanceId, reminderMsg, "submit");
    }

    @Override
    public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
        return this.getTaskService().taskReminders(processInstanceIds, reminderMsg);
    }

    /**
     * Replies to a coordination request under the "wf/lockjob/<taskId>" lock. A lock timeout
     * silently skips the reply, and a missing task throws.
     */
    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion,
                                    List<Map<String, Object>> attch) {
        this.assertInServiceAndLog(
                "taskCoordinateReply",
                taskId,
                taskCoordinateOpinion,
                attch);
        try (DLock tlock = DLock.create(String.format("wf/lockjob/%s", taskId))) {
            boolean lockSuccess = tlock.tryLock(60 * 1000);
            if (lockSuccess) {
                this.taskService = this.getTaskService();
                TaskEntity taskEntity =
                        (TaskEntity)this.taskService.createTaskQuery().addFilter("id", taskId).singleResult();
                if (taskEntity == null) {
                    throw new WFException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
                }
                Map<String, Object> variables = new HashMap<>();
                // Attachments, when present, are passed as a JSON string under "procAttachInfos".
                if ((attch != null) && (!attch.isEmpty())) {
                    variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
                }
                this.taskService.taskCoordinateReply(taskId, taskCoordinateOpinion, variables);
            }
        }
    }

    /**
     * Same as above, with the replying user given explicitly.
     */
    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, List<Map<String, Object>> attch,
                                    Long userId) {
        this.assertInServiceAndLog(
                "taskCoordinateReply",
                taskId,
                taskCoordinateOpinion,
                attch);
        try (DLock tlock = DLock.create(String.format("wf/lockjob/%s", taskId))) {
            boolean lockSuccess = tlock.tryLock(60 * 1000);
            if (lockSuccess) {
                this.taskService = this.getTaskService();
                TaskEntity taskEntity =
                        (TaskEntity)this.taskService.createTaskQuery().addFilter("id", taskId).singleResult();
                if (taskEntity == null) {
                    throw new WFException(TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
                }
                Map<String, Object> variables = new HashMap<>();
                if ((attch != null) && (!attch.isEmpty())) {
                    variables.put("procAttachInfos", SerializationUtils.toJsonString(attch));
                }
                this.taskService.taskCoordinateReply(taskId, taskCoordinateOpinion, variables, userId);
            }
        }
    }

    @Override
    public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
        return getTaskService().getProcessSubjectByBusinessKey(businessKey);
    }

    @Override
    public List<Map<String, Object>> getOperationLogs(Long processInstanceId, String type) {
        List<OperationLogEntity> entities = getTaskService().getOperationLogs(processInstanceId, type);
        return getOperationLogInfos(entities);
    }

    /**
     * Converts log entities to maps with owner, assignee, opinion, date and type. An empty or null
     * input gives null, not an empty list.
     */
    private List<Map<String, Object>> getOperationLogInfos(List<OperationLogEntity> entities) {
        List<Map<String, Object>> operationLogs = null;
        if (WfUtils.isNotEmptyForCollection(entities)) {
            operationLogs = new ArrayList<>(entities.size());
            Map<String, Object> operationLog = null;
            ILocaleString opinion;
            for (OperationLogEntity operationLogEntity : entities) {
                operationLog = new HashMap<>(4);
                operationLog.put("ownerId", (operationLogEntity).getOwnerId());
                operationLog.put("assigneeId", (operationLogEntity).getAssigneeId());
                // The new-style opinion is used when present, otherwise the older one.
                operationLog.put("opinion",
                        WfUtils.isEmpty((operationLogEntity).getNOpinion()) ? operationLogEntity.getOpinion()
                                : (operationLogEntity).getNOpinion());
                operationLog.put("createDate", (operationLogEntity).getCreateDate());
                operationLog.put("type", (operationLogEntity).getType());
                operationLogs.add(operationLog);
            }
        }
        return operationLogs;
    }

    @Override
    public List<Map<String, Object>> getOperationLogByTaskId(Long taskId) {
        List<OperationLogEntity> entities = getTaskService().getOperationLogByTaskId(taskId);
        return getOperationLogInfos(entities);
    }

    /**
     * "pc" gives the list picker, "mob" gives the mobile parameter, and any other scene gives
     * null.
     */
    @Override
    public FormShowParameter getAllowPersonParameter(final Map<String, String> variables, DynamicObject dataEntity,
                                                     final CloseCallBack closeCallBack, String scene) {
        Object o = null;
        if ("pc".equals(scene)) {
            o = getAllowPersonListShowParameter(variables, dataEntity, closeCallBack);
        } else if ("mob".equals(scene)) {
            ListShowParameter mobParameter = getMobAllowPersonList(variables, dataEntity, closeCallBack);
            o = ParticipantRangeUtil.getAllowPersonParameterForMob(mobParameter, closeCallBack);
        }
        return (FormShowParameter)o;
    }

    /**
     * Withdraws the user's latest handled task for a bill. KDExceptions pass through; other
     * failures are wrapped with their cause and message.
     */
    @Override
    public void withdrawTaskByBusinessKeyAndUserId(String businessKey, Long userId) {
        if (WfUtils.isEmpty(businessKey)) {
            throw new KDException(WFErrorCode.businessKeynullError(),
                    ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0]));
        }

        try{
        Long hiTaskId = getTaskService().getLatestHiTaskIdByBusinessKeyAndUserId(businessKey, userId);
        // With no handled task for that user, a canNotWithdraw error is raised, which the catch
        // rethrows unchanged.
        if (WfUtils.isNotEmpty(hiTaskId)) {
            getTaskService().withdrawTask(hiTaskId, null);
        } else {
            throw new KDException(WFErrorCode.canNotWithdraw(),ResManager
                    .loadKDString("该用户没有对应的已办任务，请检查单据和用户参数的有效性。", "UpgradeWithdrawTaskCmd_112", "bos-wf-engine", new Object[0]));
        }
        } catch (Exception e){
            if (e instanceof KDException) {
                throw e;
            }
            throw new KDBizException(e.getCause(),new ErrorCode("wf.withdrawTaskByBusinessKeyAndUserId", "%s"),
                    e.getMessage());
        }
    }

    @Override
    public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
        return this.getTaskService().getApprovalDecisionOptions(taskId);
    }

    @Override
    public List<WFRejectNodesModel> getRejectNodes(Long taskId, String decisionOptionNumber) {
        return this.getTaskService().getRejectNode(taskId, decisionOptionNumber);
    }

    @Override
    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey) {

        // Registers an archive route condition on fbusinessKey for wf_hiprocinst before the
        // records are read.
        final ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("fbusinessKey", businessKey);
        ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);

        return this.getTaskService().getAllApprovalRecordInclCoordinate(businessKey);
    }

    @Override
    public List<Long> getAutoCoorinateUsers(Long taskId) {
        return this.getTaskService().getAutoCoorinateUsers(taskId);
    }

    @Override
    public Map<String, Object> getPageVariables(Long taskId) {
        return this.getTaskService().getPageVariables(taskId);
    }

    @Override
    public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type) {
        return this.getTaskService().getAuditAllowModifiedFields(taskId, type);
    }

    @Override
    public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber) {
        return this.getTaskService().getNextUseableUserAndScope(taskId, auditNumber);
    }

    @Override
    public void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants) {
        this.getTaskService().assignNextParticipant(taskId, dynParticipants);
    }

    @Override
    public Boolean existProcDefByEntityNumber(String entityNumber) {
        return this.getRuntimeService().existProcDefByEntityNumber(entityNumber);
    }

    /**
     * Empty conditions give an empty list without a lookup; any failure is logged and also gives
     * an empty list.
     */
    @Override
    public List<String> getArchiveRouteKeys(String archiveEntity,
                                            List<ArchiveRouteIndexCondition> archiveRouteIndexConditions) {
        try {
            if ((archiveRouteIndexConditions == null) || archiveRouteIndexConditions.isEmpty()) {
                return Collections.emptyList();
            }
            return ArchiveService.create().getArchiveRouteKeys(archiveEntity, archiveRouteIndexConditions);
        } catch (Exception e) {
            this.logger.error(String.format("getArchiveRouteKeys error:%s", WfUtils.getExceptionStacktrace(e)));
        }
        return Collections.emptyList();
    }

    @Override
    public Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> param) {
        // Defaults terminal to "api" in the caller's param map.
        if (WfUtils.isEmpty((String)param.get("terminal"))) {
            param.put("terminal", "api");
        }
        return this.getRepositoryService().batchAuditByBusinesskeys(businessKeys, param);
    }

    @Override
    public void tryCloseBizFlow(List<String> bos) {
        this.getRuntimeService().tryCloseBizFlow(bos);
    }

    @Override
    public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> targets) {
        this.getRuntimeService().tryMountTargetBySrcBill(targets);

    }

    @Override
    public void rejectToInnerNode(Long taskId, Long userId, String decOptionNumber, String auditMessage,
                                  List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables) {
        this.assertInServiceAndLog(
                "rejectToInnerNode",
                taskId,
                userId,
                decOptionNumber,
                auditMessage,
                innerNodeIds,
                variables);
        this.getTaskService().rejectToInnerNode(taskId, userId, decOptionNumber, auditMessage, innerNodeIds, skipPath,
                variables);
    }

    /**
     * Logged under the "rejectToInnerNode" label.
     */
    public List<Map<String, Object>> getRejectInnerNodes(Long procinstId, String activityId) {
        this.assertInServiceAndLog(
                "rejectToInnerNode",
                procinstId,
                activityId);
        return this.getTaskService().getRejectInnerNodes(procinstId, activityId);
    }

    @Override
    public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject dataEntity, String operation) {
        return this.getRuntimeService().getEnabledProcesses(dataEntity, operation);
    }

    @Override
    public long getEnabledProcessCount() {
        return this.getRepositoryService().getEnableProcessCount();
    }

    /**
     * Withdraws a transfer the owner made. Failed checks return a map of error code to
     * description; success returns a "success" message.
     */
    @Override
    public Map<String, Object> withdrawTransferTask(Long taskId, Long ownerId) {
        kd.bos.orm.query.QFilter f1 = new kd.bos.orm.query.QFilter("taskid", "=", taskId);
        kd.bos.orm.query.QFilter f2 = new kd.bos.orm.query.QFilter("ownerid", "=", ownerId);
        kd.bos.orm.query.QFilter f3 = new kd.bos.orm.query.QFilter("type", "=", "participant");
        kd.bos.orm.query.QFilter q3 = new kd.bos.orm.query.QFilter("type", "=", "transfer");
        kd.bos.orm.query.QFilter q5 = new kd.bos.orm.query.QFilter("isadminforward", "=", '0');
        // Transfer logs for this task and owner that were not admin forwards; exactly one must
        // exist.
        final DynamicObject[] taskhandlelogs = BusinessDataServiceHelper.load("wf_taskhandlelog", "id,assigneeid",
                new QFilter[] { f1, f2,q3,q5 });
        Map<String, Object> result = new HashMap<String, Object>();
        if(taskhandlelogs.length==0) {
            result.put(TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getCode(), TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getDesc());
            return result;
        }
        // Two or more transfers by the owner are refused.
        if(taskhandlelogs.length>=2) {
            result.put(TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getCode(), TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getDesc());
            return result;
        }

        // The owner must be a "participant" of the task, or else appear as assignee in a
        // "coordinate" log of the task.
        boolean exists = kd.bos.servicehelper.QueryServiceHelper.exists("wf_participant", new kd.bos.orm.query.QFilter[]{f1,f2,f3});
        if(!exists) {
            QFilter f4 = new kd.bos.orm.query.QFilter("taskid", "=", taskId);
            QFilter f5 = new kd.bos.orm.query.QFilter("assigneeid", "=", ownerId);
            kd.bos.orm.query.QFilter f6 = new kd.bos.orm.query.QFilter("type", "=", "coordinate");
            boolean exists2 = kd.bos.servicehelper.QueryServiceHelper.exists("wf_taskhandlelog", new kd.bos.orm.query.QFilter[]{f4,f5,f6});
            if(!exists2) {
              result.put(TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getCode(), TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getDesc());
              return result;
            }
        }
        // A non-empty result from the task service is passed back as-is; an empty or null one
        // means success.
        result = getTaskService().withdrawTansferTask(taskId,ownerId);
        if(result!=null&&!result.isEmpty()) {
            return result;
        }
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("success", ResManager.loadKDString("撤回转交任务成功。", "workflowServiceImpl_57", "bos-wf-engine", new Object[0]));
        return res;
    }

    @Override
    public void withdrawTask(Long taskId, Long userId) {
        getTaskService().withdrawTask(taskId,null,userId);
    }

    @Override
    public void withdrawCoordinateTaskReply(Long historicTaskId, Long userId) {
        getTaskService().taskCoordinateWithdrawNewCmd(historicTaskId,userId);
    }

    /**
     * Enabled definitions bound to the entity, newest id first, each converted to a map through a
     * JSON round trip.
     */
    @Override
    public List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber) {
        QFilter[] filters = { new QFilter("entrabill", "=", entityNumber),
                new QFilter("enable", "=", "enable") };
        RepositoryService service = this.getRepositoryService();
        String fields = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid," +
                "modifydate," +
                "name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid";
        String orderBy = String.format(ORDER_BY_DESC, "id");
        List<ProcessDefinitionEntity> entities = service.findEntitiesByFilters("wf_processdefinition", filters,
                fields, orderBy);
        List<Map<String, Object>> objects = new ArrayList<>(entities.size());
        for (ProcessDefinitionEntity entity : entities) {
            Map<String, Object> map =
                    JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
            objects.add(map);
        }
        return objects;
    }

    /**
     * Returns the definition as a map, or null when the id is unknown.
     */
    @Override
    public Map<String, Object> getProcDefById(Long procDefId) {
        RepositoryService service = this.getRepositoryService();
        String fields = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid," +
                "modifydate," +
                "name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid";
        ProcessDefinitionEntity processDefinition =
                (ProcessDefinitionEntity)service.findEntityById(procDefId, "wf_processdefinition", fields);
        Map<String, Object> map = null;
        if (processDefinition != null) {
            map = JSONObject.parseObject(SerializationUtils.toJsonString(processDefinition.getDynamicObject()));
        }
        return map;

    }

    /**
     * Requires an administrator or the given permission on wf_processdefinition before suspending
     * the definition.
     */
    @Override
    public void disableProcess(Long procDefId) {
        if (!WfPermUtils.isOperateByAdminOrHavePerm("wf_processdefinition", "47160c2b000000ac")) {
            throw new KDBizException(WFMultiLangConstants.getOperateIsNotAdminAndNoPermName());
        }
        RepositoryService service = this.getRepositoryService();
        service.suspendProcessDefinitionById(WfUtils.normalizeId(procDefId));
    }

    /**
     * Requires an administrator or the given permission on wf_processdefinition before activating
     * the definition.
     */
    @Override
    public void enableProcess(Long procDefId) {
        if (!WfPermUtils.isOperateByAdminOrHavePerm("wf_processdefinition", "4730fc5d000000ac")) {
            throw new KDBizException(WFMultiLangConstants.getOperateIsNotAdminAndNoPermName());
        }
        RepositoryService service = this.getRepositoryService();
        service.activateProcessDefinitionById(WfUtils.normalizeId(procDefId));
    }

    @Override
    public Map<String, Object> getProcSchemeBySchemeId(Long schemeId) {
        RepositoryService service = this.getRepositoryService();
        String fields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
        DynamicConfigSchemeEntity entity = (DynamicConfigSchemeEntity)service.findEntityById(schemeId,
                "wf_processdynamicconfig", fields);
        Map<String, Object> map = null;
        if (entity != null) {
            map = JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
        }
        return map;
    }

    /**
     * When several schemes share a number, the one with the highest id is returned; none gives
     * null.
     */
    @Override
    public Map<String, Object> getProcSchemeBySchemeNumber(String schemeNumber) {
        RepositoryService service = this.getRepositoryService();
        QFilter[] filters = { new QFilter("number", "=", schemeNumber) };
        String fields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
        String orderBy = String.format(ORDER_BY_DESC, "id");
        List<DynamicConfigSchemeEntity> entitys = service.findEntitiesByFilters(
                "wf_processdynamicconfig", filters, fields, orderBy);
        Map<String, Object> map = null;
        if (!WfUtils.isEmptyForCollection(entitys)) {
            map = JSONObject.parseObject(SerializationUtils.toJsonString(entitys.get(0).getDynamicObject()));
        }
        return map;
    }

    @Override
    public List<WFFlowElement> getProcElementsByProcDefId(Long procDefId) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("procDefId", procDefId);
        return this.getRepositoryService().getProcessElements(params);
    }

    @Override
    public List<WFFlowElement> getProcElementsBySchemeId(Long schemeId) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("schemeId", schemeId);
        return this.getRepositoryService().getSchemeProcessElements(params);
    }

    @Override
    public List<WFFlowElement> getProcElementsBySchemeNumber(String schemeNumber) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("schemeNumber", schemeNumber);
        return this.getRepositoryService().getSchemeProcessElements(params);
    }

    /**
     * All schemes of a definition, newest first, as maps.
     */
    @Override
    public List<Map<String, Object>> getProcSchemesByProcDefId(Long procDefId) {
        RepositoryService service = this.getRepositoryService();
        QFilter[] filters = { new QFilter("processdefinitionid", "=", procDefId) };
        String fields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
        String orderBy = String.format(ORDER_BY_DESC, "id");
        List<DynamicConfigSchemeEntity> entitys = service.findEntitiesByFilters(
                "wf_processdynamicconfig", filters, fields, orderBy);
        List<Map<String, Object>> objects = new ArrayList<>(entitys.size());
        for (DynamicConfigSchemeEntity entity : entitys) {
            Map<String, Object> map =
                    JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
            objects.add(map);
        }
        return objects;
    }

    /**
     * Without a version the highest-id definition with that key is returned; with one, the version
     * must match too.
     */
    @Override
    public Map<String, Object> getProcDefByNumberAndVerson(String processNumber, String version) {
        QFilter[] filters = { new QFilter("key", "=", processNumber) };
        if (WfUtils.isNotEmpty(version)) {
            filters = new QFilter[] {
                    new QFilter("key", "=", processNumber),
                    new QFilter("version", "=", version) };
        }
        RepositoryService service = this.getRepositoryService();
        String fields = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid," +
                "modifydate," +
                "name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid";
        String orderBy = String.format(ORDER_BY_DESC, "id");
        List<ProcessDefinitionEntity> entities = service.findEntitiesByFilters("wf_processdefinition", filters,
                fields, orderBy);
        Map<String, Object> map = null;
        if (!WfUtils.isEmptyForCollection(entities)) {
            map = JSONObject.parseObject(SerializationUtils.toJsonString(entities.get(0).getDynamicObject()));
        }
        return map;
    }

    /**
     * Only variables that exist on the instance appear in the result; missing names are simply
     * absent.
     */
    @Override
    public Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] variableKeys) {
        QFilter[] filters = { new QFilter("processInstanceId", "=", procInstId),
                new QFilter("name", "in", variableKeys) };
        RepositoryService service = this.getRepositoryService();
        List<VariableInstanceEntity> entities =
                service.findEntitiesByFilters("wf_variableinstance", filters);
        Map<String, Object> result = new HashMap<>(variableKeys.length);
        for (VariableInstanceEntity entity : entities) {
            result.put((entity).getName(), entity.getValue());
        }
        return result;
    }

    /**
     * Validated through the management service's API check; a non-null code is thrown with its
     * description.
     */
    @Override
    public void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
        ManagementService workflowService =
                ServiceFactory.getService(kd.bos.workflow.service.WorkflowService.class).getManagementService();
        String validate = workflowService.validateApi(processInstanceId, "suspend");
        if (null != validate) {
            throw new KDException(
                    new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        workflowService.suspendProcessInstanceByProcessInstanceId(processInstanceId);
    }

    /**
     * Same validation, then revokes the suspension of the single instance.
     */
    @Override
    public void revokeSuspendProcessInstancesByIds(Long processInstanceId) {
        ManagementService workflowService =
                ServiceFactory.getService(kd.bos.workflow.service.WorkflowService.class).getManagementService();
        String validate = workflowService.validateApi(processInstanceId, "revoke");
        if (null != validate) {
            throw new KDException(
                    new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        workflowService.revokeSuspendProcessInstancesByIds(null, processInstanceId);
    }

    /**
     * Same validation, then abandons the instance.
     */
    @Override
    public void abortProcessInstance(Long procInstId) {
        ManagementService workflowService =
                ServiceFactory.getService(kd.bos.workflow.service.WorkflowService.class).getManagementService();
        String validate = workflowService.validateApi(procInstId, "abort");
        if (null != validate) {
            throw new KDException(
                    new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        }
        workflowService.abandonProInstance(procInstId);
    }

    /**
     * Validation result "suspended" does not block the jump: it calls the four-argument overload
     * with true. Other codes throw, and null jumps normally.
     */
    @Override
    public void jumpToNode(Long procInstId, String destId, String srcId) {
        ManagementService workflowService =
                ServiceFactory.getService(kd.bos.workflow.service.WorkflowService.class).getManagementService();

        String validate = workflowService.validateApi(procInstId, "jump", srcId, destId);
        if ("suspended".equals(validate)) {
            workflowService.jumpToNode(procInstId.longValue(), destId, true, srcId);
        } else if (null != validate) {
            throw new KDException(
                    new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
        } else {
            workflowService.jumpToNode(procInstId.longValue(), destId, srcId);
        }
    }

    /**
     * Updates workflow roles through the management service after the configuration check.
     */
    @Override
    public WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> roles) {
        this.assertInServiceAndLog("updateWorkflowRoleApi", roles);
        return this.getManagementService().updateWorkflowRoleApi(roles);
    }

    @Override
    public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        return this.getRuntimeService().getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, entityNumber);
    }

    static {
        // Creates the re-entry guard used by rebuildAllMetadataOfBillSummaryCfg.
        threadLocalForWfs = ThreadLocals.create();
    }

}
