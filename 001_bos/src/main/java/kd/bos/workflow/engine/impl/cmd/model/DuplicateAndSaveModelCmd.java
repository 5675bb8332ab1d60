/*
 * Copies an existing workflow model into a new, unpublished model with its own graph resource,
 * using values from a caller-supplied property map. execute loads the source model, then
 * insertBpmnxml reads the source graph, rebuilds it as a BpmnModel, applies the new key, name,
 * description, business id and org unit through a DuplicateModel, and stores the result as a new
 * resource. insertModel then creates the model entity that points at that resource and extracts
 * its multi-language words. The resource must be inserted first because its id is written into the
 * new model.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DuplicateAndSaveModelCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 4988253582369413906L;

    /**
     * Id of the source model to copy; execute rejects the command when it is null.
     */
    private Long modelId;
    /**
     * 新增的属性:
     * 业务主键 key
     * 业务名称 name
     * 业务流程 businessid
     * 业务描述 description
     * 来源单据编码 entrabillid
     * 来源单据 entrabill
     * 来源应用 applicationid
     * 数据权限组织 orgunitid
     */
    private transient Map<String, Object> duplicateProperties;

    /**
     * Keeps the map as given, so entries the caller changes before execute are the ones used.
     */
    public DuplicateAndSaveModelCmd(Long modelId, Map<String, Object> duplicateProperties) {
        this.modelId = modelId;
        this.duplicateProperties = duplicateProperties;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // A null map is rejected with the same exception as a null id; without this check, the
        // first property lookup would throw a NullPointerException.
        if (modelId == null || duplicateProperties == null) {
            throw new WFIllegalArgumentException("modelId is null");
        }

        ModelEntity modelEntity = commandContext.getModelEntityManager().findById(modelId);
        // A null result also fails this instanceof test, so a missing model ends with a null
        // return instead of an exception.
        if (modelEntity instanceof ModelEntityImpl) {
            Long bpmnxmlId = ((ModelEntityImpl) modelEntity).getBPMNXMLID();

            // Checked before anything is inserted, so a source without a graph resource leaves no
            // new rows behind.
            if (bpmnxmlId == null)
                throw new WFIllegalArgumentException("resources is not setting!");

            // Runs before insertModel because the new model stores the id returned here.
            Long newBpmnxmlId = insertBpmnxml(commandContext, modelEntity);
            ModelEntity newModelEntity = insertModel(commandContext, modelEntity, newBpmnxmlId);

            String.format(ResManager.loadKDString("流程: %1$s[ID:%2$s] 复制自 流程: %3$s[ID:%4$s]", "DuplicateAndSaveModelCmd_1", "bos-wf-engine", new Object[0]), newModelEntity.getKey(), newModelEntity.getId(), modelEntity.getKey(), modelEntity.getId());
            return newModelEntity.getId();
        }
        // Reached when the source model is not found or is not a ModelEntityImpl.
        return null;
    }

    /**
     * Pairs the requested values with the source model's current values so that BpmnModel.copy can
     * replace the old ones in the graph.
     */
    private DuplicateModel getDuplicateModel(ModelEntity modelEntity) {
        // 新建流程的业务主键
        String key = (String) duplicateProperties.get("key");
        // insertModel casts these same name and description entries to OrmLocaleValue, so the
        // caller's objects must satisfy both casts.
        ILocaleString name = (ILocaleString) duplicateProperties.get("name");
        ILocaleString description = (ILocaleString) duplicateProperties.get("description");
        // Must be present, because equals is called on it when the org unit is set.
        Long orgunitid = (Long) duplicateProperties.get("orgunitid");
        Object businessIdObj = duplicateProperties.get("businessid");
        // A missing business id becomes an empty string here; insertModel casts the same entry
        // straight to String, so it must be a String or null.
        String businessId = businessIdObj == null ? "" : businessIdObj.toString();
        DuplicateModel duplicateModel = new DuplicateModel();
        duplicateModel.setModelKey(key);
        duplicateModel.setModelName(name);
        duplicateModel.setModelBusinessId(businessId);
        duplicateModel.setModelDescription(description);
        // The org unit is passed on only when it changes: with source org 100, a request for 100
        // gives null and a request for 200 gives 200.
        duplicateModel.setModelOrgunitid(orgunitid.equals(modelEntity.getOrgUnitId()) ? null : orgunitid);
        // 原模型的业务主键，名称，描述，业务流程
        duplicateModel.setModelKeyOld(modelEntity.getKey());
        duplicateModel.setModelNameOld(modelEntity.getName());
        duplicateModel.setModelDescriptionOld(modelEntity.getDescription());
        duplicateModel.setModelBusinessIdOld(modelEntity.getBusinessId());
        return duplicateModel;
    }

    /**
     * TODO: 获取来源单的单据名称
     */
    private String getOldModelBillName(String entraBillId) {
        return null;
    }

    /**
     * 插入模型对应的图形json xml
     */
    private Long insertBpmnxml(CommandContext commandContext, ModelEntity modelEntity) {
        ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();

        String newContent = this.getNewContent(resourceEntityManager, modelEntity);

        return insertBpmnxmlDo(resourceEntityManager, newContent);
    }

    /**
     * 执行插入
     */
    private Long insertBpmnxmlDo(ResourceEntityManager resourceEntityManager, String newContent) {
        ResourceEntity newBPMNResourceEntity = resourceEntityManager.create();
        newBPMNResourceEntity.setData(newContent);

        // The resource name is the new key plus a fixed suffix, for example key "proc01" gives
        // "proc01.graph_json".
        String name = duplicateProperties.get("key") + "." + "graph_json";
        newBPMNResourceEntity.setName(name);

        resourceEntityManager.insert(newBPMNResourceEntity);
        // The id is read after insert, once the manager has stored the entity.
        return newBPMNResourceEntity.getId();
    }

    /**
     * 获取【流程图Json】
     */
    private String getNewContent(ResourceEntityManager resourceEntityManager, ModelEntity modelEntity) {
        String newContent = null;

        Long bpmnxmlId = modelEntity.getBPMNXMLID();
        // Reads the source graph through the same resource manager that later inserts the copy.
        ResourceEntity BPMNResourceEntity = resourceEntityManager.findById(bpmnxmlId);
        String content = BPMNResourceEntity.getData();

        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(content);

        // 流程模型基本信息复制：包括流程的业务主键、流程名称、描述、业务流程、所属组织
        DuplicateModel duplicateModel = this.getDuplicateModel(modelEntity);
        // The copy, not the loaded model, receives the new values, and it is serialized back to
        // JSON for the new resource.
        BpmnModel modelNew = model.copy(duplicateModel);
        newContent = GraphCodecUtils.convertBpmnModelToJSON(modelNew);

        return newContent;
    }

    /**
     * 插入模型ModelEntity
     *
     * @param bpmnxmlId      根据modelEntity的BPMN构建新的.bpmnxml
     */
    private ModelEntity insertModel(CommandContext commandContext, ModelEntity modelEntity, Long bpmnxmlId) {
        Long newModelId = null;

        // 新建modelEntity
        ModelEntity newModelEntity = commandContext.getModelEntityManager().create();
        newModelEntity.setBPMNXMLID(bpmnxmlId);

        newModelEntity.setVersion(""); // 复制操作产生新的流程设计相当于新的流程,设备版本为空
        // No deployment id and no publish flag are set, so the copy has to be deployed on its own
        // before it can run.
        newModelEntity.setDeploymentId(null);
        newModelEntity.setPublish(false);

        String key = (String) duplicateProperties.get("key");
        // Both localized values are reduced to one string through getLocaleValue; a missing entry
        // throws a NullPointerException here.
        String name = ((OrmLocaleValue) duplicateProperties.get("name")).getLocaleValue();
        String businessId = (String) duplicateProperties.get("businessid");
        String description = ((OrmLocaleValue) duplicateProperties.get("description")).getLocaleValue();
        String entrabill = (String) duplicateProperties.get("entrabill");
        String entrabillid = (String) duplicateProperties.get("entrabillid");
        Long orgunitid = (Long) duplicateProperties.get("orgunitid");
        String applicationId = (String) duplicateProperties.get("applicationid");
        newModelEntity.setKey(key);
        newModelEntity.setName(name);
        newModelEntity.setBusinessId(businessId);
        newModelEntity.setDescription(description);
        newModelEntity.setEntraBill(entrabill);
        newModelEntity.setEntraBillId(entrabillid);
        newModelEntity.setApplicationId(applicationId);
        newModelEntity.setOrgUnitId(orgunitid);
        // Type, operation and category are inherited from the source; every other field comes from
        // the property map.
        newModelEntity.setType(modelEntity.getType());
        newModelEntity.setOperation(modelEntity.getOperation());
        newModelEntity.setCategory(modelEntity.getCategory());

        commandContext.getModelEntityManager().insert(newModelEntity);
        // The id exists only after insert, and the word extraction below needs it.
        newModelId = newModelEntity.getId();

        // Registers the new model's words against the new resource id, the chosen name and key.
        ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(bpmnxmlId, name, newModelId, "", key);

        return newModelEntity;
    }

}
