/*
 * Resolves workflow process definitions and BPMN models from a process definition id, a dynamic
 * configuration scheme id or a process instance id, and collects the dynamic resources of a
 * process instance. The central getBpmnModel(Long, Long, Long) first asks the current command
 * context for a cached model. On a miss it derives a missing definition id from the historic
 * process instance or the scheme, resolves the definition through the deployment manager, and
 * stores the model back in the command context. The getProcess*, getBpmnModelBy* and
 * getFlowElement methods all funnel into it and turn a missing model into null. Most methods read
 * the engine configuration or the command context from Context, so they need to run inside an
 * active engine command.
 */
package kd.bos.workflow.engine.impl.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFEngineException;

public class ProcessDefinitionUtil {

    private static Log logger = LogFactory.getLog(ProcessDefinitionUtil.class);

    /**
     * Takes the full deployment-manager path rather than the cache-only one.
     */
    public static ProcessDefinition getProcessDefinition(Long processDefinitionId) {
        return getProcessDefinition(processDefinitionId, false);
    }

    /**
     * When checkCacheOnly is true, only the process definition cache is probed and a miss yields
     * null. When it is false, the lookup goes to the deployment manager's
     * findDeployedProcessDefinitionById.
     */
    public static ProcessDefinition getProcessDefinition(Long processDefinitionId, boolean checkCacheOnly) {

        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();

        if (checkCacheOnly) {

            ProcessDefinitionCacheEntry cacheEntry = processEngineConfiguration.getProcessDefinitionCache()
                    .get(processDefinitionId);
            if (cacheEntry != null) {
                return cacheEntry.getProcessDefinition();
            }
            return null;

        } else {

            return processEngineConfiguration.getDeploymentManager()
                    .findDeployedProcessDefinitionById(processDefinitionId);
        }
    }

    /**
     * 根据流程定义id或流程实例id获取流程定义信息
     */
    public static kd.bos.workflow.bpmn.model.Process getProcess(Long processDefinitionId, Long processInstanceId) {
        // Also yields null with no lookup when both ids are null, because the two-argument
        // getBpmnModel short-circuits in that case.
        BpmnModel bpmnModel = getBpmnModel(processDefinitionId, processInstanceId);
        if (bpmnModel != null) {
            return bpmnModel.getMainProcess();
        }
        logger.error("can not get BpmnModel by processInstanceId is null");
        return null;
    }

    /**
     * 通过流程实例id获取流程定义信息
     */
    public static kd.bos.workflow.bpmn.model.Process getProcessByProcInstId(Long processInstanceId) {
        BpmnModel bpmnModel = getBpmnModelByProcInstId(processInstanceId);
        if (bpmnModel != null) {
            return bpmnModel.getMainProcess();
        }
        logger.error("can not get BpmnModel by processInstanceId: " + processInstanceId);
        return null;
    }

    /**
     * 通过动态配置id获取流程定义信息
     */
    public static kd.bos.workflow.bpmn.model.Process getProcessBySchemeId(Long schemeId) {
        BpmnModel bpmnModel = getBpmnModelBySchemeId(schemeId);
        if (bpmnModel != null) {
            return bpmnModel.getMainProcess();
        }
        logger.error("can not get BpmnModel by schemeId: " + schemeId);
        return null;
    }

    /**
     * 通过流程定义id获取流程定义信息
     */
    public static kd.bos.workflow.bpmn.model.Process getProcessByProcDefId(Long processDefinitionId) {
        BpmnModel bpmnModel = getBpmnModelByProcDefId(processDefinitionId);
        if (bpmnModel != null) {
            return bpmnModel.getMainProcess();
        }
        logger.error("can not get BpmnModel by processDefinitionId: " + processDefinitionId);
        return null;
    }

    /**
     * 通过流程实例id获取bpmnModel对象
     */
    public static BpmnModel getBpmnModelByProcInstId(Long processInstanceId) {
        // Each single-id wrapper passes null for the other two keys, so getBpmnModel has to derive
        // the definition id itself when only an instance or scheme id is known.
        return getBpmnModel(null, null, processInstanceId);
    }

    /**
     * 通过动态配置id获取bpmnModel对象
     */
    public static BpmnModel getBpmnModelBySchemeId(Long schemeId) {
        return getBpmnModel(null, schemeId, null);
    }

    /**
     * 通过流程定义id获取bpmnModel对象
     */
    public static BpmnModel getBpmnModelByProcDefId(Long processDefinitionId) {
        return getBpmnModel(processDefinitionId, null, null);
    }

    /**
     * 根据流程定义id或流程实例id获取节点信息
     */
    public static FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String actId) {
        BpmnModel model = getBpmnModel(processDefinitionId, processInstanceId);
        if (model != null) {
            return model.getFlowElement(actId);
        }
        return null;
    }

    /**
     * 根据流程定义id、动态配置id或流程实例id获取节点信息
     */
    public static FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, Long schemeId,
                                             String actId) {
        // The arguments are reordered here, with schemeId placed second, to match the (definition,
        // scheme, instance) parameter order of getBpmnModel.
        BpmnModel model = getBpmnModel(processDefinitionId, schemeId, processInstanceId);
        if (model != null) {
            return model.getFlowElement(actId);
        }
        return null;
    }

    public static BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        // Returns before touching Context when both ids are missing. Otherwise the scheme id is
        // always passed as null.
        if (processDefinitionId == null && processInstanceId == null) {
            return null;
        }
        return ProcessDefinitionUtil.getBpmnModel(processDefinitionId, null, processInstanceId);
    }

    /**
     * 通用获取BpmnModel逻辑
     */
    public static BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
        // Context.getCommandContext() must be non-null here, since its model cache is queried
        // before anything else.
        CommandContext commandContext = Context.getCommandContext();
        // 缓存中查找model对象
        BpmnModel model = commandContext.getBpmnModel(processDefinitionId, schemeId, processInstanceId);

        if (model == null) { // 缓存api无法直接获取，从不同源获取

            ProcessEngineConfigurationImpl configuration = Context.getProcessEngineConfiguration();
            // A definition id is derived only when the caller gave none. The instance id takes
            // precedence: if both an instance id and a scheme id are given, the scheme lookup is
            // skipped. If the lookup finds nothing, only an info line is logged, and the
            // still-empty definition id is passed on to the deployment manager.
            if (WfUtils.isEmpty(processDefinitionId)) {
                if (WfUtils.isNotEmpty(processInstanceId)) {
                    // 若processDefinitionId=null，则根据processInstanceId查找流程定义
                    HistoricProcessInstanceEntityManager hisProcessInstanceMgr = configuration
                            .getHistoricProcessInstanceEntityManager();
                    HistoricProcessInstanceEntity proinstance = hisProcessInstanceMgr.findById(processInstanceId);
                    if (proinstance != null) {
                        processDefinitionId = proinstance.getProcessDefinitionId();
                    } else {
                        logger.info("can not find processInstance by Id: " + processInstanceId);
                    }
                } else if (WfUtils.isNotEmpty(schemeId)) {
                    // 若processDefinitionId=null，则根据schemeId查找流程定义
                    DynamicConfigSchemeEntity scheme = configuration.getDynamicConfigSchemeEntityManager()
                            .findById(schemeId);
                    if (scheme != null) {
                        processDefinitionId = scheme.getProcDefId();
                    } else {
                        logger.info("can not find scheme by Id: " + schemeId);
                    }
                }
            }

            // 通过部署管理器解析流程定义，获取BpmnModel
            DeploymentManager deploymentManager = Context.getProcessEngineConfiguration().getDeploymentManager();
            // All three ids go to resolveProcessDefinition, so a scheme-specific or
            // instance-specific definition can be resolved rather than just the base one.
            model = deploymentManager.resolveProcessDefinition(processDefinitionId, schemeId, processInstanceId)
                    .getBpmnModel();
            // 缓存bpmnModel
            Context.getCommandContext().putBpmnModel(processDefinitionId, processInstanceId, schemeId, model);
        }
        return model;
    }

    /**
     * 从缓存中获取BpmnModel对象，不负责刷新缓存
     */
    public static BpmnModel getBpmnModelFromCache(Long processDefinitionId, Long schemeId, Long processInstanceId) {

        DeploymentCache<ProcessDefinitionCacheEntry> cache = Context.getProcessEngineConfiguration()
                .getProcessDefinitionCache();
        // Probes the cache by instance id, then scheme id, then definition id, and the first hit
        // wins. For example, if both an instance entry and a definition entry exist, the
        // instance's model is returned. A miss is not loaded or cached here.
        ProcessDefinitionCacheEntry cacheEntry = cache.get(processInstanceId);
        if (cacheEntry == null) {
            cacheEntry = cache.get(schemeId);
        }
        if (cacheEntry == null) {
            cacheEntry = cache.get(processDefinitionId);
        }

        if (cacheEntry != null) {
            return cacheEntry.getBpmnModel();
        }
        return null;
    }

    public static boolean isProcessDefinitionSuspended(Long processDefinitionId) {
        // Never returns false for an unknown id: getProcessDefinitionFromDatabase throws
        // WFEngineException first.
        ProcessDefinitionEntity processDefinition = getProcessDefinitionFromDatabase(processDefinitionId);
        return processDefinition.isSuspended();
    }

    public static ProcessDefinitionEntity getProcessDefinitionFromDatabase(Long processDefinitionId) {
        ProcessDefinitionEntityManager processDefinitionEntityManager = Context.getProcessEngineConfiguration()
                .getProcessDefinitionEntityManager();
        // Reads through the process definition entity manager rather than the deployment cache. A
        // missing row becomes an exception instead of null.
        ProcessDefinitionEntity processDefinition = processDefinitionEntityManager.findById(processDefinitionId);
        if (processDefinition == null) {
            throw new WFEngineException("No process definition found with id " + processDefinitionId);
        }
        return processDefinition;
    }

    /**
     * 将bpmn20对象的json串，解析成BpmnModel对象
     */
    public static BpmnModel getBpmnModel(String modelJson) {
        BpmnModel bpmnModel = null;
        try {
            // Jackson's JSON parse errors are IOExceptions, so malformed JSON is logged and the
            // method returns null instead of throwing.
            JsonNode jsonNode = new ObjectMapper().readTree(modelJson);
            bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return bpmnModel;
    }

    /**
     * 动态资源获取实现
     */
    public static List<IDynamicResourceItem> findDynamicResourceContentByProcessInstance(BpmnModel defBpmnModel,
                                                                                         Long processInstanceId, boolean processIsTerminated) {

        // The returned list is never null; it stays empty when nothing qualifies.
        List<IDynamicResourceItem> dynamicResourceItems = new ArrayList<>();
        // Try-with-resources closes the trace span even if a lookup throws. The tags record which
        // branch was taken and for which instance.
        try (TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "findDynamicResourceByProcessInstance")) {

            logger.info(String.format("---findDynamicResourceByProcessInstance：%s---", processInstanceId));
            ts.addTag("processIsTerminated", String.valueOf(processIsTerminated));
            ts.addTag("processInstanceId", String.valueOf(processInstanceId));
            // Running instances read live dynamic resources, while terminated instances read the
            // historic table.
            if (!processIsTerminated) {
                // 未结束流程，从命令上下文缓存或动态资源表获取
                List<DynamicResourceEntity> dynamicResources = getFromCacheOrLoad(processInstanceId);
                if (dynamicResources != null && !dynamicResources.isEmpty()) {
                    for (DynamicResourceEntity dynamicResource : dynamicResources) {
                        // Null entries and entries without content are skipped, so callers can
                        // read getContent() from every returned item.
                        if (dynamicResource != null && dynamicResource.getContent() != null) {
                            dynamicResourceItems.add(dynamicResource);
                        }
                    }
                }
            } else {
                // 已结束流程，从历史动态资源表获取未删除部分
                HistoricDynamicResourceEntityManager hisDynResEntityManager = Context.getCommandContext()
                        .getProcessEngineConfiguration().getHistoricDynamicResourceEntityManager();
                List<HistoricDynamicResourceEntity> hisDynResources = hisDynResEntityManager
                        .findByProcessInstanceId(processInstanceId);
                if (hisDynResources != null && !hisDynResources.isEmpty()) {
                    for (HistoricDynamicResourceEntity hisDynResource : hisDynResources) {
                        // Historic resources additionally need an empty delete reason. Entries
                        // that were removed during the instance's life are therefore left out.
                        if (hisDynResource != null && hisDynResource.getContent() != null
                                && WfUtils.isEmpty(hisDynResource.getDeleteReason())) {
                            dynamicResourceItems.add(hisDynResource);
                        }
                    }
                }
            }
        }
        return dynamicResourceItems;
    }

    /**
     * 从命令上下文缓存中或从表中获取动态资源
     */
    private static List<DynamicResourceEntity> getFromCacheOrLoad(Long processInstanceId) {
        // The manager is fetched up front and used only when no "DYNRESOURCE" attribute has been
        // set on the command context.
        DynamicResourceEntityManager dynamicResourceEntityManager = Context.getCommandContext()
                .getProcessEngineConfiguration().getDynamicResourceEntityManager();
        // A list stored under the "DYNRESOURCE" attribute is returned as-is. The attribute is not
        // keyed by processInstanceId, so whatever list the command put there wins regardless of
        // the id passed in.
        if (Context.getCommandContext() != null && Context.getCommandContext().getAttribute("DYNRESOURCE") != null) {
            @SuppressWarnings("unchecked")
            List<DynamicResourceEntity> result = (List<DynamicResourceEntity>) Context.getCommandContext()
                    .getAttribute("DYNRESOURCE");
            return result;
        } else {
            // 未设置过临时变量
            return dynamicResourceEntityManager.findByProcessInstanceId(processInstanceId);
        }
    }

    public static void removeBPMNModel(Long key) {
        // Evicts one entry from the same process definition cache that getBpmnModelFromCache
        // probes with instance, scheme and definition ids. Only the entry under this exact key is
        // removed.
        DeploymentCache<ProcessDefinitionCacheEntry> cache = Context.getProcessEngineConfiguration()
                .getProcessDefinitionCache();
        cache.remove(key);
    }
}
