/*
 * Saves edited process start settings in two places that must stay in step. The first is the
 * process config and condition rule records; the second is the startItems and evtStartItems arrays
 * inside the process definition's stored JSON model. Each item is routed by its start type: event
 * items may insert, update or delete a config row, while other items only update an existing
 * config row found by its id. After all items, the rewritten JSON is saved, the definition row is
 * updated, its cached definition is evicted and the operation cache is rebuilt.
 */
package kd.bos.workflow.engine.impl.bpm.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

public class UpdateBpmStartupConditionCmd implements Command<Void> {
    private List<BpmStartupItem> items;
    private Long procDefId;
    private Log log = LogFactory.getLog(this.getClass());

    public UpdateBpmStartupConditionCmd(Long procDefId, List<BpmStartupItem> items) {
        this.items = items;
        this.procDefId = procDefId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Null or empty input exits before any record, model or cache is touched.
        if (this.items == null || this.items.isEmpty()) {
            this.log.info("The bpmStartupItems is null!");
            return null;
        }

        ProcessConfigEntityManager configManager = commandContext.getProcessConfigEntityManager();
        ConditionalRuleEntityManager conditionManager = commandContext.getConditionRuleEntityManager();
        ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();
        ProcessDefinitionEntity procDefEntity =
            commandContext.getProcessDefinitionEntityManager().findById(this.procDefId);
        ResourceEntity resourceEntity = resourceEntityManager.findById(procDefEntity.getResourceId());
        JSONObject modelJSON = JSON.parseObject(resourceEntity.getData());
        String startItemProp = "properties.startItems";

        String evtStartItemProp = "properties.evtStartItems";
        JSONArray startItemsModel = (JSONArray)BpmnModelUtil.getProperty(modelJSON, startItemProp);
        JSONArray evtStartItemsModel = (JSONArray)BpmnModelUtil.getProperty(modelJSON, evtStartItemProp);
        // A model without event start items gets a fresh array, so the event branch can add to it
        // and the property is written back at the end. startItems gets no such default and is
        // passed through as read.
        if(evtStartItemsModel == null) {
        	evtStartItemsModel = new JSONArray();
        }
        for (BpmStartupItem item : this.items) {
            if("event".equals(item.getStartType())) {
            	insertOrUpdateEventStartItem(item, commandContext);

            	insertOrUpdateModelEventStartItem(item, evtStartItemsModel);
            }else {
	            // Condition changes are applied first, then the plain settings are copied onto the
	            // same config, which is saved once.
	            ProcessConfigEntity processConfig = updateProcessConfigCondition(item, configManager, conditionManager);
	            processConfig.setOperation(item.getOperation());
	            processConfig.setAllowStart(item.isAllowStart());
	            processConfig.setBatchNumber(item.getBatchNumber());
	            processConfig.setBatchNumName(item.getBatchNumName());
	            configManager.update(processConfig);
	            updateModelStartItem(item, startItemsModel);
            }
        }
        BpmnModelUtil.setProperty(modelJSON, startItemProp, startItemsModel);
        BpmnModelUtil.setProperty(modelJSON, evtStartItemProp, evtStartItemsModel);
        // The JSON is written only after every item has been applied, so the resource is saved
        // once with all changes.
        resourceEntity.setData(modelJSON.toJSONString());
        resourceEntityManager.update(resourceEntity);

        ProcessDefinitionEntityManager entityManager = commandContext.getProcessDefinitionEntityManager();
        ProcessDefinitionEntity processDefinition =
            entityManager.findById(this.procDefId, String.format("%s,%s", "id", "modifyDate"));
        entityManager.update(processDefinition);
        DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache =
            commandContext.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache();
        // Evicting the cached definition keeps later reads from using the model as it was before
        // this update.
        processDefinitionCache.remove(this.procDefId);

        // 重新按照数据库中的模型初始化缓存
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(resourceEntity.getData());
        // The model is parsed from the JSON string just stored on resourceEntity, so the rebuilt
        // operation cache matches what was saved.
        DynamicSchemeUtil.disposeOperationCache(commandContext, this.procDefId, model, true);
        return null;
    }

    /**
     * Updates, in place, the first model entry whose entitynumber equals the item's entity. A null
     * or empty array, a missing entity number or no match leaves the model unchanged. The
     * condition is replaced when the item has one, set to null only when its rule was deleted, and
     * kept otherwise. The model stores getOperationValue, while the config row stores
     * getOperation.
     */
    private void updateModelStartItem(BpmStartupItem item, JSONArray modelItems) {
        if (modelItems == null || modelItems.isEmpty()) {
            return;
        }
        String entityNumber = item.getEntityNumber();
        if (WfUtils.isEmpty(entityNumber)) {
            return;
        }
        for (int i = 0; i < modelItems.size(); i++) {
            JSONObject modelItem = modelItems.getJSONObject(i);
            if (!entityNumber.equals(modelItem.getString("entitynumber"))) {
                continue;
            }
            if (WfUtils.isNotEmpty(item.getCondition())) {
                modelItem.put("condition", getConditionJSON(item));
            } else {
                if (item.isCondRuleDeleted()) {
                    modelItem.put("condition", null);
                }
            }
            modelItem.put("operation", item.getOperationValue());
            modelItem.put("allowstart", item.isAllowStart());
            modelItem.put("batchnumber", item.getBatchNumber());
            modelItem.put("batchnumname", item.getBatchNumName());
            break;
        }
    }

    /**
     * Only the first array element serves as the event start entry, so several event items in one
     * call all write to that entry. An empty array gets a new entry first. If the item has neither
     * a condition nor an event number, the whole array is cleared, which removes that new entry
     * too. Otherwise the condition follows the same replace, null or keep rule as plain start
     * items. The event name and number are written only when an event number is present.
     */
    private void insertOrUpdateModelEventStartItem(BpmStartupItem item, JSONArray modelItems) {
        JSONObject modelItem = null;
        if (modelItems.isEmpty()) {
        	modelItem = new JSONObject();
        	modelItems.add(modelItem);
        }else {
        	modelItem = modelItems.getJSONObject(0);
        }
        if(WfUtils.isEmpty(item.getCondition()) && WfUtils.isEmpty(item.getEventNumber())) {
        	modelItems.clear();
        	return;
        }
        if (WfUtils.isNotEmpty(item.getCondition())) {
            modelItem.put("condition", getConditionJSON(item));
        } else {
            if (item.isCondRuleDeleted()) {
                modelItem.put("condition", null);
            }
        }

        if(WfUtils.isNotEmpty(item.getEventNumber())) {
            modelItem.put("eventName", item.getEventName());
            modelItem.put("eventNumber", item.getEventNumber());
        }
    }

	/**
	 * Converts the condition JSON string to a rule entity and back to a JSON value, so the model
	 * stores the entity's field layout rather than the raw input string.
	 */
	private Object getConditionJSON(BpmStartupItem item) {
		ConditionalRuleEntity condRule =
		    ConditionalRuleConvertUtil.jsonToConditionalRuleModel(item.getCondition());
		return JSON.toJSON(condRule);
	}

    /**
     * Loads the item's config and applies the condition change without saving it, so the caller
     * must call update. A deleted rule is removed by the item's condition id, and both the start
     * condition and the rule id are nulled. A new or changed condition is saved, and its rule text
     * and id are copied to the config. With neither, the config comes back unchanged.
     */
    private ProcessConfigEntity
        updateProcessConfigCondition(BpmStartupItem item, ProcessConfigEntityManager configManager,
            ConditionalRuleEntityManager conditionManager) {
        ProcessConfigEntity processConfig = configManager.findById(item.getProcessConfigId());
        if (item.isCondRuleDeleted()) {
            conditionManager.delete(item.getConditionId());
            processConfig.setStartCondition(null);
            processConfig.setCondRuleId(null);
        } else {
            if (WfUtils.isNotEmpty(item.getCondition())) {
                ConditionalRuleEntity condRule =
                    ConditionalRuleConvertUtil.jsonToConditionalRuleModel(item.getCondition());
                conditionManager.saveOrUpdateConditionRule(condRule);
                processConfig.setStartCondition(condRule.getConditionRule());
                processConfig.setCondRuleId(condRule.getId());
            } else {
            	log.info(String.format("%s not modified!", item));
            }
        }
        return processConfig;
    }

    private void insertOrUpdateEventStartItem(BpmStartupItem item,
        CommandContext commandContext) {
        ProcessConfigEntityManager configManager = commandContext.getProcessConfigEntityManager();
        ConditionalRuleEntityManager conditionManager = commandContext.getConditionRuleEntityManager();
        ProcessDefinitionEntityManager procdefManager = commandContext.getProcessDefinitionEntityManager();
        // When a config id exists and the item has lost both its event number and its condition
        // rule, the whole config row is deleted. Otherwise the condition, start type and event
        // number are updated.
        if (WfUtils.isNotEmpty(item.getProcessConfigId())) {
        	if(WfUtils.isEmpty(item.getEventNumber()) && item.isCondRuleDeleted()){
        		configManager.delete(item.getProcessConfigId());
        		return;
        	}
            ProcessConfigEntity processConfig = updateProcessConfigCondition(item, configManager, conditionManager);
            processConfig.setStartType(item.getStartType());
            processConfig.setEventNumber(item.getEventNumber());
            configManager.update(processConfig);
        } else {
        	// A new event start needs a condition or an event number. With neither, no row is
        	// created.
        	if(WfUtils.isEmpty(item.getCondition()) && WfUtils.isEmpty(item.getEventNumber())) {
        		this.log.info("event start: condition and batchNumber is null! Do not add!");
        		return;
        	}
			// The definition is looked up by the item's own process definition id, not by this
			// command's procDefId.
			ProcessDefinitionEntity processDefinition = procdefManager.findById(item.getProcDefId());
			Long processDefinitionId = processDefinition.getId();
			ProcessConfigEntity processConfig = configManager.create();
			processConfig.setProcDefId(processDefinitionId);
			// The config is enabled only when the definition's enable value equals "enable",
			// ignoring case.
			processConfig.setEnable("enable".equalsIgnoreCase(processDefinition.getEnable()));
	        if (WfUtils.isNotEmpty(item.getCondition())) {
	            ConditionalRuleEntity condRule =
	                ConditionalRuleConvertUtil.jsonToConditionalRuleModel(item.getCondition());
	            // The rule is tied to the process definition before saving, so the id copied to
	            // the config belongs to a rule of this definition.
	            condRule.setProcdefid(processDefinitionId);
	            commandContext.getConditionRuleEntityManager().saveOrUpdateConditionRule(condRule);
	            processConfig.setStartCondition(condRule.getConditionRule());
	            processConfig.setCondRuleId(condRule.getId());
	        }
	        // The allow-next-person flag is copied from the main process of the stored model. When
	        // that process has no such setting, the flag is left unset on the new config.
	        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getBpmnModelByProcDefId(processDefinitionId).getMainProcess();
	        AllowNextPersonSettingModel allowNextPerson = process.getAllowNextPersonSettingModel();
	        if (allowNextPerson != null) {
	            processConfig.setAllowNextPerson(allowNextPerson.isAllowNextPersonWhenMatch());
	        }
	        processConfig.setStartType(item.getStartType());
	        processConfig.setEventNumber(item.getEventNumber());
	        processConfig.setProcessType(ModelType.BizFlow.name());
			configManager.insert(processConfig);
        }
    }
}
