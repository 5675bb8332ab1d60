/*
 * Saves a workflow model together with its graph resource. execute rejects a null model, and for a
 * model with no id but a key it rejects a key that already exists. saveOrUpdateModel then assigns
 * an id if needed and stores the graph JSON as a wf_resource, with language words extracted from
 * it. It then updates or inserts the model row, handles the dynamic parts of the graph, fires
 * "AfterSaveOrUpdateModelEvent" and registers a close listener for the lifecycle save listeners.
 * Any exception in that sequence is logged and rethrown as a KDException with the model-save error
 * code. The returned map is always empty.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.NewEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 保存流程定义
 */
public class SaveModelCmd implements Command<Map<String, Object>>, Serializable {
	private static Log logger = LogFactory.getLog(SaveModelCmd.class);
	
	private static final long serialVersionUID = 1L;
	protected ModelEntity model;
	/**
	 * Request data: "featuresConfig" selects a wizard save that builds a default graph, and
	 * otherwise "graph_json" supplies the graph.
	 */
	protected Map<String, Object> resources;
	
	

	public SaveModelCmd(ModelEntity model) {
		this.model = model;
	}

	public SaveModelCmd(ModelEntity model, Map<String, Object> resources) {
		this.model = model;
		this.resources = resources;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		if (model == null)
			throw new WFIllegalArgumentException("model is null");
		// The key is checked for uniqueness only for a model without an id, so updates to an
		// existing model keep their key without this check.
		if (WfUtils.isEmpty(model.getId()) && WfUtils.isNotEmpty(model.getKey())) {
			if (!commandContext
					.getProcessEngineConfiguration()
					.getRepositoryService()
					.validateUniqueModelByKey(model.getKey())) {
				throw new WFIllegalArgumentException(
						String.format(
								ResManager.loadKDString("已存在该编码: %s", "SaveModelCmd_1", "bos-wf-engine"),
								model.getKey()));
			}
		}
		return saveOrUpdateModel(commandContext);
	}

	@SuppressWarnings({ "unchecked" })
	private Map<String, Object> saveOrUpdateModel(CommandContext commandContext) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		try {
			// The id is made before saveResources, because the resource texts and the extracted
			// words are tied to the model id.
			if (WfUtils.isEmpty(model.getId()))
				model.setId(ORM.create().genLongId("wf_model"));
			// saveResources also sets the model's BPMNXMLID, so it must run before the model row
			// is saved for that link to be stored.
			String modelJson = saveResources(commandContext, model);
			
			saveOrUpdateBaseModel(commandContext);

			// 处理模型中的动态部分
			BpmnModelUtil.disposeDynamicPartial(modelJson, model.getId());

			
			// 保存后触发事件
			final Map<String, Object> params = new HashMap<String, Object>(5);
			params.put("modelId", model.getId());
			params.put("modelJson", modelJson);
			params.put("processNumber", model.getKey());
			// The event runs inside the same command context, so a failure in its handling is
			// caught below and reported as a save failure.
			new EventTriggerCmd("AfterSaveOrUpdateModelEvent",
					SerializationUtils.toJsonString(params)).execute(commandContext);

			// The lifecycle save listeners run only when the context closes. They get the final
			// graph JSON, and their exceptions are logged, not rethrown.
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {

				@Override
				public void closed(CommandContext commandContext) {

					try {
						NodeLifecycleUtil.executeLifecycleSaveListener(SaveModelCmd.this.model, modelJson);
					} catch (Exception e) {
						this.log.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			});
		} catch (Exception e) {
			logger.error("模型保存失败，原因： " + WfUtils.getExceptionStacktrace(e));
			throw new KDException(e, WFErrorCode.modelSaveError(), e.getMessage());
		}
		return retMap;
	}
	
	
	/**
	 * Reads the graph with Jackson, converts it to a BpmnModel and copies the operation string of
	 * the main process's first user task onto the model. A JSON parse failure is logged and leaves
	 * the operation unchanged.
	 */
	private void setOperation(String graph_json) {
		JsonNode jsonNode = null;
		try {
			jsonNode = new ObjectMapper().readTree(graph_json);
		} catch (JsonProcessingException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		if (null != jsonNode) {
			BpmnJsonConverter bpmnJsonConverter = new BpmnJsonConverter();
			BpmnModel bpmnModel = bpmnJsonConverter.convertToBpmnModel(jsonNode);
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			if (process != null) {
				UserTask firstUser = BpmnModelUtil.getFirstUserTask(process);
				if (firstUser != null) {
					model.setOperation(firstUser.getOperationStr());
				}
			}
		}
	}
	
	private void saveOrUpdateBaseModel(CommandContext commandContext) {
		if (model.getId() == null) {
			commandContext.getModelEntityManager().insert(model);
		} else {
			commandContext.getModelEntityManager().updateModel(model);
		}
		// A log entry is written on both paths, with the model id and key.
		WfUtils.addLog(
				"wf_model",
				ResManager.loadKDString("保存流程", "SaveModelCmd_2", "bos-wf-engine"),
				String.format(
						ResManager.loadKDString(
								"流程Id:[%1$s]编码：%2$s", "SaveModelCmd_3", "bos-wf-engine"),
						model.getId(), model.getKey()));
	}

	private String saveResources(CommandContext commandContext, ModelEntity modelEntity){
		String graph_json=null;
		// In a wizard save, the graph is a default BpmnModel for the model's process type and the
		// listed features, converted to JSON. Otherwise the caller's graph_json is used as given.
		if(isWizardSave()){
			BpmnModel bpmnModel = GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.getModelTypeByProcessType(modelEntity.getType()), (List<String>)resources.get("featuresConfig"));
			graph_json=GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
		}else{
			graph_json = (String) resources.get("graph_json");
			try {
				// A failure while deriving the operation is logged and the save goes on with the
				// graph as given.
				setOperation(graph_json);
			} catch (Exception e) {
				logger.error("save failed!" + WfUtils.getExceptionStacktrace(e));
			}
		}
		
		// 修正bos 1.1.631以前版本的数组元素id
		JSONObject root = JSON.parseObject(graph_json);
		// The graph must contain a "properties" object. Its bosVersion decides whether the array
		// element ids are rewritten.
		String bosVersion = (String) root.getJSONObject("properties").get("bosVersion");
		if(WFEngineVersion.isPreviousVersion(bosVersion, "1.1.631")) {
			graph_json = BpmnDiffUtil.fixArrayElementId(graph_json);
		}
		
		// 保存流程图资源
		ResourceEntity bpmnResource = updateOrCreateResourceEntity(commandContext, modelEntity.getBPMNXMLID(), 
				graph_json, modelEntity, "graph_json");
		// Newly created resources get a new id, so the model is pointed at it here.
		modelEntity.setBPMNXMLID(bpmnResource.getId());
		// The words are saved under version "0002" for an unpublished model, and otherwise under
		// the version after the model's current one.
		String version = "";
		if (!modelEntity.isPublish()) {
			version = "0002";
		} else {
			version = VersionUtils.getNextVersion(modelEntity.getVersion());
		}
		// Only the zh_CN name is passed to the word extraction.
		String name = modelEntity.getName().getLocaleValue_zh_CN();
		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(bpmnResource.getId(), name, modelEntity.getId(), version, modelEntity.getKey());
		return graph_json;
	}
	
	@SuppressWarnings("unchecked")
	private ResourceEntity updateOrCreateResourceEntity(CommandContext commandContext, Long resourceId, String  context, ModelEntity modelEntity, String type){
		ResourceEntity entity = null;
		// An existing resource is loaded by id. Otherwise a new one is created and inserted first,
		// so it has an id before its default multi-language content is built.
		if (WfUtils.isNotEmpty(resourceId)) {
			entity = (ResourceEntity) new GetSingleEntityCmd<ResourceEntity>(resourceId, "wf_resource").execute(commandContext);
		} else {
			entity = (ResourceEntity) new NewEntityCmd<ResourceEntity>("wf_resource").execute(commandContext);
			commandContext.getResourceEntityManager().insert(entity);
			entity.setContent(getDefaultContent(modelEntity,entity));
		}
		entity.setData(context);
		// The resource name uses the field model's key and the type, e.g. "leave.graph_json".
		// Callers here pass the same model as modelEntity.
		entity.setName(String.format("%s.%s", model.getKey(), type));
		entity.setCurrentLanguage(RequestContext.get().getLang().toString());
		commandContext.getResourceEntityManager().update(entity);
		return entity;
	}
	
	/**
	 * Builds one JSON template per language found in the model name or description. E.g. a name in
	 * zh_CN and en_US with a description only in zh_CN gives two entries, and only zh_CN gets a
	 * documentation value. When both are null, the content is empty.
	 */
	private ILocaleString getDefaultContent(ModelEntity modelEntity,ResourceEntity resourceEntity) {
		Long resourceId = resourceEntity.getId();
		ILocaleString content = new LocaleString();
		ILocaleString processName = modelEntity.getName();
		ILocaleString description = modelEntity.getDescription();
		if (processName == null && description == null){
			return content;
		}
		if(processName == null){
			processName = new LocaleString();
		}
		if(description == null){
			description = new LocaleString();
		}
		Set<String> languageSet = Sets.union(processName.keySet(), description.keySet());
		if (!languageSet.isEmpty()) {
			for (String key : languageSet) {
				String name = processName.get(key);
				String desc = description.get(key);
				// The template is built with the name or "" when the name lacks this language. Its
				// "data" map then receives the name and documentation under the process-property
				// multi-language keys, each only when non-empty.
				Map<String, Object> template = ExtractMultiLanguageWordsUtil.getMultiLangResourceTemplate(resourceId,
						name != null ? name : "", modelEntity.getId(), modelEntity.getVersion(), key);
				Map<String, Object> data = ((Map<String, Object>) template.get("data"));
				if (WfUtils.isNotEmpty(name)) {
					data.put(BpmnModelUtil.getProcessPropertyMultiKey("name"), name);
				}
				if (WfUtils.isNotEmpty(desc)) {
					data.put(BpmnModelUtil.getProcessPropertyMultiKey("documentation"), desc);
				}
				content.put(key, JSON.toJSONString(template));
			}
		}
		return content;
	}

	private boolean isWizardSave() {
		if(null != resources && null != resources.get("featuresConfig")){
			return true;
		}
		return false;
	}
}
