/*
 * Property editor for one stored node template. The template row is looked up once by the "number"
 * custom parameter and kept in nodeTemplateInfo. The model type comes from the row's processtype.
 * initialize seeds the page cache with the selected cell before calling the base class.
 * afterCreateNewData then builds a minimal model JSON holding a Process plus one node, which
 * carries the stored properties, and embeds the node's config form into the content panel. On OK,
 * after a permission check, the current properties of the cell keyed by the template number are
 * read from graphModel and submitted with the "copy" strategy. graphModel is assigned through
 * initGraphModel, and click reads from it.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.AbstractWorkflowConfigPlugin;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description: 仓库平台，节点模板属性编辑页面插件
 */
public class NodeTemplateConfigPlugin extends AbstractWorkflowConfigPlugin {
	/**
	 * Holds the edited model; click() reads the node's latest properties from it by template
	 * number.
	 */
	private GraphModel graphModel = null;

	/**
	 * 节点模板属性编辑容器
	 */
	private static final String CONTENTPANEL = "contentpanel";
	/**
	 * 节点模板复制标识
	 */
	private static final String NODETEMPLATECOPY = "nodeTemplateCopy";
	private static final String NODENUMBER = "nodenumber";
	private static final String BTNOK = "btnok";
	
	
	/**
	 * The row with number, stenciltype, processtype and properties, loaded lazily by
	 * getNodeTemplateInfo and then reused.
	 */
	protected DynamicObject nodeTemplateInfo;

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BTNOK });
	}

	@Override
	public void initialize() {
        // id and type of the selection cell both get the normalized stencil type, while number is
        // the template number.
        this.nodeTemplateInfo = getNodeTemplateInfo();
        
		JSONObject jSONObject = new JSONObject();
		String stencilType = getStencilType(this.nodeTemplateInfo.getString("stenciltype"));
		jSONObject.put("id", stencilType);
		jSONObject.put("type", stencilType);
		jSONObject.put("number", this.nodeTemplateInfo.getString("number"));

		getPageCache().put("selection_cell", JSON.toJSONString(jSONObject));

		//仓库平台的modelType，需要通过processType来判断
		String processType = this.nodeTemplateInfo.getString("processtype");
		// modelType is assigned here so it is already set when super.initialize() runs.
		modelType = GraphCodecUtils.getModelTypeByProcessType(processType);
		super.initialize();
	}
	
	/**
	 * An empty stored type falls back to the "number" custom parameter. Two legacy types are
	 * renamed: "Gateway" becomes "InclusiveGateway" and "BoundaryEvent" becomes
	 * "BoundaryErrorEvent". Any other value is returned unchanged.
	 */
	private String getStencilType(String stencilType) {
		// 如果通过节点模板编码，节点模板类型字段为空，如果类型字段为空，就设置stencilType为当前节点模板编码，兼容之前的数据
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String number = (String) formShowParameter.getCustomParam("number");

		stencilType = (WfUtils.isEmpty(stencilType) ? number : stencilType);
		switch(stencilType){
		case "Gateway": stencilType="InclusiveGateway";break;
		case "BoundaryEvent": stencilType="BoundaryErrorEvent";break;
		}
		return stencilType;
	}

	/**
	 * 点击事件监听
	 */
	@Override
	public void click(EventObject evt) {
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		if (BTNOK.equals(key)) {
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					"a479ec06000000ac", "wf_nodetemplate", "4715a0df000000ac")) {
				getView()
						.showErrorNotification(
								ResManager.loadKDString("您没有修改的权限。", "NodeTemplateLibraryTablePlugin_11",
										"bos-wf-formplugin"));
				return;
			}
			Map<String, Object> nodeInformationMap = new HashMap<>();
			String number = nodeTemplateInfo.getString("number");
			//先获取模板的基本信息
			Map<String, Object> resultMap = new HashMap<>();
			// The basic information only identifies the existing template. isNewAdd false and
			// isRetainBillInfo true go to the repository alongside it.
			resultMap.put(NODENUMBER, number);
			resultMap.put("isNewAdd", false);
			Boolean isRetainBillInfo = Boolean.TRUE;
			resultMap.put("isRetainBillInfo", isRetainBillInfo);
			nodeInformationMap.put("basicInformation", resultMap);
			// The node was built with the template number as its itemId and nodeId, so the same
			// number addresses its cell here.
			Map<String, Object> newestProperties = this.graphModel.getCellProperties(number);
			//存需要修改的节点属性
			nodeInformationMap.put("newestProperties", newestProperties);
			//存modelType，用于保存entity
			nodeInformationMap.put("modelType", modelType);
			
			String stencilType = this.getStencilType(this.nodeTemplateInfo.getString("stenciltype"));
			nodeInformationMap.put("stenciltype", stencilType);// 存节点类型stenciltype

			// A WaitTask or AutoTask with an empty entityName is saved with no entity. Every other
			// case takes the entityNumber property, which may itself be null.
			String entityId = null;
			if (("WaitTask".equals(stencilType) || "AutoTask".equals(stencilType)) 
					&& WfUtils.isEmpty((String)DesignerModelUtil.getProperty(newestProperties, "entityName"))) {
				entityId = null;
			}else {
				entityId = (String) DesignerModelUtil.getProperty(newestProperties, "entityNumber");
			}
			nodeInformationMap.put("entityid", entityId);// 存所属实体

			// processType is taken from the custom parameter here, not from the stored row.
			String processType = (String) this.getView().getFormShowParameter().getCustomParam("processType");
			nodeInformationMap.put("processType", processType);
			
			//存修改后的节点
			String result = getRepositoryService().addNodeTemplateByStrategy("copy", nodeInformationMap);
			// An empty result means success. The extended model entry cached for this number and
			// model type is then removed, and TRUE is returned to the parent. Any non-empty result
			// is shown as the failure reason.
			if (WfUtils.isEmpty(result)) {
				DesignerModelUtil.removeModelExtendedMapByNumber(number, modelType);
				this.getView().returnDataToParent(Boolean.TRUE);
				this.getView().close();
			} else {
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("节点模板修改失败，原因为：%s", "NodeTemplateConfigPlugin_3", "bos-wf-formplugin"), result));
			}

		}
	}
	
	/**
	 * Queries only when nothing is cached yet. queryOne may return null when no template has this
	 * number.
	 */
	private DynamicObject getNodeTemplateInfo() {
		if(this.nodeTemplateInfo == null) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String number = (String) formShowParameter.getCustomParam("number");
			QFilter[] filters = new QFilter[] { new QFilter("number", "=", number) };
			this.nodeTemplateInfo = QueryServiceHelper.queryOne("wf_nodetemplate", "number,stenciltype,processtype,properties", filters);
		}
		return this.nodeTemplateInfo;
	}
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		this.nodeTemplateInfo = getNodeTemplateInfo();
		
        //仓库平台的modelType，需要通过processType来判断
		String processType = this.nodeTemplateInfo.getString("processtype");
		this.modelType = GraphCodecUtils.getModelTypeByProcessType(processType);
		String number = nodeTemplateInfo.getString("number");
		String stencilType = this.getStencilType(nodeTemplateInfo.getString("stenciltype"));

		// Without a stencil config for this model type and number, an error is shown and no editor
		// form is embedded.
		StencilConfig config = DesignerModelUtil.getStencilConfig(this.modelType, number);
		if (config == null) {
			getView().showErrorNotification(
					ResManager.loadKDString("请检查是否存在对应模型。", "NodeTemplateConfigPlugin_1", "bos-wf-formplugin"));
			return;
		}
		String formId = config.getFormId();

		// 构造属性编辑页面的打开参数
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setShowTitle(false);
		// The config form opens inside CONTENTPANEL instead of as a separate window.
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(CONTENTPANEL);

		parameter.setCustomParam("designer_formId", "wf_nodeconfigview");
		parameter.setCustomParam("model_type", modelType);
		parameter.setCustomParam("stencil_type", stencilType);
		parameter.setCustomParam("itemId", number);
		parameter.setCustomParam("node_template_number", number);

		String modelJson = getModelJson();
		// 设置modelJson到前台缓存中
		this.getPageCache().put("model_json", modelJson);
		
		showForm(parameter);
	}

	/**
	 * Builds a two-entry config list of the fixed "Process" entry and the node, and generates a
	 * default BPMN model from it. The model is converted to JSON and parsed back. The first child
	 * shape is taken to be the node, and its properties are replaced with the stored properties
	 * JSON when that is non-empty.
	 */
	private String getModelJson() {
		String modelJson = "";
		this.nodeTemplateInfo = getNodeTemplateInfo();
		// 流程
		String stencilType = this.getStencilType(nodeTemplateInfo.getString("stenciltype"));
		String number = nodeTemplateInfo.getString("number");
		String process = "Process";
		List<Map<String, Object>> configs = new ArrayList<>(1);
		Map<String, Object> processConfig = new HashMap<>();
		processConfig.put("type", process);
		processConfig.put("number", process);
		processConfig.put("itemId", process);
		processConfig.put("ModelType", "WorkflowModel");
		configs.add(processConfig);
		// 节点
		Map<String, Object> nodeConfig = new HashMap<>();
		nodeConfig.put("type", stencilType);
		nodeConfig.put("number", number);
		nodeConfig.put("itemId", number);
		// The node's ModelType comes from getModelType(stencilType), not from the
		// processtype-derived modelType field.
		nodeConfig.put("ModelType", this.getModelType(stencilType));
		nodeConfig.put("nodeId", number);
		configs.add(nodeConfig);
		
		BpmnModel bpmnModel = GraphCodecUtils.getDefaultBpmnModel(this.getModelType(stencilType), configs);
		modelJson = GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
		
		JSONObject modelJsonJsonObject = JSON.parseObject(modelJson);

		//利用任务节点的属性来初始化
		JSONArray childShapes = modelJsonJsonObject.getJSONArray("childShapes");
		if (childShapes != null && !childShapes.isEmpty()) {
			JSONObject childShape = (JSONObject) childShapes.get(0);
			if (WfUtils.isNotEmpty((String) getNodeTemplateInfo().get("properties"))) {
				childShape.put("properties", JSON.parseObject((String) getNodeTemplateInfo().get("properties")));
			}
		}


		// 获取modelJson
		modelJson = SerializationUtils.toJsonString(modelJsonJsonObject);
		return modelJson;
	}

	/**
	 * Example: "SSCApprove" and "SSCImageUploadNew" give "SSCModel", while "UserTask" or any other
	 * type gives "WorkflowModel".
	 */
	private String getModelType(String stencilType) {
		String modelType = "WorkflowModel";
		if ("SSCApprove".equals(stencilType) || "SSCImageUploadNew".equals(stencilType)) {
			modelType = "SSCModel";
		}
		return modelType;
	}
	@Override
	protected void initGraphModel(String modelJson) {
		// Derives modelType from processtype only if no earlier step has set it.
		if (this.modelType == null) {
	        //仓库平台的modelType，需要通过processType来判断
			String processType = this.nodeTemplateInfo.getString("processtype");
			this.modelType = GraphCodecUtils.getModelTypeByProcessType(processType);
		}
		this.setGraphModel(new GraphModel(this.modelType, modelJson));
	}

	public void setGraphModel(GraphModel graphModel) {
		this.graphModel = graphModel;
	}

	@Override
	public GraphModel getGraphModel() {
		return graphModel;
	}

	@Override
	protected String getType() {
		// Identifies this editor to the base config plugin as a node-template editor.
		return "nodeTemplate";
	}
}
