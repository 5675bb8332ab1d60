/*
 * Saves a process template built from a DynamicObject and keeps its stored JSON model in step. An
 * empty id means create: a new resource receives either a copy of the parent template's model with
 * this template's properties written in, or a default model of process, start signal, sequence
 * flow and end. The resource is inserted before the template so its id can be set on the template.
 * A present id means update: the template is saved, then name, description, business id and org
 * are rewritten in the resource's "properties". Both paths finish by extracting multi-language
 * words keyed by resource id, template id and number.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityImpl;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;

public class SaveProcTemplateCmd implements Command<Long>{
	private ProcTemplateEntity template;
	
	public SaveProcTemplateCmd(DynamicObject dynamicObject) {
		this.template = new ProcTemplateEntityImpl(dynamicObject);
	}

	@Override
	public Long execute(CommandContext commandContext) {
		if(WfUtils.isEmpty(template.getId())) {
			createProcTemplate(commandContext);
		}else {
			updateProcTemplate(commandContext);
		}
		// Read after saving, so for a new template it reflects whatever id the insert left on the
		// entity.
		return template.getId();
	}
	
	/**
	 * 新增流程模板
	 * 
	 * @param commandContext
	 */
	private void createProcTemplate(CommandContext commandContext) {
		// 保存模板的JSON内容
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ResourceEntity resource = resourceManager.create();
		String data = null;
		// Here the parent is the template being copied from, not a category.
		Long parentId = template.getParentId();
		if(WfUtils.isNotEmpty(parentId)) {
			data = getCopiedResourceData(commandContext, parentId);
		}else {
			data = getDefaultResourceData();
		}
		resource.setData(data);
		// Inserting first gives the resource an id before the template that references it is
		// inserted.
		resourceManager.insert(resource);
		Long resourceId = resource.getId();
		
		// 新增流程模板
		String name = String.valueOf(template.getName());
		template.setResourceId(resourceId);
		commandContext.getProcTemplateEntityManager().insert(template);
		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId, name, template.getId(), "", template.getNumber());
	}
	
	/**
	 * 更新流程模板
	 * 
	 * @param commandContext
	 */
	private void updateProcTemplate(CommandContext commandContext) {
		// 保存模板信息
		commandContext.getProcTemplateEntityManager().update(template);
		Long resourceId = template.getResourceId();
		
		// 替换JSON内容中的属性
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ResourceEntity resource = resourceManager.findById(resourceId);
		// Only name, description, business id and org are rewritten; process_id keeps its stored
		// value.
		JSONObject data = JSON.parseObject(resource.getData());
		JSONObject properties = data.getJSONObject("properties");
		// A null name or description leaves the stored value unchanged, whereas business id and
		// org are always written, even when null.
		if(template.getName() != null) {
			properties.put("name", template.getName().getLocaleValue());
		}
		if(template.getDescription() != null) {
			properties.put("documentation", template.getDescription().getLocaleValue());
		}
		properties.put("businessId", template.getIdentification());
		properties.put("orgUnitId", template.getOrgId());
		// 保存JSON
		resource.setData(data.toJSONString());
		resourceManager.update(resource);
		
		// 抽取流程名称
		String name = String.valueOf(template.getName());
		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId, name, template.getId(), "", template.getNumber());
	}
	
	/**
	 * The model of the template copied from (the parent), with this template's process number,
	 * name, description, business id and organization.
	 */
	private String getCopiedResourceData(CommandContext commandContext, Long parentId) {
		// Reads the parent's stored model and changes only its "properties" object, so all nodes
		// and flows are carried over unchanged.
		ProcTemplateEntity parent = commandContext.getProcTemplateEntityManager().findById(parentId);
		ResourceEntity parentResource = commandContext.getResourceEntityManager().findById(parent.getResourceId());
		JSONObject data = JSON.parseObject(parentResource.getData());
		JSONObject properties = data.getJSONObject("properties");
		// Writing the template number as process_id keeps the copy from carrying the parent's
		// process id.
		properties.put("process_id", template.getNumber());
		if(template.getName() != null) {
			properties.put("name", template.getName().getLocaleValue());
		}
		if(template.getDescription() != null) {
			properties.put("documentation", template.getDescription().getLocaleValue());
		}
		properties.put("businessId", template.getIdentification());
		properties.put("orgUnitId", template.getOrgId());
		return data.toJSONString();
	}
	
	private String getDefaultResourceData() {
		// Lists the process properties first, then start signal, sequence flow and end event, for
		// getDefaultBpmnModel to build the model from.
		List<Map<String, Object>> configs = new ArrayList<Map<String, Object>>();
		Map<String, Object> config = new HashMap<String, Object>();
		Long orgId = template.getOrgId();
		String number = template.getNumber();
		config.put("name", template.getName());
		config.put("number", number);
		config.put("businessid", template.getIdentification());
		config.put("orgUnitId", orgId);
		config.put("type", "Process");
		// The template's entity must be present, since its number and name are read into the
		// process properties.
		DynamicObject entity = template.getEntity();
		config.put("entraBillId", template.getEntityId());
		config.put("entraBill", entity.getString("number"));
		config.put("entraBillName", entity.getString("name"));
		configs.add(config);
		Map<String, Object> startConfig = new HashMap<String, Object>();
		startConfig.put("type","StartSignalEvent");
		configs.add(startConfig);
		Map<String, Object> sequenceFlowConfig = new HashMap<String, Object>();
		sequenceFlowConfig.put("type","SequenceFlow");
		configs.add(sequenceFlowConfig);
		Map<String, Object> endConfig = new HashMap<String, Object>();
		endConfig.put("type","EndNoneEvent");
		configs.add(endConfig);
		BpmnModel bpmnModel = GraphCodecUtils.getDefaultBpmnModel("WorkflowModel", configs);
		return GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
	}
}
