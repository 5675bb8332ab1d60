/*
 * Builds, stores and removes dynamic additions to a running workflow's model. createDynProcess
 * clones the instance's model and picks a processor by dynamic type. The processor adds elements
 * to the clone, to a separate dynamic model, and to one model per language (zh_CN, zh_TW, en_US).
 * Each language model is then serialised to JSON and saved as a DynamicResourceEntity. The
 * clearDynProcess overloads delete the matching runtime and historic resources. After an insert or
 * a delete, updateBpmnModel writes the instance and historic instance, evicts the caches, and
 * rebuilds the model now and again in a new transaction once the command context closes.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 动态流程公用方法
 */
public class DynProcessProcessorHelper {
    /**
     * Returned by clearDynProcess when no resource matches its filters; in that case nothing is
     * deleted and no cache is touched.
     */
    private static final String NORESOURCE = "noresource";

    /**
     * Returned by clearDynProcess after the matching resources are deleted and the model has been
     * reloaded.
     */
    public static final String CLEARSUCESS = "clearSuccess";

    /**
     * The returned flow is whatever the chosen processor created and may be null. A null flow only
     * means the activity id is not taken from it below.
     */
    public static SequenceFlow createDynProcess(ExecutionEntity execution, FlowNode flowNode, String dynamicType, Map<String, Object> params) {
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        //防止后续操作主运行图相关信息
        BpmnModel newBpmnModel = bpmnModel.clone();
        // Holds only the newly added elements, inside its own Process that the processor fills
        // alongside the cloned main model.
        BpmnModel dynBpmnModel = new BpmnModel();
        kd.bos.workflow.bpmn.model.Process dynProcess = new kd.bos.workflow.bpmn.model.Process();
        dynBpmnModel.addProcess(dynProcess);

        // Read from the execution rather than the dynamicType argument. It only decides below
        // whether the current activity instance id is stored.
        String type = DynamicFlowUtil.getDynamicType(execution);

        //向多语言bpmnModel插入动态新增流程
        BpmnModel chDynBpmnModel = new BpmnModel();
        BpmnModel twDynBpmnModel = new BpmnModel();
        BpmnModel enDynBpmnModel = new BpmnModel();
        // Keys are Lang enum names, so they match the lang.name() lookups in the loop below.
        Map<String, BpmnModel> mulBpmnModel = new HashMap<>();
        mulBpmnModel.put(Lang.zh_CN.name(), chDynBpmnModel);
        mulBpmnModel.put(Lang.zh_TW.name(), twDynBpmnModel);
        mulBpmnModel.put(Lang.en_US.name(), enDynBpmnModel);

        // An unrecognised type falls back to the base processor.
        IDynProcessProcessor dynProcessHandler = getDynProcessHandler(dynamicType);

        SequenceFlow flow = dynProcessHandler.createDynProcess(execution, flowNode.getId(), newBpmnModel, dynBpmnModel, dynProcess, mulBpmnModel, params);
        ILocaleString content = new LocaleString();
        // For each supported language, graphic coordinates are copied from the cloned main model
        // into that language's model before it is serialised. Content therefore ends up with one
        // JSON string per language key.
        for (Lang lang : WfUtils.getSupportLangs()) {
            String key = lang.name();

            //bpmnModel根据dynBpmnModel增加相应的坐标信息
            DynProcessProcessorUtil.addFlowGraphicInfo(newBpmnModel, mulBpmnModel.get(key), dynProcess);
            //把dynBpmnModel转为json
            String dynBpmnModelJson = GraphCodecUtils.convertBpmnModelToJSON(mulBpmnModel.get(key));
            content.put(key, dynBpmnModelJson);
        }
        CommandContext commandContext = Context.getCommandContext();
        //dynamicResourceEntity
        DynamicResourceEntityManager dynamicResourceEntityManager = commandContext.getDynamicResourceEntityManager();
        DynamicResourceEntity dynamicResourceEntity = dynamicResourceEntityManager.create();
        // For example, a main process numbered P001 gives the resource name dyn.P001.bpmn20.json.
        dynamicResourceEntity.setName("dyn." + newBpmnModel.getMainProcess().getNumber() + ".bpmn20.json");
        dynamicResourceEntity.setProcessDefineId(execution.getProcessDefinitionId());
        dynamicResourceEntity.setProcessInstanceId(execution.getProcessInstanceId());
        // For dynBackToRejectNode and dynReject the activity instance id is left unset, so the
        // resource is not tied to the current activity instance.
        if (!"dynBackToRejectNode".equals(type) && !"dynReject".equals(type)) {
            dynamicResourceEntity.setActivityInstanceId(execution.getCurrentActInstId());
        }
        if (flow != null) {
            dynamicResourceEntity.setActivityId(flow.getId());
        }

        // For these three types the stored activity id is the anchor node's id, overriding the
        // flow id set just above.
        if ("freeflow".equals(dynamicType)
                || "freeflowafternode".equals(dynamicType)
                || "addsignafter".equals(dynamicType)) {
            dynamicResourceEntity.setActivityId(flowNode.getId());
        }

        dynamicResourceEntity.setContent(content);
        dynamicResourceEntity.setType(dynamicType);
        // The insert must come before updateBpmnModel, so that the reload it triggers picks up the
        // new resource.
        dynamicResourceEntityManager.insert(dynamicResourceEntity);
        //更新流程实例并刷新缓存
        updateBpmnModel(execution, commandContext);

        return flow;
    }

    /**
     * 动态流程清除
     *
     * @param execution   当前执行流程
     * @param dynamicType 动态流程类型
     * @return 是否成功
     */
    public static String clearDynProcess(ExecutionEntity execution, String dynamicType) {

        // All four filters must match. Only resources of this type created at the execution's
        // current activity and activity instance are removed.
        QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
        QFilter qActivityId = new QFilter("activityid", "=", execution.getActivityId());
        QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
        QFilter qType = new QFilter("type", "=", dynamicType);

        QFilter[] qFilters = {qActivityId, qActInstId, qType, qInstanceId};
        //删除资源
        CommandContext commandContext = Context.getCommandContext();
        List<DynamicResourceEntity> findByQueryFilters = commandContext.getDynamicResourceEntityManager().findByQueryFilters(qFilters);

        // Returns early without updating the instance or evicting caches.
        if (null == findByQueryFilters || findByQueryFilters.isEmpty()) {
            return NORESOURCE;
        }
        // Runtime and historic rows are deleted with the same filter set, so both stores stay
        // consistent.
        commandContext.getDynamicResourceEntityManager().deleteByFilters(qFilters);
        commandContext.getHistoricDynamicResourceEntityManager().deleteByFilters(qFilters);

        //缓存清除，重置模型
        updateBpmnModel(execution, commandContext);
        return CLEARSUCESS;
    }


    /**
     * Variant for resources stored with activity instance id 0. It is addressed by instance id and
     * activity id instead of by an execution.
     */
    public static String clearDynProcess(Long procInstId, String activityId, String dynamicType) {
        QFilter qInstanceId = new QFilter("processinstanceid", "=", procInstId);
        QFilter qActInstId = new QFilter("activityinstanceid", "=", 0);
        QFilter qActivityId = new QFilter("activityid", "=", activityId);
        QFilter qType = new QFilter("type", "=", dynamicType);

        QFilter[] qFilters = {qInstanceId, qType, qActivityId, qActInstId};
        //删除资源
        CommandContext commandContext = Context.getCommandContext();
        List<DynamicResourceEntity> findByQueryFilters = commandContext.getDynamicResourceEntityManager().findByQueryFilters(qFilters);

        if (null == findByQueryFilters || findByQueryFilters.isEmpty()) {
            return NORESOURCE;
        }
        commandContext.getDynamicResourceEntityManager().deleteByFilters(qFilters);
        commandContext.getHistoricDynamicResourceEntityManager().deleteByFilters(qFilters);
        //缓存清除，重置模型
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(procInstId);
        // The execution is looked up with the process instance id as its id, and it drives the
        // same update and reload as the other overload.
        updateBpmnModel(execution, commandContext);
        return CLEARSUCESS;
    }

    /**
     * Persists a change on the process instance and its historic record, so that the dynamic
     * change is reflected in them. It then drops every cached model for the instance and rebuilds
     * it.
     */
    private static void updateBpmnModel(ExecutionEntity execution, CommandContext commandContext) {
        // Setting the modify date from the engine clock gives the process instance update below a
        // changed field to write.
        execution.setModifyDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        // 触发一次流程实例的数据库更新
        commandContext.getExecutionEntityManager().update(execution.getProcessInstance());
        HistoricProcessInstanceEntityManager hisProcInstManager = commandContext.getHistoricProcessInstanceEntityManager();
        //同时更新历史流程实例
        hisProcInstManager.update(hisProcInstManager.findById(execution.getProcessInstanceId()));

        // Captured so the close listener can reload the same instance after this context is gone.
        Long processInstanceId = execution.getProcessInstanceId();
        clearCacheAndReload(commandContext, processInstanceId);

        // The first reload runs inside the still-open command context. Repeating the eviction and
        // reload once it closes stops the caches from keeping a model built before the change was
        // committed.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {
            @Override
            public void closed(CommandContext commandContext) {
                // 命令上下文关闭后，在新事务中再清一次缓存并重新加载
                CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
                // transactionRequiresNew runs the second reload in its own transaction, not in the
                // context that is closing.
                CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
                commandExecutor.execute(commandConfig, new Command<Void>() {
                    @Override
                    public Void execute(CommandContext commandContext) {
                        clearCacheAndReload(commandContext, processInstanceId);
                        return null;
                    }
                });
            }

        });
    }

    /**
     * Evicts the dynamic-instance cache and the process definition cache entry keyed by the
     * instance id. When the historic instance has a scheme id, the entry keyed by that id is
     * evicted too. getBpmnModel then rebuilds the model with the dynamic parts included.
     */
    private static void clearCacheAndReload(CommandContext commandContext, Long processInstanceId) {
        WfCacheHelper.removeCachedDynamicProcessInstance(processInstanceId);
        commandContext.getDeploymentManager().getProcessDefinitionCache().remove(processInstanceId);
        HistoricProcessInstanceEntity procInst =  commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        // A missing historic instance or an empty scheme id skips the scheme-keyed eviction.
        if (procInst != null && WfUtils.isNotEmpty(procInst.getSchemeId())) {
            Long schemeId = procInst.getSchemeId();
            commandContext.getDeploymentManager().getProcessDefinitionCache().remove(schemeId);
        }
        // 重新加载动态部分并生成新的 BpmnModel 到缓存
        ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
    }

    /**
     * Applies one stored dynamic resource's JSON content to bpmnModel, using the processor chosen
     * by the resource type.
     */
    public static void mergeDynBpmnModel(BpmnModel bpmnModel, String content, String dynResourceType) {
        IDynProcessProcessor dynProcessHandler = getDynProcessHandler(dynResourceType);
        dynProcessHandler.mergeDynBpmnModel(bpmnModel,content);
    }

    /**
     * Delegates to the workflow task service to read the dynamic resources of the given type for a
     * task.
     */
    public static List<IDynamicResourceItem> getDynamicResourceItem(Long taskId, String dynResourceType){
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService().getDynProcessContent(taskId, dynResourceType);
    }

    /**
     * Returns a new processor on each call. The string literals are on the left of equals, so a
     * null type simply falls through to the base processor.
     */
    private static IDynProcessProcessor getDynProcessHandler(String type) {
        if ("addsignbefore".equals(type)) {
            return new AddSignBeforeProcessor();
        }
        if ("addsignafter".equals(type)) {
            return new AddSignAfterProcessor();
        }
        if ("freeflow".equals(type) || "freeflowafternode".equals(type)) {
            return new FreeFlowProcessor();
        }
        if ("terminateEvent".equals(type)) {
            return new TerminateProcessor();
        }
        if ("sequenceFlow".equals(type)) {
            return new DynFlowProcessor();
        }
        return new DynProcessAbstractProcessor();
    }
}
