/*
 * Imports a packaged process model (DeployModel) into the workflow store. execute rejects a null
 * package and then calls importModel. importModel ensures the process category exists. In cover
 * mode it overwrites the model with the same key and its graph resource; otherwise it inserts a
 * new model and its graph resources. It then inserts the bill subject if that entity is new,
 * inserts the shared base data, fires "AfterImportModelEvent" with the model key, and registers a
 * close listener that runs the node lifecycle import hook. Only the first entry of the models list
 * is used anywhere, and stored graph data has the first node's orgUnitId rewritten to the current
 * organization.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DeployModelCmd implements Command<Void>, Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -5120668326777509321L;

    protected static Log logger = LogFactory.getLog(DeployModelCmd.class);
    
    private static final String ENTRYENTITY = "entryentity";

    private DeployModel deployModel;

    /**
     * True selects updateModelAndResource instead of insertModel; the flag is also passed on when
     * resource relations are recorded.
     */
    private boolean isCoverModel;

    /**
     * Null when the two-argument constructor is used; it is passed unchanged to
     * insertMobileBillSummaryCfg.
     */
    private Boolean isCoverSummaryCfg;

    public DeployModelCmd(DeployModel deployModel, boolean isCover) {
        this.deployModel = deployModel;
        this.isCoverModel = isCover;
    }

    public DeployModelCmd(DeployModel deployModel, boolean isCover, Boolean isCoverSummaryCfg) {
        this(deployModel, isCover);
        this.isCoverSummaryCfg = isCoverSummaryCfg;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (deployModel == null) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("实例化部署对象deployModel为null", "DeployModelCmd_1", "bos-wf-engine", new Object[0]));
        }
        this.importModel(deployModel, commandContext);
        return null;
    }

    private void importModel(DeployModel deployModel, CommandContext commandContext) {
        if (deployModel == null) {
            logger.error("获取导入模型为空");
            return;
        }

        // Any of these lists may be null. The insert helpers return early on null or empty lists,
        // but cover mode needs a non-empty models list and a non-null resources list.
        List<DynamicObject> models = deployModel.getModels();
        List<DynamicObject> resources = deployModel.getResources();
        List<DynamicObject> billSubject = deployModel.getBillSubject();
        try {
            //插入流程分类数据
            ProcessCategoryEntity category = ImportExportProcessUtil.insertProcessCategoryIfNeed(commandContext, deployModel.getCategories());

            //插入模型
            if (this.isCoverModel == true) {
                // The category from the previous step is used only by the insert path; an
                // overwritten model keeps its category.
                updateModelAndResource(commandContext, models, resources);
            } else {
                ModelEntity model = insertModel(models, commandContext, category);
                //插入模型资源
                insertResources(resources, model, commandContext);
            }

            //插入业务实体数据
            insertBillSubject(commandContext, billSubject);

            //插入其他基础数据
            insertCommonBaseDatas(commandContext, deployModel);

            Map<String, Object> params = new HashMap<>(1);
            // With no models the event still fires, with empty params.
            if(models != null && !models.isEmpty()){
                String modelNumber = models.get(0).getString("key");
                params.put("processNumber", modelNumber);
            }
            // Fires within the same command context, after all model, resource, subject and base
            // data writes above.
            new EventTriggerCmd("AfterImportModelEvent", SerializationUtils.toJsonString(params)).execute(commandContext);
            
            // Runs when the command context closes. Any exception, including from models.get(0) on
            // an empty list, is logged and not rethrown, so a failing lifecycle hook doesn't undo
            // the import.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {
                @Override
                public void closed(CommandContext commandContext) {
                    try {
                        NodeLifecycleUtil.executeLifecycleImportListener(models.get(0));
                    } catch (Exception e) {
                        log.error(WfUtils.getExceptionStacktrace(e));
                    }
                }
            });
        } catch (Exception e) {
            // KDException and OrmException propagate unchanged. Any other exception is wrapped
            // with BosErrorCode.sQL, e.g. a message "x" becomes "Error:x. sql:deployCard".
            if (e instanceof KDException) {
                throw (KDException)e;
            }

            if (e instanceof OrmException) {
                throw (OrmException)e;
            }

            throw new KDException(e, BosErrorCode.sQL,
                new Object[] {String.format("Error:%s. sql:%s", e.getMessage(), "deployCard")});
        }
    }

    /**
     * 更新流程定义、资源内容，相当于覆盖已有流程
     * @param commandContext
     * @param models
     * @param resources
     */
    private void updateModelAndResource(CommandContext commandContext, List<DynamicObject> models, List<DynamicObject> resources) {
        //更新模型信息
        ModelEntityManager modelManager = commandContext.getModelEntityManager();
        DynamicObject modelObject = models.get(0);
        String modelKey = modelObject.getString("key");

        QFilter[] filters = new QFilter[] {new QFilter("key", "=", modelKey)};
        // Cover mode requires a model with this key to exist already; on an empty result get(0)
        // throws, and importModel wraps that in a KDException.
        ModelEntity model = modelManager.findByQueryFilters(filters).get(0);

        // Only the bill, bill id, application id, name and business id are overwritten; id, key,
        // version and category stay as stored.
        model.setEntraBill(modelObject.getString("entrabill"));

        String entraBillId = modelObject.getString("entrabillid_id");
        model.setEntraBillId(entraBillId);

        String applicationId = modelObject.getString("applicationid");
        if(WfUtils.isEmpty(applicationId)){
            // When the import carries no application id, it is looked up from the bill id.
            applicationId = WfUtils.getApplicationIdByBillId(entraBillId);
        }
        model.setApplicationId(applicationId);

        model.setName(modelObject.getLocaleString("name"));
        String businessId = modelObject.getString("businessid");
        // An empty businessid falls back to the model key, e.g. key "proc_A" gives business id
        // "proc_A".
        businessId = StringUtils.isEmpty(businessId) ? modelKey : businessId;
        model.setBusinessId(businessId);

        modelManager.update(model);

        //更新模型资源内容
        Long originalResourceId = 0L;
        Long newResourceId = model.getBPMNXMLID();
        // The imported graph is written into the existing resource entity found by the model's
        // BPMNXMLID, so the resource keeps its stored id.
        ResourceEntity resourceEntity = commandContext.getResourceEntityManager().findById(newResourceId);

        for (DynamicObject resource : resources) {
            String name = resource.getString("name");
            // Each resource name must be non-null here. Only the first resource whose name ends
            // with "graph_json" is used, and its exported id is kept for the relation record.
            if (name.endsWith("graph_json")) {
                setResourceData(resource, resourceEntity);

                originalResourceId = resource.getLong("id");
                break;//只需要其一 当前为图形数据
            }
        }
        // If no graph resource is found, originalResourceId stays 0 when the relation is recorded.
        Long modelId = model.getId();
        // Repairs the resource's multi-language words using the model's zh_CN name, id and
        // version.
        ExtractMultiLanguageWordsUtil.repairMultiLangResWords(newResourceId, model.getName().getLocaleValue_zh_CN(), modelId, model.getVersion());

        //保存导入模型和部署id的对应关系
        Long newProcdefId = 0L;
        Long deploymentId = model.getDeploymentId();
        // newProcdefId stays 0 when the model has no deployment or no process definition matches
        // that deployment and key.
        if (!WfUtils.isEmpty(deploymentId)) {
            ProcessDefinitionEntity processDefinition =
                commandContext.getProcessDefinitionEntityManager().findProcessDefinitionByDeploymentAndKey(deploymentId, modelKey);
            if (processDefinition != null) {
                newProcdefId = processDefinition.getId();
            }
        }

        //更新模型id或部署id导致资源关联关系变更，更新关联
        recordResourceRelation(originalResourceId, model, newProcdefId, newResourceId);
        
        // Processes the dynamic partial content of the resource data for this model id.
        BpmnModelUtil.disposeDynamicPartial(resourceEntity.getData(), modelId);
    }

    /**
     * 插入业务实体数据
     * @param commandContext
     * @param billSubject
     */
    private void insertBillSubject(CommandContext commandContext, List<DynamicObject> billSubject) {
        if (billSubject == null || billSubject.isEmpty()) {
            return;
        }
       // The entity is created before the existence check but inserted only when no record for the
       // entity number exists.
       BillSubjectModelEntity billEntity =  commandContext.getBillSubjectModelEntityManager().create();
        // Only the first bill subject in the list is imported.
        DynamicObject resource = billSubject.get(0);
        String entityNumber = resource.getString("entityNumber");
        
        //同一实体已存在时不再插入
        boolean exist = QueryServiceHelper.exists("wf_billsubjectmodel", new QFilter[]{new QFilter("entityNumber", "=", entityNumber)});
        if (!exist) {
            // The id is cleared rather than copied from the imported record.
            billEntity.setId(null);
            billEntity.setBillId(resource.getString("billId"));
            billEntity.setEntityNumber(resource.getString("entityNumber"));
            billEntity.setFormKey(resource.getString("formKey"));
            
            // Creator and modifier ids come from the import, unlike insertModel, which uses the
            // current user; both dates come from the engine clock.
            billEntity.setCreatorId(resource.getLong("creatorId"));
            billEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            billEntity.setModifierId(resource.getLong("modifierId"));
            billEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            
            billEntity.setBillName(resource.getLocaleString("billName"));
            
            // Fallback order for the subject name: "subjectShowname", then "billSubjectName", then
            // "billSubject", e.g. an empty show name with a set "billSubjectName" uses
            // "billSubjectName".
            ILocaleString billSubjectName = resource.getLocaleString("subjectShowname");
            if(WfUtils.isEmpty(billSubjectName)){
                billSubjectName = resource.getLocaleString("billSubjectName");
            }
            if(WfUtils.isEmpty(billSubjectName)){
                billSubjectName = resource.getLocaleString("billSubject");
            }
            billEntity.setBillSubjectName(billSubjectName);
            
            billEntity.setBillSubject(resource.getLocaleString("billSubject"));
            
            billEntity.setFormKeyName(resource.getLocaleString("formKeyName"));
            
            billEntity.setSample(resource.getString("sample"));
            billEntity.setBillSubjectMob(resource.getLocaleString("billSubjectMob"));
            
            billEntity.setBillSubjectMobName(resource.getLocaleString("billSubjectMobName"));
            
            billEntity.setBusinessFieldMappingInfo(resource.getString("businessFieldMappingInfo"));
            
            commandContext.getBillSubjectModelEntityManager().insert(billEntity);
        }
    }

    /**
     * 基础信息 角色、分组、格式、汇总配置等
     * @param commandContext
     * @param deployModel
     */
    private void insertCommonBaseDatas(CommandContext commandContext, DeployModel deployModel) {
        //角色设置
        ImportExportProcessUtil.insertRoles(commandContext, deployModel.getRoles());

        //机构人群配置
        ImportExportProcessUtil.insertCommonBaseData(deployModel.getOrgType(), "wf_orgtype", true, true, false, ENTRYENTITY);

        //重要审批人/部门审批人
        ImportExportProcessUtil.insertKeyAuditors(commandContext, deployModel.getKeyAuditor());

        //移动表单
        TXHandle tx = TX.requiresNew();
        // Mobile form config is written in its own new transaction. On failure that transaction is
        // marked for rollback and the exception is rethrown, and it is closed in every case.
        try {
            ImportExportProcessUtil.insertCommonBaseData(deployModel.getMobileFormConfig(), "bos_mobileformconfig", true, true, false, ENTRYENTITY);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }

        //单据汇总列表配置
        ImportExportProcessUtil.insertMobileBillSummaryCfg(isCoverSummaryCfg, deployModel.getMobileBillSummaryCfg());

        ImportExportProcessUtil.insertCommonAuditComment(deployModel.getCommonAuditComment(), "wf_commonauditcommenttree", true, false, false, null);

        ImportExportProcessUtil.insertCommonBaseData(deployModel.getAuditCommentGroup(), "wf_auditcommentgroup", true, false, false, null);

        ImportExportProcessUtil.insertCommonBaseData(deployModel.getExpressionExtension(), "wf_expressionext", true, false, false, null);
    }

    /**
     * 插入流程定义
     * @param models
     * @param commandContext
     * @param category
     * @return
     */
    private ModelEntity insertModel(List<DynamicObject> models, CommandContext commandContext, ProcessCategoryEntity category) {
        // Returns null for a missing or empty list, in which case no model is inserted.
        if (models == null || models.isEmpty()) {
            return null;
        }

        DynamicObject modelObject = models.get(0);
        ModelEntity model = commandContext.getModelEntityManager().create();

        // The exported model id and BPMN XML id are kept. insertResources then uses this BPMNXMLID
        // as the new resource id.
        model.setId(modelObject.getLong("id"));
        model.setBPMNXMLID(modelObject.getLong("bpmnxmlid"));
        // The organization, creator and modifier come from the current request, not from the
        // imported record.
        model.setOrgUnitId(RequestContext.get().getOrgId());
        model.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
        model.setModifierId(Long.valueOf(RequestContext.get().getUserId()));
        model.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
        model.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());

        String key = modelObject.getString("key");
        model.setKey(key);//唯一标识不变

        // Read with getString here, whereas the cover path reads the name as a locale string.
        model.setName(modelObject.getString("name"));
        String businessId = modelObject.getString("businessid");
        businessId = StringUtils.isEmpty(businessId) ? key : businessId;
        model.setBusinessId(businessId);
        model.setDescription(modelObject.getString("description"));
        // The category must be non-null, since its id is read directly.
        model.setCategory(category.getId());
        model.setEntraBill(modelObject.getString("entrabill"));

        String entraBillId = modelObject.getString("entrabillid_id");
        model.setEntraBillId(entraBillId);

        String applicationId = modelObject.getString("applicationid");
        if(WfUtils.isEmpty(applicationId)){
            applicationId = WfUtils.getApplicationIdByBillId(entraBillId);
        }
        model.setApplicationId(applicationId);

        model.setOperation(modelObject.getString("operation"));
        model.setType(modelObject.getString("type"));

        commandContext.getModelEntityManager().insert(model);
        return model;
    }

    /**
     * 插入模型关联的资源文件
     * @param resources
     * @param model
     * @param commandContext
     */
    private void insertResources(List<DynamicObject> resources, ModelEntity model, CommandContext commandContext) {
        if (resources == null || resources.isEmpty()) {
            return;
        }

        for (DynamicObject resource : resources) {
            ResourceEntity resourceEntity = commandContext.getResourceEntityManager().create();
            String name = resource.getString("name");
            // Only graph resources are stored; entries with a null name or any other suffix are
            // skipped.
            if (name == null || !name.endsWith("graph_json")) {//资源入库只要存储图
                continue;
            }
            
            Long newResourceId = model.getBPMNXMLID();
            resourceEntity.setId(newResourceId);
            resourceEntity.setName(name);

            resourceEntity.setDeploymentId(0L);
            resourceEntity.setGenerated(resource.getBoolean("generated"));
            resourceEntity.setCurrentLanguage(resource.getString("currentlanguage"));

            setResourceData(resource, resourceEntity);
            commandContext.getResourceEntityManager().insert(resourceEntity);
            
            Long modelId = model.getId();
            ExtractMultiLanguageWordsUtil.repairMultiLangResWords(newResourceId, model.getName().getLocaleValue_zh_CN(), modelId, model.getVersion());
            // A freshly inserted model has no process definition yet, so the relation is recorded
            // with procdef id 0.
            recordResourceRelation(resource.getLong("id"), model, 0L, newResourceId);
            
            BpmnModelUtil.disposeDynamicPartial(resourceEntity.getData(), modelId);
        }
    }

    /**
     * 设置资源内容数据
     * @param resource
     * @param resourceEntity
     * @return
     */
    private String setResourceData(DynamicObject resource, ResourceEntity resourceEntity) {
        // Prefers "data" over "content". When data is present it is rewritten and stored, and
        // content is copied as a locale string. When only content is present, it is rewritten and
        // stored as the data. If neither is set, nothing changes. The return value is the possibly
        // rewritten data; callers here ignore it.
        String data = resource.getString("data");
        String content = resource.getString("content");
        if (WfUtils.isNotEmpty(data)) {
            data = replaceResourceOrg(data);
            resourceEntity.setData(data);
            resourceEntity.setContent(resource.getLocaleString("content"));
        } else if (WfUtils.isNotEmpty(content)) {
            content = replaceResourceOrg(content);
            resourceEntity.setData(content);
        }
        return data;
    }

    /**
     * 资源json里第一个节点orgUnitId替换成当前组织
     * @param resource
     */
    private String replaceResourceOrg(String resource) {
        // Replaces only the first "orgUnitId" digits that follow "itemId":"node_1" (nearest match,
        // same line, because "." doesn't cross newlines). For example, with current org 200,
        // ..."itemId":"node_1","orgUnitId":"100"... becomes "orgUnitId":"200". Text with no match
        // is returned unchanged.
        return resource.replaceFirst("(\"itemId\":\"node_1\".*?\"orgUnitId\":\")\\d+(\")", "$1" + RequestContext.get().getOrgId() + "$2");
    }

    /**
     * 记录新老流程、资源数据的关联关系
     * @param originalResourceId
     * @param newModel
     * @param newProcdefId
     * @param newResourceId
     */
    private void recordResourceRelation(Long originalResourceId, ModelEntity newModel, Long newProcdefId, Long newResourceId) {
        // Reads the command's own deployModel rather than a parameter and always uses its first
        // model, passing the cover flag on so the relation is inserted or updated accordingly.
        List<DynamicObject> models = deployModel.getModels();
        DynamicObject model = models.get(0); // 没有多个模型
        ImportExportProcessUtil.insertOrUpdateResRelation(model, originalResourceId, newModel, newProcdefId, newResourceId, this.isCoverModel);
    }
}
