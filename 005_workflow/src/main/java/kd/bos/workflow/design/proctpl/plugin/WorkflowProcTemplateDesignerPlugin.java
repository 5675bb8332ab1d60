/*
 * Backs the process template designer page. When the page opens, it loads the template's model
 * resource in the request language, caches the JSON and converts the BPMN model into graph XML
 * tagged as an audit flow. Saving checks a specific permission and confirms the template still
 * exists. It then updates geometry, numbers the nodes by a breadth-first walk from the start
 * event, caches the model JSON, persists it, clears the change flag and drops cached node
 * configuration pages. Removing a sequence flow clears the mandatory flags on the nodes it was
 * bound to. Node configuration pages are given template-specific plugins.
 */
package kd.bos.workflow.design.proctpl.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.graph.model.GraphItem;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.WorkflowDesignerIDEPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.DesignerEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class WorkflowProcTemplateDesignerPlugin extends WorkflowDesignerIDEPlugin {
	@Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params){
		Map<String, Object> result = new HashMap<>();
		String templateId = (String) params.get("templateId");
		ProcTemplateEntity template = (ProcTemplateEntity) getRepositoryService().findEntityById(Long.valueOf(templateId), "wf_proctemplate", "resourceid");

		ResourceEntity resource = getRepositoryService().getResourceById(template.getResourceId());
		// The request language selects which multi-language resource text is merged into the model
		// JSON.
		String lang = RequestContext.get().getLang().toString();
		String modelJson = ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
		cacheModelJson(modelJson);
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
		// BPMN模型转为GraphModel的GraphXML
		String graphXml = GraphCodecUtils.convertBpmnModelToXML(bpmnModel);
		result.put("graph_xml", graphXml);
		result.put("flowType", ModelType.AuditFlow.name());
		return result;
	}
	
	@Override
	protected boolean checkVerificationPermission() {
		if (PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
                "a479ec06000000ac", "wf_proctemplate",
                "1MUVJAJ6G/B6")) {
			return true;
		} else {
			getView().showTipNotification(ResManager.loadKDString("无“流程模板”的“校验”权限，请联系管理员。",
					"WorkflowProcTemplateDesignerPlugin_6", "bos-wf-formplugin", new Object[0]));
			return false;
		}
	}
	
	@Override
	protected DesignerEntity save(boolean showNotification) {
		try {
			// Without the save permission, nothing is loaded or written; a tip is shown and null
			// is returned.
			if (PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
					"a479ec06000000ac", "wf_proctemplate",
					"0=KX5+QVF5+R")) {
				
				
				Long templateId = Long.valueOf(getTemplateId());
				ProcTemplateEntity template = (ProcTemplateEntity) getRepositoryService().findEntityById(templateId,
						"wf_proctemplate", "id");
				// The template row is re-read only to detect deletion after the designer was
				// opened.
				if (template == null) {
					getView().showErrorNotification(ResManager.loadKDString("保存失败，模板可能已被删除。",
							"WorkflowProcTemplateDesignerPlugin_5", "bos-wf-formplugin", new Object[0]));
					return null;
				}
				
				// Bpmn model from graph model
				GraphModel graphModel = getGraphModel();
				updateGeometry(graphModel);
				// 更新Sequence属性
				updateNodeSequence(graphModel);
				// 缓存最新版本的模型流程JSON
				cacheModelJson();
				// Persists only after geometry and sequence numbers are written into the graph
				// model, so the stored JSON contains them.
				getRepositoryService().updateProcTemplate(templateId, graphModel.getBpmnModelJson());
				// 清除变化标记
				clearDataChanged();
				
				clearConfigurePageCache();
				
				showBlock(false, getView());
				
				if (showNotification) {
					getView().showSuccessNotification(
							ResManager.loadKDString("保存成功。", "WorkflowProcTemplateDesignerPlugin_2", 
									"bos-wf-formplugin", new Object[0]));
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("无“流程模板”的“保存”权限，请联系管理员。",
						"WorkflowProcTemplateDesignerPlugin_7", "bos-wf-formplugin", new Object[0]));
				return null;
			}
		} catch (Exception e) {
			String error = WfUtils.getExceptionStacktrace(e);
			log.error(error);
			getView().showErrMessage(e.getMessage(),
					String.format(ResManager.loadKDString("保存失败，原因：%s",
							"WorkflowProcTemplateDesignerPlugin_3", "bos-wf-formplugin", new Object[0]), e.getMessage()));
		}
		return null;
	}
	
	private void clearConfigurePageCache() {
		// The "allType" cache entry holds a JSON array of stencil types; an empty or missing value
		// skips all clearing.
		String types = getPageCache().get("allType");
		if (WfUtils.isNotEmpty(types)) {
			Set<String> stencilTypes = (Set<String>) SerializationUtils.fromJsonString(types, Set.class);
			for (String type : stencilTypes) {
				// Diagram and SequenceFlow types are excluded from the per-type configuration
				// cache clearing.
				if (!"Diagram".equals(type) && !"SequenceFlow".equals(type)) {
					clearNodeConfigPageCache(type);
				}
			}
			// If a cell is selected, change is re-run for it with an empty property map.
			if (WfUtils.isNotEmpty(selectionCellType) && WfUtils.isNotEmpty(selectionCellId)) {
				change(selectionCellType, selectionCellId, new HashMap<String, Object>());
			}
		}
	}
	
	/**
	 * 更新节点属性：顺序
	 * @param graphModel
	 */
	private void updateNodeSequence(GraphModel graphModel) {
		// The first StartSignalEvent in child order is used as the start, and the last
		// EndNoneEvent as the end.
		GraphCell startCell = null;
		List<GraphCell> children = graphModel.getRootCell().getChildShapes();
		for (GraphCell cell : children) {
			if ("StartSignalEvent".equals(cell.getStencil().getId())) {
				startCell = cell;
				break;
			}
		}
		GraphCell endCell = null;
		for (int i = children.size() - 1; i >= 0; i--) {
			GraphCell cell = children.get(i);
			if ("EndNoneEvent".equals(cell.getStencil().getId())) {
				endCell = cell;
				break;
			}
		}
		if (endCell != null) {
			// The end node always gets 999, whatever its position in the walk.
			ProcTemplatePluginUtil.setSequenceProperty(endCell.getProperties(), 999);
		}
		if (startCell != null) {
			// Maps each visited cell's resource id to its assigned index; a cell already in the
			// map is not queued again, so cycles end.
			Map<String, Integer> seqMap = new HashMap<String, Integer>(children.size());
			ProcTemplatePluginUtil.setSequenceProperty(startCell.getProperties(), 0);
			Queue<GraphCellWraper> queue = new LinkedList<GraphCellWraper>();
			queue.offer(new GraphCellWraper(0, startCell));
			while (!queue.isEmpty()) {
				GraphCellWraper wrapper = queue.poll();
				// Children of a node get the node's index plus one; worked example: start(0) →
				// edge, then the edge's target gets 1, and the next edge's target gets 2.
				int index = wrapper.getIndex() + 1;
				List<GraphItem> outgoings = wrapper.getCell().getOutgoing();
				for (GraphItem item : outgoings) {
					if (WfUtils.isEmpty(item.getResourceId())) {
						continue;
					}
					GraphCell next = graphModel.getGraphCell(item.getResourceId());
					String nextResId = next.getResourceId();
					Integer seq = seqMap.get(nextResId);
					// A cell reached again by a longer path raises its recorded index. The
					// property itself only changes if it is still null or 0.
					if (seq != null) {
						if (index > seq.intValue()) {
							seqMap.put(nextResId, index);
							updateSequenceProperty(next, index);
						}
						continue;
					}
					seqMap.put(nextResId, index);
					if ("SequenceFlow".equals(next.getStencil().getId())) {
						// Edges are queued with their source node's index rather than index, so an
						// edge does not consume a sequence step.
						queue.offer(new GraphCellWraper(wrapper.getIndex(), next));
						continue;
					}
					updateSequenceProperty(next, index);
					queue.offer(new GraphCellWraper(index, next));
				}
			}
		}
	}

	/**
	 * 更新节点的顺序属性值
	 * @param next
	 * @param index
	 */
	private void updateSequenceProperty(GraphCell next, int index) {
		String stencilType = next.getStencil().getId();
		// Start and end keep the fixed values 0 and 999 set by updateNodeSequence.
		if ("StartSignalEvent".equals(stencilType) ||
			"EndNoneEvent".equals(stencilType)) {
			return;
		}
		Map<String, Object> props = next.getProperties();
		Integer sequence = (Integer)ProcTemplatePluginUtil.getControlIntensityProperty(props,
				"sequence");
		// A non-zero sequence already on the node is kept, so only unnumbered nodes receive the
		// computed index.
		if (sequence == null || sequence.intValue() == 0) {
			ProcTemplatePluginUtil.setSequenceProperty(props, index);
		}
	}
	
	@Override
	protected void publish() {
		// Publishing is a save without the success notification.
		save(false);
	}
	
	@Override 
	protected DesignerEntity getDesignerEntity() {
		Long templateId = Long.valueOf(getTemplateId());
		// Requests the entity and resourceid fields of the template record.
		String fields = String.format("%s,%s", "entity", "resourceid");
		return (DesignerEntity) getRepositoryService().findEntityById(templateId,
				"wf_proctemplate", fields);
	}
	
	private String getTemplateId() {
		return (String) getView().getFormShowParameter().getCustomParam("templateId");
	}

	@Override
	protected void initNodeConfigureShowParameter(FormShowParameter parameter, String formId) {
		super.initNodeConfigureShowParameter(parameter, formId);
		parameter.setCustomParam("dynamic_config_plugin", getDynamicPropConfPagePlugin());
		// The process-level form gets the process property plugin; every other node form gets the
		// node property plugin.
		if ("wf_process_propconf".equals(formId)) {
			parameter.addCustPlugin(WorkflowProcTemplatePropConfPlugin.class.getCanonicalName());
		} else {
			parameter.addCustPlugin(WorkflowProcTemplateNodePropConfPlugin.class.getCanonicalName());
		}
	}

	private Map<String, String> getDynamicPropConfPagePlugin() {
		// Both basic-info tab forms map to the same tab plugin, passed as the
		// dynamic_config_plugin parameter.
		String clazz = WorkflowProcTemplateNodeTabPropConfPlugin.class.getCanonicalName();
		Map<String, String> map = new HashMap<String, String>();
		map.put("wf_basicinfo_configure", clazz);
		map.put("wf_audittask_basicinfo", clazz);
		return map;
	}
	
	@Override
	public void beforeRemoveCells(List<GraphCell> cells) {
		// The superclass handler runs first; only removed SequenceFlow cells get the extra
		// handling below.
		super.beforeRemoveCells(cells);
		if(cells == null || cells.isEmpty()) {
			return;
		}
		for(GraphCell cell : cells) {
			if("SequenceFlow".equals(cell.getStencil().getId())) {
				beforeRemoveSequenceFlow(cell);
			}
		}
	}
	
	private void beforeRemoveSequenceFlow(GraphCell cell) {
		// Collecting stencil types in a set clears each type's configuration cache once, even when
		// both ends share a type.
		Set<String> types = new HashSet<String>();
		GraphModel graphModel = getGraphModel();
		GraphCell edge = graphModel.getGraphCell(cell.getResourceId());
		Map<String, Object> props = edge.getProperties();
		boolean bindToPrev = Boolean.TRUE.equals(ProcTemplatePluginUtil.getControlIntensityProperty(props,
				"bindToPrevNode"));
		if(bindToPrev) {
			// The previous cell is resolved from the BPMN JSON, while the next cell comes directly
			// from the edge's target.
			String prevCellId = ProcTemplatePluginUtil.getPrevCellId(graphModel.getBpmnModelJson(), edge.getResourceId());
			String type = cancelCellMandatory(graphModel, prevCellId);
			if(type!=null) {
				types.add(type);
			}
		}
		boolean bindToNext = Boolean.TRUE.equals(ProcTemplatePluginUtil.getControlIntensityProperty(props,
				"bindToNextNode"));
		if(bindToNext) {
			GraphItem target = edge.getTarget();
			if (target != null && target.getResourceId() != null) {
				String type = cancelCellMandatory(graphModel, target.getResourceId());
				if(type!=null) {
					types.add(type);
				}
			}
		}
		if(!types.isEmpty()) {
			// 缓存最新版本的模型流程JSON
			cacheModelJson();
			for(String type : types) {
				clearNodeConfigPageCache(type);
			}
		}
	}
	
	/**
	 * Sets mandatory to false and clears the mandatory sign. It returns the cell's stencil id, or
	 * null when the id is null or no cell matches.
	 */
	private String cancelCellMandatory(GraphModel graphModel, String cellId) {
		if(cellId != null) {
			GraphCell cell = graphModel.getGraphCell(cellId);
			if (cell != null) {
				Map<String, Object> cellProps = cell.getProperties();
				ProcTemplatePluginUtil.setMandatoryProperty(cellProps, false);
				ProcTemplatePluginUtil.setMandatorySignProperty(cellProps, null);
				return cell.getStencil().getId();
			}
		}
		return null;
	}
	
	@Override
	protected String getDesignerFormId() {
		return "wf_proctemplatedesigner";
	}
	
	/**
	 * Pairs a cell with its sequence index in the walk; for an edge, this is its source node's
	 * index.
	 */
	private static class GraphCellWraper {
		private int index;
		private GraphCell cell;
		
		public GraphCellWraper(int index, GraphCell cell) {
			this.index = index;
			this.cell = cell;
		}

		public int getIndex() {
			return index;
		}

		public GraphCell getCell() {
			return cell;
		}
	}
}
