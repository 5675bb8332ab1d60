/*
 * Compares the original and modified BPMN model JSON and turns the differences into modify-log
 * entities. A JSON patch from original to modified is split into paths on flow elements and paths
 * on the main process. Each path becomes a parameter map: a deleted node, an added node, or an
 * old/new property value. Every map is made into an entity through the log entity manager. Maps
 * that carry a business group are collected per element and group, merged, and each merged map
 * yields one entity. Element entries come first in the result, then process entries. For a dynamic
 * config scheme, the same newly generated revision number is put into every property-change map.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.patch.JsonPatch;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
* @Description: 对比修改后的新模型和旧模型，生成Bpmn图元JSON补丁，并根据补丁生成修改日志实体
*/
public class CompareVersionDifferenceCmd implements Command<List<ModelModifyLogEntity>>, Serializable {

	private static final long serialVersionUID = -5585516877563715506L;
	/*Bpmn图元JSON数据*/
	private String modelJson;
	/**
	 * The baseline side of the diff; modelJson is the changed side and is also the JSON parsed
	 * into the BpmnModel.
	 */
	private String origModelJson;
	/*提供修改日志实体该引用的实体*/
	private IModelModifyLog entity;
	/*忽略的字段*/
	private Set<String> ignoredProps;

	public CompareVersionDifferenceCmd(String modelJson,String origModelJson, IModelModifyLog entity, Set<String> ignoredProps) {
		this.modelJson = modelJson;
		this.origModelJson = origModelJson;
		this.entity = entity;
		this.ignoredProps = ignoredProps;
	}	

	@Override
	public List<ModelModifyLogEntity> execute(CommandContext commandContext) {
		
		JsonNode patchJson = getBpmnPatch();
		return getEntities(patchJson, commandContext);
	}
	
	private JsonNode getBpmnPatch() {
		// Diff direction is original to modified, so added values appear on the modified side of
		// the patch.
		JsonPatch patch = BpmnDiffUtil.getJsonDiffPatch(origModelJson, modelJson);
		return BpmnDiffUtil.getBpmnPatch(patch);
	}
	
	private List<ModelModifyLogEntity> getEntities(JsonNode bpmnPatch, CommandContext commandContext) {
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
		ModelModifyLogEntityManager manager = commandContext.getModifyLogEntityManager();
		
		List<Map<String, String>> elementPaths = ModelModifyLogUtils.getElementPathsByBpmnPatch(bpmnPatch, bpmnModel);
		List<String> processPaths = ModelModifyLogUtils.getProcessPathsByBpmnPatch(bpmnPatch, bpmnModel);
		
		List<ModelModifyLogEntity> entities = new ArrayList<>();
		// 如果是动配实体，获取最新修订版本号
		Integer revision = null;
		// Only dynamic config schemes get a revision. It is generated once here so every entry
		// produced by this run shares it.
		if(this.entity instanceof DynamicConfigSchemeEntity) {
			revision = manager.generateLatestVersion(((DynamicConfigSchemeEntity)this.entity).getId());
		}
		putElementModifyEntities(entities, elementPaths, bpmnModel, manager, revision);
		putProcessModifyEntities(entities, processPaths, bpmnModel, manager, revision);
		
		return entities;
	}
	
	/**
	* @Description: 将指定模型的节点所做的修改内容和原值生成的修改日志实体放入指定集合
	*/
	private void putElementModifyEntities(List<ModelModifyLogEntity> result, List<Map<String, String>> elementPaths, BpmnModel bpmnModel, ModelModifyLogEntityManager manager, Integer revision) {
		// Entries for every element, whatever its container, are created against the main process.
		Process process = bpmnModel.getMainProcess();
		
		List<Map<String, Object>> params = getElementParams(elementPaths, bpmnModel, manager, revision);
		
		ResourceEntity resource = getResourceEntity();
		Map<String, Set<Map<String,Object>>> bizGroups = new HashMap<>();

		for(Map<String, Object> param : params) {
			//先统计业务组名称
			if (recordBizGroup(param, bizGroups)) {
				continue;
			}
			//如果业务组名称为空，不合并，正常生成
			ModelModifyLogEntity modelModifyLogEntity = manager.generateEntity(resource, this.entity, process, param);

			// 增加判断，若任务或节点的content和oldval都为空，则不记录该内容
			if (!WfUtils.isNotEmpty(modelModifyLogEntity.getContent()) && !WfUtils.isNotEmpty(modelModifyLogEntity.getOldval()))continue;

			result.add(modelModifyLogEntity);
		}
		//批量合并业务参数，并且生成modellog
		putMeragedEntity(bizGroups, resource, process, result, manager);
	}
	
	private List<Map<String, Object>> getElementParams(List<Map<String, String>> elementPaths, BpmnModel bpmnModel, ModelModifyLogEntityManager manager, Integer revision) {
		// Parsed once for the property lookups below; node lookups use the raw strings instead.
		JSONObject origModel = JSON.parseObject(this.origModelJson);
		JSONObject model = JSON.parseObject(this.modelJson);
		
		List<Map<String, Object>> params = new ArrayList<>(16);
		
		// 记录已生成新增日志的节点，避免重复记录
		Set<String> addElements = new HashSet<>();
		
		for(Map<String, String> map : elementPaths) {
			String path = map.get("path");
			if(isPathsIgnored(path))continue;

			String resourceId = map.get("resourceId");

			// 尝试从原模型json和变更后的模型json中解析节点的信息
			JSONObject origJsonObject = BpmnModelUtil.getNodeJSON(this.origModelJson, resourceId);
			JSONObject modelJsonObject = BpmnModelUtil.getNodeJSON(this.modelJson, resourceId);

			String action = map.get("_action_");

			// Any non-empty action marks a deleted node; its entry holds the whole original node
			// JSON as oldValue.
			if (WfUtils.isNotEmpty(action)) {

				Map<String, Object> param = new HashMap<>();
				param.put("flowElementId", String.format(ResManager.loadKDString("%1$s（删除）","CompareVersionDifferenceCmd_0","bos-wf-engine"), resourceId));
				String origElementJson = origJsonObject.toJSONString();
				param.put("oldValue", origElementJson);
				params.add(param);
				continue;
			}
			// 如果原模型json数据中找不到指定id的元素，说明是新增节点
			if (origJsonObject == null && modelJsonObject != null) {
				Map<String, Object> param = new HashMap<>();
				if (!addElements.contains(resourceId)) {
					param.put("flowElementId", String.format(ResManager.loadKDString("%1$s（增加）","CompareVersionDifferenceCmd_1","bos-wf-engine"), resourceId));
					param.put("newValue", modelJsonObject.toJSONString());
					params.add(param);
				}
				// Recorded after the check, so later paths of the same new node fall through to
				// continue without adding anything.
				addElements.add(resourceId);
				continue;
			}

			// 解析元素JSON数据中的值
			Object oldVal = BpmnModelUtil.getProcessNodeProperty(origModel, resourceId, path);
			Object newVal = BpmnModelUtil.getProcessNodeProperty(model, resourceId, path);
			String oldValStr = null;
			String newValStr = null;
			if(oldVal != null)oldValStr = oldVal.toString();
			if(newVal != null)newValStr = newVal.toString();
			
			Map<String, Object> param = ModelModifyLogUtils.getParamsByPatch(resourceId, oldValStr, newValStr, path, this.entity, bpmnModel, manager);
			// Only property-change maps receive the revision; added and deleted node maps do not.
			if(revision != null)param.put("revision", revision);
			params.add(param);
		}
		return params;
	}
	
	/**
	* @Description: 将指定模型的主流程所做的修改内容和原值生成的修改日志实体放入指定集合
	*/
	private void putProcessModifyEntities(List<ModelModifyLogEntity> result, List<String> processPaths, BpmnModel bpmnModel, ModelModifyLogEntityManager manager, Integer revision) {
		Process process = bpmnModel.getMainProcess();
		
		List<Map<String, Object>> params = getProcessParams(processPaths, bpmnModel, manager, revision);
				
		ResourceEntity resource = getResourceEntity();
		Map<String, Set<Map<String,Object>>> bizGroups = new HashMap<>();
		for(Map<String, Object> param : params) {
			//先统计业务组名称
			if (recordBizGroup(param, bizGroups)) {
				continue;
			}
			//如果业务组名称为空，不合并，正常生成
			ModelModifyLogEntity modelModifyLogEntity = manager.generateEntity(resource, this.entity, process, param);

			// 增加判断，若任务或节点的content和oldval都为空，则不记录该内容
			if (!WfUtils.isNotEmpty(modelModifyLogEntity.getContent()) && !WfUtils.isNotEmpty(modelModifyLogEntity.getOldval()))continue;

			result.add(modelModifyLogEntity);
		}
		//批量合并业务参数，并且生成modellog
		putMeragedEntity(bizGroups, resource, process, result, manager);
	}
	
	private List<Map<String, Object>> getProcessParams(List<String> processPaths, BpmnModel bpmnModel, ModelModifyLogEntityManager manager, Integer revision) {
		List<Map<String, Object>> params = new ArrayList<>(16);
		
		// 固定节点元素id："node_1"，主流程无元素id
		for(String path : processPaths) {
			if(isPathsIgnored(path))continue;
			
			// Read straight from the JSON strings; a missing property gives null and is passed on
			// as a null string.
			Object oldVal = BpmnModelUtil.getProcessProperty(this.origModelJson, path);
			Object newVal = BpmnModelUtil.getProcessProperty(this.modelJson, path);
			String oldValStr = null;
			String newValStr = null;
			if(oldVal != null)oldValStr = oldVal.toString();
			if(newVal != null)newValStr = newVal.toString();
			
			Map<String, Object> param = ModelModifyLogUtils.getParamsByPatch("node_1", oldValStr, newValStr, path, this.entity, bpmnModel, manager);
			if(revision != null)param.put("revision", revision);
			params.add(param);
		}
		return params;
	}

	/**
	* @Description: 获取实体所属应用资源实体
	*/
	private ResourceEntity getResourceEntity() {
		// Called once by each of the two put methods, so the resource is loaded twice per run.
		Long id = this.entity.getResourceId();
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);  
		return (ResourceEntity)service.getRepositoryService().findEntityById(id, "wf_resource");
	}
	
	/**
	* @Description: 判断路径是否为忽略的字段
	*/ 
	private boolean isPathsIgnored(String path) {
		// Empty or null paths are never ignored. "properties.name" is checked as "name".
		if(WfUtils.isEmpty(path))return false;
		path = path.replace("properties.", "");
		return this.ignoredProps.contains(path);
	}
	
	/**
	 * @Description: 将模型参数中根据业务组名的分类收集
	 */
	private boolean recordBizGroup(Map<String, Object> param,Map<String, Set<Map<String,Object>>> bizGroups){
		
		// Grouping key is flowElementId and bizGroup joined by a colon, e.g. "userTask1:grpA". A
		// missing element id gives the text "null". A non-String bizGroup value would fail the
		// cast.
		Object bizGroupObj = param.get("bizGroup");
		if(bizGroupObj!=null){
			String bizGroup = (String)bizGroupObj;
			String elementId = param.get("flowElementId") == null ? null : (String)param.get("flowElementId");

			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(elementId).append(":").append(bizGroup);
			String key = keyBuilder.toString();

			// Maps are kept in a HashSet, so two maps with equal contents count once in a group.
			Set<Map<String, Object>> groupSet = bizGroups.computeIfAbsent(key,k -> new HashSet<>());
			groupSet.add(param);
			bizGroups.put(key, groupSet);
			return true;
		}
		return false;
	}
	
	private void putMeragedEntity(Map<String, Set<Map<String,Object>>> bizGroups,
			ResourceEntity resource,Process process,List<ModelModifyLogEntity> result,
			ModelModifyLogEntityManager manager){
		// Merging is delegated to ModelModifyLogUtils; each map it returns becomes exactly one
		// entity.
		List<Map<String, Object>> mergedparams = ModelModifyLogUtils.mergeBizGroupParams(bizGroups);
		for(Map<String, Object> param : mergedparams) {
			ModelModifyLogEntity modelModifyLogEntity = manager.generateEntity(resource, this.entity, process, param);
			result.add(modelModifyLogEntity);
		}
	}
}
