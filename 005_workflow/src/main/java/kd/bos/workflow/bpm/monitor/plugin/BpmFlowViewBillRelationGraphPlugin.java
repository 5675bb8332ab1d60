/*
 * Shows a bill relation graph for a process instance in the workflow designer control and lets the
 * user move between it and the inherited BPM flowchart view. The page-cache flag under
 * relation_graph decides which view getDesignerInitData and refresh serve: updateProcInstId sets
 * it to false to drill into an instance, and goback sets it back to true and reloads. Graph data
 * comes from BizFlowGraphUtil, looked up by process instance id or, when there is none, by the
 * bill's BOTP relations. It is encoded to XML for the designer, and the IDs of stacked bills are
 * cached as JSON for later list display. Designer custom events are dispatched to handlers that
 * select cards, render tooltips, switch layout or open bills in a tab or new window.
 */
package kd.bos.workflow.bpm.monitor.plugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.bos.workflow.design.plugin.WorkflowViewBPMFlowchartPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;

import org.dom4j.Node;

/**
 * 流程实例中的单据关系图
 */
public class BpmFlowViewBillRelationGraphPlugin extends WorkflowViewBPMFlowchartPlugin implements IWorkflowDesigner {

	/**
	 * Page-cache key for the first process instance id loaded, so goback can restore it after the
	 * user drills into another instance.
	 */
	private static final String KEY_ID = "id";
	/**
	 * Page-cache key whose value is "true" while the relation graph is shown and "false" while the
	 * inherited flowchart is shown.
	 */
	private static final String KEY_RELATION_GRAPH = "relation_graph";
	private static final String KEY_LAYOUT_HORIZONTAL = "horizontal";
	/**
	 * Page-cache key for a JSON map from a stacked node's item id to the list of bill IDs it
	 * groups.
	 */
	private static final String KEY_STACKEDBILLIDSMAP = "stackedBillIds";
	private static final String KEY_ISBILLRELATIONGRAPH = "isBillRelationGraph";
	private static final String PROCINSTID = "procinstid";
	private static final String TOOLBAR = "toolbarap";
	private static final String BTN_CLOSE = "close";
	private static final String BTN_REFRESH = "refresh";
	private static final String BTN_GOBACK = "goback";
	private static final String WORKFLOW_DESIGNER = "workflowdesigner";
	private Log log = LogFactory.getLog(this.getClass());

	@Override
	public void initialize() {
		super.initialize();
		// Registers the toolbar so itemClick receives refresh and goback; every other toolbar key,
		// close included, goes to the parent handler.
		this.addItemClickListeners(TOOLBAR);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The horizontal default is cached before the relation flag is set, so the first graph
		// build reads a horizontal layout.
		initConfigParams();
		setIsRelationGraph(true);
	}

	private void initConfigParams() {
		Map<String, String> config = new HashMap<>(2);
		config.put(KEY_LAYOUT_HORIZONTAL, "true");
		getPageCache().put(config);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();

		switch (key) {
		case BTN_REFRESH:
			refresh();
			break;
		case BTN_GOBACK:
			goback();
			break;
		default:
			super.itemClick(evt);
			break;
		}
	}

	/**
	 * 切换布局方向（横向/纵向）后刷新关系图
	 */
	private void switchLayout(Map<String, Object> param) {
		// Only a Boolean TRUE counts as horizontal; a missing key or the string "true" gives the
		// vertical layout.
		boolean horizontal = Boolean.TRUE.equals(param.get("horizontal"));
		if (horizontal) {
			getPageCache().put(KEY_LAYOUT_HORIZONTAL, "true");
		} else {
			getPageCache().put(KEY_LAYOUT_HORIZONTAL, "false");
		}
		refresh();
		// After the redraw, the designer is sent showBlock with block set to false.
		Map<String, Object> params = new HashMap<>();
		params.put("block", false);
		getDesigner().notify("showBlock", params, this.getView());
	}

	private void goback() {
		// The relation flag must be set back to true before the reload, or getDesignerInitData
		// would delegate to the flowchart path.
		getDesigner().cleanRecordsState();
		hideNodeDetailPanel();
		setIsRelationGraph(true);
		String procInstId = getPageCache().get(KEY_ID);
		// The procinstid field is restored from the cached first id; without one it is cleared, so
		// the graph build falls back to BOTP relations.
		if (procInstId != null) {
			getModel().setValue(PROCINSTID, Long.valueOf(procInstId));
		} else {
			getModel().setValue(PROCINSTID, null);
		}
		// The flowchart buttons and goback are hidden because they apply only to the drilled-in
		// flowchart view.
		this.getView().setVisible(Boolean.FALSE, BUTTONS);
		this.getView().setVisible(Boolean.FALSE, BTN_GOBACK, "barprecomputator", "viewbillrelation");
		reloadBillRelationGraph();
	}

	private void refresh() {
		// A missing flag is not "true", so refresh then uses the parent's refreshPage.
		String isRelation = getPageCache().get(KEY_RELATION_GRAPH);
		if ("true".equals(isRelation)) {
			reloadBillRelationGraph();
			hideNodeDetailPanel();
		} else {
			super.refreshPage();
		}
	}

	private void hideNodeDetailPanel() {
		this.getView().setVisible(Boolean.FALSE, "summaryandapproval");
	}

	private void reloadBillRelationGraph() {
		WorkflowDesigner designer = getDesigner();
		Map<String, Object> params = new HashMap<>();
		// The params carry the same three keys that getDesignerInitData reads: procInstId, billId
		// and entityNumber.
		params.put("procInstId", getModel().getValue(PROCINSTID));
		FormShowParameter parameter = this.getView().getFormShowParameter();
		params.put("billId", parameter.getCustomParam("billId"));
		params.put("entityNumber", parameter.getCustomParam("entityNumber"));
		try {
			Map<String, Object> initData = getDesignerInitData(params);
			if (initData != null) {
				// The current time in milliseconds is added as a string, so each open call carries
				// a different value.
				initData.put("time", String.valueOf(WfUtils.now().getTime()));
				designer.open("WorkflowModel", initData);
			}
		} catch (Exception e) {
			// Any failure is logged and shown with its message; the designer keeps its previous
			// content.
			log.error(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("获取数据失败，原因：%s", "BpmFlowViewBillRelationGraphPlugin_7",
							"bos-wf-formplugin", new Object[0]), e.getMessage()));
		}
	}

	private WorkflowDesigner getDesigner() {
		return (WorkflowDesigner) this.getControl(WORKFLOW_DESIGNER);
	}

	@Override
	public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
		// showAdminButtons is "true" only when showButtons equals the string "true".
		getPageCache().put("showAdminButtons", "true".equals(params.get("showButtons")) ? "true" : "false");
		String isRelation = getPageCache().get(KEY_RELATION_GRAPH);
		// Only an explicit "false" delegates to the parent, so a flag that has not been set yet is
		// treated as relation-graph mode.
		if ("false".equals(isRelation)) {
			return super.getDesignerInitData(params);
		} else {
			this.getView().setVisible(Boolean.TRUE, BTN_REFRESH, BTN_CLOSE);
		}

		// params 中包含procInstId、billId、entityNumber
		String id = (String) params.get("procInstId");
		String businessKey = (String) params.get("billId");
		String entityNumber = (String) params.get("entityNumber");
		boolean horizontal = "true".equals(getPageCache().get(KEY_LAYOUT_HORIZONTAL));
		String appId = getView().getFormShowParameter().getAppId();

		BpmnModel bpmnModel = null;
		BillRelationGraphData graphData = null;
		// An empty instance id means the bill has no process instance, so the graph is built from
		// its BOTP relations alone.
		if (WfUtils.isEmpty(id)) {// 流程实例id为空，表示此单据没有流程实例信息；查询单据的BOTP关系；
			graphData = BizFlowGraphUtil.createBillBOTPRelationModel(entityNumber, businessKey, appId, horizontal);
		} else {
			// Only the first instance id is cached, so ids loaded later do not overwrite the one
			// goback returns to.
			if (getPageCache().get(KEY_ID) == null) {
				getPageCache().put(KEY_ID, id);
			}
			Long procInstId = Long.valueOf(id);
			getModel().setValue(PROCINSTID, procInstId);
			graphData = BizFlowGraphUtil.createBillRelationModel(procInstId, businessKey, appId, horizontal);
		}

		// With no graph data, an empty BizFlow model named bill_circulaterelation is shown
		// together with a tip.
		if (graphData == null) {
			bpmnModel = BizFlowGraphUtil.createBpmnModel(ModelType.BizFlow.name(), "bill_circulaterelation");
			this.getView().showTipNotification(ResManager.loadKDString("该流程暂无单据关系数据。",
					"BpmFlowViewBillRelationGraphPlugin_8", "bos-wf-formplugin", new Object[0]));
			return getInitData(bpmnModel);
		}

		bpmnModel = graphData.getBpmnModel();
		getPageCache().put(KEY_STACKEDBILLIDSMAP, JSON.toJSONString(graphData.getBusinessKeysMap()));// 缓存堆叠节点里面的单据ID，便于点击堆叠节点后展示所有单据
		// 展示一条对用户的提示信息
		if (WfUtils.isNotEmpty(graphData.getTip())) {
			this.getView().showTipNotification(graphData.getTip());
		}
		return getInitData(bpmnModel);
	}

	/**
	 * Encodes the model to XML through a context flagged as a bill relation graph, and returns the
	 * XML with the flow type and that flag.
	 */
	private Map<String, Object> getInitData(BpmnModel bpmnModel) {
		GraphCodecContext context = new GraphCodecContext(bpmnModel);
		context.setBillRelation(true); // 设置为单据关系图
		Map<String, Object> data = new HashMap<>();
		Node xml = GraphCodecUtils.convertBpmnModelToNode(bpmnModel, context);
		data.put("graph_xml", xml.asXML());
		data.put("flowType", ModelType.BizFlow.name());
		data.put(KEY_ISBILLRELATIONGRAPH, context.isBillRelation());
		return data;
	}

	@Override
	public void updateProcInstId(String procInstId, Map<String, Object> data) {
		// The flag is switched to flowchart mode before refreshPage, so the parent's init path
		// handles this instance, and goback is shown so the user can return.
		setIsRelationGraph(false);
		getModel().setValue(PROCINSTID, procInstId);
		this.getView().setVisible(Boolean.TRUE, BTN_GOBACK);
		super.refreshPage();
	}

	@Override
	public void handleCustomEvent(String type, Map<String, Object> param) {
		// Event types not listed here are ignored.
		switch (type) {
		case "showBill":
			showBill(param);
			break;
		case "showStackedBills":
			showStackedBills(param);
			break;
		case "selectCard":
			selectCard(param);
			break;
		case "deselectCard":
			deselectCard(param);
			break;
		case "afterShowIconTip":
			afterShowIconTip(param);
			break;
		case "switchLayout":
			switchLayout(param);
			break;
		default:
			break;
		}
	}

	private void afterShowIconTip(Map<String, Object> param) {
		try {
			WorkflowDesigner designer = ((WorkflowDesigner) this.getView().getControl(WORKFLOW_DESIGNER));

			String entityNumber = (String) param.get("entityNumber");
			String businessKey = (String) param.get("businessKey");
			String plugin = (String) param.get("plugin");
			// Without a valid plugin value, no push status is queried and no tooltip data is
			// rendered.
			if (!ExternalInterfaceUtil.isValidValue(plugin)) {
				return;
			}
			Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.GETPUSHSTATUS, plugin,
					new Object[] { entityNumber, businessKey });

			// The tooltip is rendered only when the interface returns an array. Its first three
			// string entries become first, second and third, and missing or non-string slots are
			// left out.
			if (result instanceof Object[]) {
				Object[] infos = (Object[]) result;
				Object info = getStringInfo(infos, 0);
				if (info != null) {
					param.put("first", info);
				}
				info = getStringInfo(infos, 1);
				if (info != null) {
					param.put("second", info);
				}
				info = getStringInfo(infos, 2);
				if (info != null) {
					param.put("third", info);
				}
				designer.renderTooltipData(param);
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	/**
	 * Returns null when the index is out of range or the element is not a String; for example, an
	 * array of length 2 at index 2 gives null.
	 */
	private String getStringInfo(Object[] infos, int index) {
		int length = infos.length;
		if (length > index) {
			Object info = infos[index];
			if (info instanceof String) {
				return (String) info;
			}
		}
		return null;
	}

	private void selectCard(Map<String, Object> params) {
		String businessKey = (String) params.get("businessKey");
		Boolean lock = (Boolean) params.get("lock");
		// A locked card, or one without a businessKey, changes nothing, and the detail panel keeps
		// its current state.
		if (WfUtils.isEmpty(businessKey) || Boolean.TRUE.equals(lock)) {
			return;
		}
		String activityInstId = (String) params.get("activityInstId");
		String entityNumber = (String) params.get("entityNumber");
		// The panel is filled when the activity instance id is non-empty and not "0", or when an
		// entity number is given. For example, activityInstId "0" with an empty entityNumber hides
		// the panel.
		if ((WfUtils.isNotEmpty(activityInstId) && !"0".equals(activityInstId)) || WfUtils.isNotEmpty(entityNumber)) {
			this.updateBillSummaryAndApprovalRecored(activityInstId, entityNumber, businessKey, true);
		} else {
			hideNodeDetailPanel();
		}
	}

	private void deselectCard(Map<String, Object> param) {
		hideNodeDetailPanel();
	}

	private void showBill(Map<String, Object> param) {
		String entityName = (String) param.get("entityName");
		String entityNumber = (String) param.get("entityNumber");
		String businessKey = (String) param.get("businessKey");
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setBillStatus(BillOperationStatus.VIEW);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setFormId(entityNumber);
		showParameter.setPkId(businessKey);
		showBillForm(showParameter, entityName);
	}

	private void showStackedBills(Map<String, Object> param) {
		String entityNumber = (String) param.get("entityNumber");
		ListShowParameter showParameter = null;
		showParameter = new ListShowParameter();
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId(entityNumber);
		ListFilterParameter filterParameter = new ListFilterParameter();
		// pkType stays null if the metadata lookup fails, and the ids are then filtered as
		// strings.
		Class<?> pkType = null;
		try {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			pkType = entityType.getPrimaryKey().getPropertyType();
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		String billIds = getPageCache().get(KEY_STACKEDBILLIDSMAP);
		Map<String, List<String>> billIdsMap = new HashMap<>();
		if (WfUtils.isNotEmpty(billIds)) {
			// The cached JSON is parsed back into the item-id-to-bill-IDs map written by
			// getDesignerInitData.
			billIdsMap = JSON.parseObject(billIds, Map.class);
		}
		String itemId = (String) param.get("itemId");// 点击的堆叠节点单据本地标识
		List<String> ids = billIdsMap.get(itemId);
		if (ids != null && !ids.isEmpty()) {
			// Entities with a long primary key need the string IDs converted to longs before they
			// are used in the "in" filter.
			if (pkType != null && (long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType))) {
				filterParameter.setFilter(new QFilter("id", "in", BizFlowUtil.getLongBusinessKeys(ids)));
			} else {
				filterParameter.setFilter(new QFilter("id", "in", ids));
			}
		} else {
			// With no IDs for the clicked item, the filter 1 != 1 matches no rows, so the list
			// opens empty.
			filterParameter.setFilter(new QFilter("1", "!=", 1));
		}

		showParameter.setListFilterParameter(filterParameter);
		// The caption is the localized "%s列表" pattern filled with the title sent by the designer.
		showBillForm(showParameter, String.format(ResManager.loadKDString("%s列表",
				"BpmFlowViewBillRelationGraphPlugin_9", "bos-wf-formplugin", new Object[0]), param.get("title")));
	}

	private void showBillForm(FormShowParameter showParameter, String caption) {
		// 获取单据视图
		IFormView view = this.getView();
		IFormView tabView = null;
		// When a tab container view exists, the form opens as a new tab under _submaintab_ and
		// sendFormAction pushes it to that view. Otherwise it opens in a new window, and the
		// caption is not applied.
		if ((tabView = ViewFlowchartUtil.getTabControlView(view)) != null) {// 存在页签容器视图时，在新页签中打开
			showParameter.getOpenStyle().setTargetKey("_submaintab_");
			showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			if (caption != null) {
				showParameter.setCaption(caption);
			}
			tabView.showForm(showParameter);
			view.sendFormAction(tabView);
		} else {// 否则在新窗口中打开
			showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
			view.showForm(showParameter);
		}
	}

	private void setIsRelationGraph(boolean isRelationGraph) {
		getPageCache().put(KEY_RELATION_GRAPH, isRelationGraph ? "true" : "false");
	}

	@Override
	protected void switchButtonVisibility(Long procInstId) {
		super.switchButtonVisibility(procInstId);
		// The parent's visibility is applied first, and then BUTTONS is hidden whenever the form
		// was opened with a billId.
		if (this.getView().getFormShowParameter().getCustomParam("billId") != null) {
			this.getView().setVisible(Boolean.FALSE, BUTTONS); // 单据关系图没有相应按钮操作
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Clears the id, mode, layout and stacked-ID cache entries; showAdminButtons is not
		// removed.
		getPageCache().remove(KEY_ID);
		getPageCache().remove(KEY_RELATION_GRAPH);
		getPageCache().remove(KEY_LAYOUT_HORIZONTAL);
		getPageCache().remove(KEY_STACKEDBILLIDSMAP);
	}
}
