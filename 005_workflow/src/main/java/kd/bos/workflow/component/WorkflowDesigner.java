/*
 * Connects a browser-side workflow diagram control to the server-side workflow designer plugins
 * and workflow services. Diagram edits arrive as JSON strings in parameter maps; each handler
 * turns them into GraphCell objects, updates the held GraphModel, and then hands the same cells to
 * the first IWorkflowDesigner plugin found on the view. Server results go back to the client by
 * calling a method on this control, found through getKey(), either through notify or directly
 * through IClientViewProxy. Other methods load approval and coordination records, move between
 * parent and child process instances, and open tooltip forms for bill summaries and float layers.
 * The graph handlers need initGraphModel or setGraphModel to have been called first, because they
 * all share the one graphModel field.
 */
package kd.bos.workflow.component;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.bos.workflow.design.plugin.model.Directive;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ViewBizFlowChartUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * A form control whose server methods are called from the diagram on the client; the data-entity
 * annotation gives it a fixed type name whatever its package.
 */
@DataEntityTypeAttribute(
	name = "kd.bos.workflow.component.WorkflowDesigner"
)
public class WorkflowDesigner extends TipsSupport {

	/**
	 * The parameter key under which getInitData looks for a designer plugin class name.
	 */
	private final String INITCLASS = "initClass";

	private static final String WORKFLOWMODEL = "WorkflowModel";

	/**
	 * The name of the client method that receives every coordination-record payload sent by
	 * showAutoCoordinateInfo, showCoordinateInfoByProcInstIsd and showCoordinateInfo.
	 */
	private static final String SHOWCOORDINATEINFO = "showCoordinateInfo";

	/**
	 * Listeners get each PropertyEvent built by click, in the order they were added; the field is
	 * protected, so subclasses can reach the list directly.
	 */
	protected List<PropertyListener> listeners = new ArrayList<>();
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * The server-side copy of the diagram. removeCells, cellsInserted, connect, splitEdge and
	 * parentChanged change it in place. It stays null until initGraphModel or setGraphModel runs,
	 * and until then those handlers fail and raise WFException.
	 */
	private GraphModel graphModel;

	/**
	 * Holds the last value the client posted back; postBack replaces it each time.
	 */
	private Map<String, Object> content;

	/**
	 * Registers the runtime class, which may be a subclass, with ControlTypes so the form
	 * framework knows this control type.
	 */
	public WorkflowDesigner() {
		ControlTypes.register(this.getClass());
	}

	public Map<String, Object> getContent() {
		return content;
	}

	public GraphModel getGraphModel() {
		return graphModel;
	}

	public void setGraphModel(GraphModel graphModel) {
		this.graphModel = graphModel;
	}

	/**
	 * Throws away any earlier model and builds a new one from the model type and its JSON.
	 */
	public void initGraphModel(String modelType, String modelJson) {
		setGraphModel(new GraphModel(modelType, modelJson));
	}

	public void addPropertyButtonClickListener(PropertyListener listener) {
		listeners.add(listener);
	}

	/**
	 * The cast is unchecked: a value that is not a map fails here with ClassCastException.
	 */
	public void postBack(Object value) {
		this.content = (Map<String, Object>) value;
	}

	/**
	 * Wraps the client's property-button click in an event and sends it to the listeners on the
	 * calling thread.
	 */
	public void click(String itemId, String metaType, String propertyName, Map<String, Object> param) {
		PropertyEvent e = new PropertyEvent(this, itemId, metaType, propertyName, param);
		this.fireClick(e);
	}

	/**
	 * A listener that throws stops the loop, so any listeners after it are skipped for that click.
	 */
	private void fireClick(PropertyEvent e) {
		if (listeners != null) {
			for (PropertyListener l : listeners) {
				l.click(e);
			}
		}
	}

	/**
	 * Wraps the single map in a one-element list, so the client method always gets a list
	 * whichever overload was used.
	 */
	public void notify(String type, Map<String, Object> param, IFormView currentView) {
		List<Map<String, Object>> params = new ArrayList<>();
		params.add(param);
		notify(type, params, currentView);
	}

	/**
	 * Calls the client method named by type on this control and passes the whole list as its only
	 * argument. If the call came from a different form view, that view's sendFormAction is given
	 * this control's view so the queued client call is delivered. A null view, or this control's
	 * own view, skips that step.
	 */
	public void notify(String type, List<Map<String, Object>> params, IFormView currentView) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), type, new Object[] { params });
		if (currentView != null && !currentView.equals(this.getView())) {
			currentView.sendFormAction(this.getView());
		}
	}

	/**
	 * Plugin errors are logged and shown as an error notification and not rethrown, unlike the
	 * graph-editing handlers below.
	 */
	public void change(String formId, String type, String itemId, Map<String, Object> param) {
		try {
			this.getDesigner(formId, null).change(type, itemId, param);
		} catch (Exception e) {
			this.log.error(String.format("切换节点出错！ %s", WfUtils.getExceptionStacktrace(e)));
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("切换节点出错！ %s", "WorkflowDesigner_8", "bos-wf-formplugin"),
							e.getMessage()));
		}
	}

	/**
	 * Sends the plugin's JSON for one item to the client's print method under the key json;
	 * failures are only logged, so the user sees nothing.
	 */
	public void printModelJson(String formId, String itemId) {
		try {
			Map<String, Object> params = new HashMap<>();
			String json = this.getDesigner(formId, null).getModelJson(itemId);
			params.put("json", json);
			notify("print", params, this.getView());
		} catch (Exception e) {
			this.log.error(
					String.format("获取%s节点JSON出错！ %s", itemId, WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * Order matters: the plugin's beforeRemoveCells runs before the model changes, so if it
	 * throws, graphModel is left untouched. If afterRemoveCells throws, the cells have already
	 * been removed from the model. Every failure is logged and rethrown as WFException carrying
	 * the cause's message.
	 */
	public void removeCells(String formId, Map<String, Object> param) {
		try {
			String cellsJson = (String) param.get("cells");
			// The cells value must be a JSON array string of GraphCell objects.
			List<GraphCell> cells = (List<GraphCell>) SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
			this.getDesigner(formId, null).beforeRemoveCells(cells);
			this.graphModel.removeCells(cells);
			this.getDesigner(formId, null).afterRemoveCells(cells);
		} catch (Exception e) {
			this.log.error(WfUtils.getExceptionStacktrace(e));
			throw new WFException(
					String.format(ResManager.loadKDString("节点删除失败！ %s", "WorkflowDesigner_1", "bos-wf-formplugin"),
							e.getMessage()),
					e);
		}
	}

	/**
	 * Takes one of two payload shapes. If a cell key is present, a standalone node was dropped.
	 * Otherwise a node was added together with the edge that joins it to an existing source node.
	 */
	public void cellsInserted(String formId, Map<String, Object> param) {
		try {
			String cellJson = (String) param.get("cell");
			if (cellJson != null) {
				GraphCell cell = (GraphCell) SerializationUtils.fromJsonString(cellJson, GraphCell.class);
				this.graphModel.addCell(cell);
				this.getDesigner(formId, null).afterInsertCells(cell);
			} else {
				// This branch expects edge, sourceId and target all to be present. The type string
				// that connectAddCell returns is passed unchanged to the plugin's
				// afterInsertCells.
				String edgeJson = (String) param.get("edge");
				GraphCell edge = (GraphCell) SerializationUtils.fromJsonString(edgeJson, GraphCell.class);
				String sourceId = (String) param.get("sourceId");
				String targetJson = (String) param.get("target");
				GraphCell target = (GraphCell) SerializationUtils.fromJsonString(targetJson, GraphCell.class);
				String type = this.graphModel.connectAddCell(edge, sourceId, target);
				this.getDesigner(formId, null).afterInsertCells(edge, sourceId, target, type);
			}
		} catch (Exception e) {
			throw new WFException(
					String.format(ResManager.loadKDString("新增节点出错！ %s", "WorkflowDesigner_2", "bos-wf-formplugin"),
							e.getMessage()),
					e);
		}
	}

	/**
	 * The model is updated before the plugin hears of the change, so a plugin failure leaves the
	 * new edge already in graphModel.
	 */
	public void connect(String formId, Map<String, Object> param) {
		try {
			String edgeJson = (String) param.get("edge");
			String sourceId = (String) param.get("sourceId");
			String targetId = (String) param.get("targetId");
			GraphCell edge = (GraphCell) SerializationUtils.fromJsonString(edgeJson, GraphCell.class);
			this.graphModel.connect(edge, sourceId, targetId);
			this.getDesigner(formId, null).connect(edge, sourceId, targetId);
		} catch (Exception e) {
			throw new WFException(
					String.format(ResManager.loadKDString("节点连接出错！ %s", "WorkflowDesigner_3", "bos-wf-formplugin"),
							e.getMessage()),
					e);
		}
	}

	/**
	 * The original edge and the new edge are both decoded from the client and applied to the model
	 * first, then to the plugin.
	 */
	public void splitEdge(String formId, Map<String, Object> param) {
		try {
			String edgeJson = (String) param.get("edge");
			String newEdgeJson = (String) param.get("newEdge");
			GraphCell edge = (GraphCell) SerializationUtils.fromJsonString(edgeJson, GraphCell.class);
			GraphCell newEdge = (GraphCell) SerializationUtils.fromJsonString(newEdgeJson, GraphCell.class);
			this.graphModel.splitEdge(edge, newEdge);
			this.getDesigner(formId, null).afterSplitEdge(edge, newEdge);
		} catch (Exception e) {
			throw new WFException(
					String.format(ResManager.loadKDString("节点连接出错！ %s", "WorkflowDesigner_3", "bos-wf-formplugin"),
							e.getMessage()),
					e);
		}
	}

	public void updateProperty(Directive directive) {
		List<Directive> directives = new ArrayList<>();
		directives.add(directive);
		updateProperties(directives);
	}

	/**
	 * Builds one map per directive from its item, group, property and value, then sends them all
	 * in one updateProperty call. The view used for forwarding is the last directive's current
	 * view. An empty list sends an empty list with a null view, so nothing is forwarded.
	 */
	public void updateProperties(List<Directive> directives) {
		IFormView view = null;
		List<Map<String, Object>> params = new ArrayList<>(directives.size());
		Map<String, Object> param;
		for (Directive directive : directives) {
			view = directive.getCurrentView();
			param = new HashMap<>();
			param.put("itemId", directive.getItemId());
			param.put("group", directive.getGroup());
			param.put("property", directive.getProperty());
			param.put("value", directive.getValue());
			params.add(param);
		}
		notify("updateProperty", params, view);
	}

	/**
	 * The node value is sent under the key value, and isContainer is sent as the boxed flag
	 * containable. A null view means the call is never forwarded to another form.
	 */
	public void addNodeToDiagram(String baseType, String type, String template, String text, String style,
			boolean isContainer) {
		Map<String, Object> param = new HashMap<>();
		param.put("baseType", baseType);
		param.put("type", type);
		param.put("template", template);
		param.put("value", text);
		param.put("style", style);
		param.put("containable", Boolean.valueOf(isContainer));
		notify("addNodeToDiagram", param, null);
	}

	public void shrinkConfigurePanel(IFormView view) {
		notify("shrinkConfigurePanel", new HashMap<>(), view);
	}

	/**
	 * Errors from notify are logged here rather than passed to the caller.
	 */
	public void changeStyle(String itemId, IFormView view, String newStyle) {
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("itemId", itemId);
			params.put("newStyle", newStyle);
			notify("changeStyle", params, view);
		} catch (Exception e) {
			this.log.error(
					String.format("获取%s节点JSON出错！ %s", itemId, WfUtils.getExceptionStacktrace(e)));
		}
	}

	public void selectProcess(IFormView view) {
		notify("selectProcess", new HashMap<>(), view);
	}

	/**
	 * The client expects the node id under the key cellId, not itemId.
	 */
	public void selectNode(IFormView view, String itemId) {
		Map<String, Object> param = new HashMap<>();
		param.put("cellId", itemId);
		notify("selectNode", param, view);
	}

	public void pasteUICells(IFormView view) {
		notify("paste", new HashMap<>(), view);
	}

	/**
	 * Only tells the plugin about the cells to be pasted; graphModel is not changed here.
	 */
	public void beforePasteCells(String formId, Map<String, Object> param) {
		try {
			String cellsJson = (String) param.get("cells");
			List<GraphCell> cells = (List<GraphCell>) SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
			this.getDesigner(formId, null).beforePasteCells(cells);
		} catch (Exception e) {
			throw new WFException(
					String.format(ResManager.loadKDString("复制失败。 %s", "WorkflowDesigner_5", "bos-wf-formplugin"),
							e.getMessage()),
					e);
		}
	}

	/**
	 * As in beforePasteCells, only the plugin sees the pasted cells; errors become WFException.
	 */
	public void afterPasteCells(String formId, Map<String, Object> param) {
		try {
			String cellsJson = (String) param.get("cells");
			List<GraphCell> cells = (List<GraphCell>) SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
			this.getDesigner(formId, null).afterPasteCells(cells);
		} catch (Exception e) {
			throw new WFException(String.format(ResManager.loadKDString("复制失败！ %s", "WorkflowDesigner_5", "bos-wf-formplugin"), e.getMessage()), e);
		}
	}

	/**
	 * changed is cast without checking to a map of strings and given first to the model, then to
	 * the plugin.
	 */
	public void parentChanged(String formId, Map<String, Object> param) {
		try {
			String parentId = (String) param.get("parentId");
			Map<String, String> changed = (Map<String, String>) param.get("changed");
			this.graphModel.parentChanged(parentId, changed);
			this.getDesigner(formId, null).afterParentChanged(parentId, changed);
		} catch (Exception e) {
			throw new WFException(
					String.format(ResManager.loadKDString("节点移动失败，原因： %s", "WorkflowDesigner_9", "bos-wf-formplugin"),
							e.getMessage()),
					e);
		}
	}

	/**
	 * Only expandedConfigurePanel has its errors swallowed and logged. Every other event type goes
	 * to handleCustomEvent, and its exceptions reach the caller, including WFException when
	 * getDesigner finds no plugin.
	 */
	public void handleEvent(String formId, String type, Map<String, Object> param) {
		if ("expandedConfigurePanel".equals(type)) {
			try {
				this.getDesigner(formId, null).expandedConfigurePanel(param);
			} catch (Exception e) {
				this.log.error(
						String.format("展开%s节点属性面板出错！ %s", type, WfUtils.getExceptionStacktrace(e)));
			}
		} else {
			this.getDesigner(formId, null).handleCustomEvent(type, param);
		}
	}

	/**
	 * The PC flag defaults to false only when modelType starts with Mob, and a Boolean isPC entry
	 * in doc overrides that default. For example, modelType MobBill with doc isPC=true opens in PC
	 * mode. The caller's map is changed in place, because the engine version is written into it.
	 */
	public void open(String modelType, Map<String, Object> doc) {
		boolean isPC = !modelType.startsWith("Mob");
		Object val = doc.get("isPC");
		if (val instanceof Boolean) {
			isPC = ((Boolean) val);
		}
		doc.put("version", WFEngineVersion.getVersion());
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "open", new Object[] { modelType, Boolean.valueOf(isPC), doc });
	}

	/**
	 * Any failure, or a null result, returns quietly with nothing opened. The data is always
	 * opened with the model type WorkflowModel.
	 */
	public void loadData(String formId, Map<String, Object> params) {
		Map<String, Object> result = null;
		try {
			result = getInitData(formId, params);
		} catch (Exception e) {
			this.log.error("load initData failed! " + WfUtils.getExceptionStacktrace(e));
		}
		if (result == null)
			return;
		open("WorkflowModel", result);
	}

	/**
	 * An initClass entry picks the plugin by class name; without it, the first designer plugin on
	 * the view is used. Errors inside getDesignerInitData are shown to the user and give null, but
	 * errors from getDesigner pass to the caller.
	 */
	private Map<String, Object> getInitData(String formId, Map<String, Object> params) {
		IWorkflowDesigner designer = getDesigner(formId, (params.get("initClass") != null)
				? params.get("initClass").toString()
				: null);
		if (designer == null)
			return null;
		try {
			return designer.getDesignerInitData(params);
		} catch (Exception e) {
			this.log.error(WfUtils.getExceptionStacktrace(e));
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("获取初始化数据失败，原因：%s", "WorkflowDesigner_11", "bos-wf-formplugin"),
					e.getMessage()));
			return null;
		}
	}

	/**
	 * With a class name, the result is whatever the proxy returns for it, cast as it is, so this
	 * can be null and then becomes the null that getInitData checks. Without a class name, the
	 * plugin list is searched in order and the first IWorkflowDesigner wins. If none matches, a
	 * WFException naming the form id and class name is thrown.
	 */
	private IWorkflowDesigner getDesigner(String formId, String className) {
		IFormView view = this.getView();
		FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
		if (WfUtils.isNotEmpty(className))
			return (IWorkflowDesigner) proxy.getPlugin(className);
		List<IFormPlugin> plugins = proxy.getPlugIns();
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof IWorkflowDesigner)
				return (IWorkflowDesigner) plugin;
		}
		throw new WFException(String.format(
				ResManager.loadKDString("未找到合适的IWorkflowDesigner实现类！ FormId: %1$s； ClassName: %2$s",
						"WorkflowDesigner_4", "bos-wf-formplugin"),
				new Object[] { formId, className }));
	}

	/**
	 * Unlike loadData, the result goes to the client's loadSubProcessData method and not to open,
	 * and getDesigner failures are not caught here.
	 */
	public void loadSubProcessData(String formId, Map<String, Object> params) {
		Map<String, Object> result = getInitData(formId, params);
		if (result == null)
			return;
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "loadSubProcessData", new Object[] { result });
	}

	/**
	 * Finds the process instance from procInstId, or else through billId as a business key. If
	 * both are empty, the id stays null. When no BpmnModel can be loaded, it logs and returns
	 * without a client call. The payload key joins the cell id with the record kind; for example,
	 * cell UserTask1 with historic false gives UserTask1-latestRecords.
	 */
	public void loadApprovalRecords(String cellId, String procInstId, String billId, boolean historic) {
		// Archive route information is put into the view before any of the record queries below
		// run.
		ArchiveFormService.create().injectArchiveRouteInfo(this.getView());

		WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = workflowService.getRepositoryService();

		Long processInstanceId = null;
		if (WfUtils.isNotEmpty(procInstId)) {
			// A procInstId that is not numeric throws NumberFormatException here, and this method
			// does not catch it.
			processInstanceId = Long.valueOf(procInstId);
		} else if (WfUtils.isNotEmpty(billId)) {
			processInstanceId = workflowService.getRuntimeService().getProcInstIdByBusKey(billId);
		}

		BpmnModel bpmnModel = null;
		try {
			bpmnModel = repositoryService.getBpmnModel(null, processInstanceId);
		} catch (Exception e) {
			this.log.error(WfUtils.getExceptionStacktrace(e));
		}

		if (bpmnModel == null) {
			this.log.info(String.format("BpmnModel is null, ProcessInstance may have been deleted! ProcessInstanceId: %s", processInstanceId));
			return;
		}

		Map<String, Object> retMap = new HashMap<>();
		retMap.put("key", String.format("%s-%s", cellId, (!historic) ? "latestRecords" : "historyRecords"));
		List<ApprovalHistoryRecord> records = repositoryService.getApprovalHistoryRecords(processInstanceId, cellId, historic);
		retMap.put("datas", records);

		FlowElement flowElement = bpmnModel.getFlowElement(cellId);
		// Coordination flags are only worked out for elements that exist in the model and are not
		// CallActivity. The pending-coordination check runs only for the latest-record view when
		// the record list is non-null and empty.
		if ((flowElement != null) && (!"CallActivity".equals(flowElement.getType()))) {
			if ((!historic) && (records != null) && (records.isEmpty())) {
				// 判断是否存在未处理完成的【协作】任务
				boolean showCoordinate = isShowCoordiante(cellId, processInstanceId);
				retMap.put("showCoordinate", showCoordinate);
			}
			setAutoCoordinateInfo(records, retMap);
		}
		// Audit-point data is added only for the latest view of an AuditTask. The title comes from
		// the multi-language value stored for the instance, and falls back to a default localized
		// label when there is no audit point model or no stored value.
		if ((!historic) && (flowElement instanceof AuditTask)) {
			ILocaleString auditPointTitle = null;
			AuditPointModel auditPointModel = ((AuditTask) flowElement).getAuditPointModel();
			if (auditPointModel != null) {
				String multiKey = String.format("%s.auditPointModel.auditPointTitle", cellId);
				auditPointTitle = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey,
						auditPointModel.getAuditPointTitle());
			}
			if (auditPointTitle != null) {
				retMap.put("datas-auditPointsTitle", auditPointTitle.getLocaleValue());
			} else {
				retMap.put("datas-auditPointsTitle",
						ResManager.loadKDString("审批要点", "ApprovalPagePluginNew_20", "bos-wf-formplugin"));
			}

			List<AuditPointHistoryRecord> pointRecords = repositoryService.getAuditPointHistoryRecords(processInstanceId, cellId);
			retMap.put("datas-auditPoints", pointRecords);
		}
		// The configured display names for coordination and transfer are sent with every response
		// so the client can label those records.
		String coordinateName = WfConfigurationUtil.getCoordinateName();
		retMap.put("coordinateName", coordinateName);
		String transferName = WfConfigurationUtil.getTransferName();
		retMap.put("transferName", transferName);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "loadApprovalRecords", new Object[] { retMap });
	}

	/**
	 * Loads the child instance's chart data first and stops with a tip if it is empty, before the
	 * plugin's current instance id is changed. Then it adds the parent instance id when there is
	 * one, fills float-layer cells only for business-flow instances, marks the data as an instance
	 * switch and reopens the diagram. Any exception, such as a non-numeric id, is shown and
	 * logged.
	 */
	public void showChildProcessInfo(String procInstId, String formId) {
		Map<String, Object> data = null;
		try {
			Map<String, Object> params = new HashMap<>();
			Long processInstanceId = Long.valueOf(procInstId);
			data = ViewFlowchartUtil.getFlowchartInitData(processInstanceId);
			if ((data == null) || (data.isEmpty())) {
				this.getView().showTipNotification(WFMultiLangConstants.getProcessNodeNoInfo());
				return;
			}
			// 更新当前的procInstId
			this.getDesigner(formId, null).updateProcInstId(procInstId, params);

			// 得到上级流程实例id
			WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
			RepositoryService repositoryService = workflowService.getRepositoryService();
			String fields = String.format("%s,%s", "superProcessInstanceId", "processtype");
			// Only the parent-instance id and the process type are read from the historical
			// process instance.
			HistoricProcessInstanceEntity processInstance = (HistoricProcessInstanceEntity) repositoryService.findEntityById(processInstanceId, "wf_hiprocinst", fields);
			Long superProcInstId = processInstance.getSuperProcessInstanceId();
			if (WfUtils.isNotEmpty(superProcInstId)) {
				data.put("superProcInstId", String.valueOf(superProcInstId));
			}
			// 如果是业务流的话，初始化浮层节点数据
			if (ModelType.BizFlow.name().equals(processInstance.getProcessType())) {
				ViewBizFlowChartUtil.initFloatLayerCellIds(data, processInstanceId);
			}

			data.put("updateProcInstId", Boolean.TRUE);
			data.put("procInstId", procInstId);
			this.open("WorkflowModel", data);
		} catch (Exception e) {
			this.getView().showErrorNotification(String.format(WFMultiLangConstants.getProcessNodeNoInfo(), e.getMessage()));
			this.log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * Unlike showChildProcessInfo, the plugin's instance id is changed before the chart data is
	 * checked, so it changes even when the method then stops with a tip. Float-layer cells are
	 * filled whatever the process type.
	 */
	public void backToParentProcess(String procInstId, String formId) {
		Map<String, Object> data = null;
		try {
			Map<String, Object> params = new HashMap<>();
			// 更新当前的procInstId
			this.getDesigner(formId, null).updateProcInstId(procInstId, params);

			data = ViewFlowchartUtil.getFlowchartInitData(Long.valueOf(procInstId));
			if ((data == null) || (data.isEmpty())) {
				this.getView().showTipNotification(WFMultiLangConstants.getProcessNodeNoInfo());
				return;
			}

			// 得到上级流程实例id
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(procInstId, "wf_historicalprocesses");
			String superProcInstId = dynamicObject.getString("superProcessInstanceId");
			// An empty or 0 parent id means there is no parent. superProcInstId is then stored as
			// an explicit null rather than left out.
			if ((WfUtils.isEmpty(superProcInstId)) || ("0".equals(superProcInstId)))
				superProcInstId = null;

			data.put("updateProcInstId", Boolean.TRUE);
			data.put("superProcInstId", superProcInstId);
			data.put("procInstId", procInstId);
			// 初始化浮层节点数据
			ViewBizFlowChartUtil.initFloatLayerCellIds(data, Long.valueOf(procInstId));
			this.open("WorkflowModel", data);
		} catch (Exception e) {
			this.getView().showErrorNotification(String
					.format(WFMultiLangConstants.getViewFlowChartErrorInfo(), e.getMessage()));
			this.log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * Picks a group id: the first record's group id, or if that is empty, the task id of the first
	 * record whose task id is neither empty nor 0. For example, records [group "", task "0"] and
	 * [task "123"] give 123. A first-record group id of 0 is not empty, so the search is skipped
	 * and the result is false. showAutoCoordinate is always set when records exist, and the group
	 * id is added only when it is true.
	 */
	private void setAutoCoordinateInfo(List<ApprovalHistoryRecord> records, Map<String, Object> retMap) {
		if ((records == null) || (records.isEmpty()))
			return;
		String groupId = records.get(0).getGroupId();
		if (WfUtils.isEmpty(groupId)) {
			for (ApprovalHistoryRecord record : records) {
				if ((WfUtils.isNotEmpty(record.getTaskId())) && (!"0".equals(record.getTaskId()))) {
					groupId = record.getTaskId();
					break;
				}
			}
		}
		boolean isCanShowAutoCoordinate = (!WfUtils.isEmpty(groupId)) && (!"0".equals(groupId)) ? CoordinateRecordUtil.isCanShowAutoCoordinateRecored(groupId) : Boolean.FALSE.booleanValue();

		retMap.put("showAutoCoordinate", Boolean.valueOf(isCanShowAutoCoordinate));
		if (isCanShowAutoCoordinate) {
			retMap.put("autoCoordinateGroupId", groupId);
		}
	}

	/**
	 * groupId must be numeric, because Long.valueOf throws otherwise. The result key
	 * autoCoordinate_ plus the id lets the client match the reply to its request.
	 */
	public void showAutoCoordinateInfo(String groupId) {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		List<IApprovalRecordItem> records = wfService.getTaskService().getAutoCoordinateRecordCmd(Long.valueOf(groupId));
		Map<String, Object> ret = new HashMap<>();
		ret.put("autoCoordinate_" + groupId, records);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), SHOWCOORDINATEINFO, new Object[] { ret });
	}

	/**
	 * Loads the task history rows for this node in this instance and checks only unfinished ones,
	 * those with a null end time, against the current user. It stops at the first task for which
	 * coordination should be shown.
	 */
	private boolean isShowCoordiante(String cellId, Long processInstanceId) {
		boolean showCoodinate = false;
		QFilter q1 = new QFilter("processinstanceid", "=", processInstanceId);
		QFilter q2 = new QFilter("taskdefinitionkey", "=", cellId);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hitaskinst", "id,endtime",
				new QFilter[] { q1, q2 });
		if ((dynamicObjects != null) && (dynamicObjects.length > 0)) {
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			for (DynamicObject dynamicObject : dynamicObjects) {
				Object endTime = dynamicObject.get("endtime");
				if (endTime == null) {
					Long taskId = Long.valueOf(dynamicObject.getLong("id"));
					boolean isShowCoordinate = CoordinateRecordUtil.isShowCoordinate(taskId, userId);
					if (isShowCoordinate) {
						showCoodinate = isShowCoordinate;
						break;
					}
				}
			}
		}
		return showCoodinate;
	}

	/**
	 * Collects the unfinished task ids for the node and asks for their coordination records. An
	 * empty id list is still sent to the service. The procInstId string is used as it is in the
	 * filter and in the reply key coordinate_<procInstId>_<cellId>.
	 */
	public void showCoordinateInfoByProcInstIsd(String procInstId, String cellId) {
		ArchiveFormService.create().injectArchiveRouteInfo(this.getView());

		List<Long> taskIds = new ArrayList<>();
		QFilter q1 = new QFilter("processinstanceid", "=", procInstId);
		QFilter q2 = new QFilter("taskdefinitionkey", "=", cellId);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hitaskinst", "id,endtime",
				new QFilter[] { q1, q2 });
		if ((dynamicObjects != null) && (dynamicObjects.length > 0)) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				Object endTime = dynamicObject.get("endtime");
				if (endTime == null) {
					Long taskId = Long.valueOf(dynamicObject.getLong("id"));
					taskIds.add(taskId);
				}
			}
		}
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		List<IApprovalRecordItem> records = wfService.getTaskService().getCoordinatorRecordByTaskIdsCmd(taskIds);
		Map<String, Object> ret = new HashMap<>();
		ret.put("coordinate_" + procInstId + "_" + cellId, records);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), SHOWCOORDINATEINFO, new Object[] { ret });
	}

	/**
	 * A blank taskId or userId shows a message and returns before any query. userId is only used
	 * to build the reply key; the record lookup uses taskId alone.
	 */
	public void showCoordinateInfo(String taskId, String userId) {
		if (StringUtils.isBlank(taskId)) {
			this.getView().showMessage(ResManager.loadKDString("taskId为空，请联系关联员",
					"WorkflowDesigner_6", "bos-wf-formplugin"));
			return;
		}
		if (StringUtils.isBlank(userId)) {
			this.getView().showMessage(ResManager.loadKDString("userId为空，请联系关联员",
					"WorkflowDesigner_7", "bos-wf-formplugin"));
			return;
		}
		ArchiveFormService.create().injectArchiveRouteInfo(this.getView());

		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		List<IApprovalRecordItem> records = wfService.getTaskService().getCoordinatorRecordCmd(Long.valueOf(taskId));
		Map<String, Object> ret = new HashMap<>();
		ret.put("coordinate_" + taskId + "_" + userId, records);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), SHOWCOORDINATEINFO, new Object[] { ret });
	}

	public void showTransferRecord(String taskId, String userId, boolean coordinate) {
		ApprovalPluginUtil.showTransferRecord(this.getView(), taskId, userId, coordinate);
	}

	public void cleanRecordsState() {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "cleanRecordsState", new Object[0]);
	}

	public void renderTooltipData(Map<String, Object> param) {
		notify("renderTooltipData", param, null);
	}

	/**
	 * Removes the first match of the current user's open id from the caller's list, so the list is
	 * changed in place. If no one else remains, no chat is opened.
	 */
	public void openYzjChat(List<String> openIds, String groupName) {
		String currentOpenId = RequestContext.get().getUserOpenId();
		openIds.remove(currentOpenId);
		if (!openIds.isEmpty()) {
			YzjChat chat = new YzjChat();
			chat.setView(this.getView());
			chat.openChat(openIds.toArray(new String[openIds.size()]), groupName);
		}
	}

	public void clickCustomizeLink(Map<String, String> params) {
		DesignerPluginUtil.showCustomizedForm(this.getView(), params);
	}

	/**
	 * params is a JSON string holding cellId, procInstId and pageId, which become the form's
	 * custom parameters, and type, which chooses the page. The element id goes into the open
	 * style's custom parameters. A type other than billSummary or floatLayer does nothing.
	 */
	public void showFormByTips(String params, String elementId, String triggerType) {
		if (WfUtils.isEmpty(params)) {
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("控件[%s]显示tips属性params不能为空", "WorkflowDesigner_12",
							"bos-wf-formplugin"),
					new Object[] { this.getKey() }));
			return;
		}
		BeforeShowTipsEvent event = new BeforeShowTipsEvent(this);
		FormShowParameter formShowParameter = event.getFormshowParameter();
		if (formShowParameter == null) {
			formShowParameter = new FormShowParameter();
		}
		HashMap<String, String> custParam = new HashMap<String, String>();
		custParam.put("elementId", elementId);
		JSONObject map = ((JSONObject) JSONObject.parse(params));
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("cellId", map.getString("cellId"));
		param.put("procInstId", map.getString("procInstId"));
		param.put("pageId", map.getString("pageId"));
		formShowParameter.setCustomParams(param);
		String type = map.getString("type");
		if ("billSummary".equals(type)) {
			showBillSummaryPage(formShowParameter, custParam, map);
		} else if ("floatLayer".equals(type)) {
			showFloatLayerPage(formShowParameter, custParam, map);
		}
	}

	/**
	 * Shows the page as a tooltip anchored to this control; the height comes from the height value
	 * in the tips JSON.
	 */
	private void showBillSummaryPage(FormShowParameter formShowParameter, HashMap<String, String> custParam,
			JSONObject map) {
		OpenStyle style = new OpenStyle();
		StyleCss cssStyle = new StyleCss();
		cssStyle.setHeight(map.getString("height"));
		style.setInlineStyleCss(cssStyle);
		style.setShowType(ShowType.ToolTips);
		formShowParameter.setOpenStyle(style);
		formShowParameter.getOpenStyle().setCustParam(custParam);
		formShowParameter.getOpenStyle().setTargetKey(getKey());

		initBillSummaryInfo(map, formShowParameter);
	}

	/**
	 * Loads the historical activity row named by historicActivityInstanceId and takes from it the
	 * definition, instance, node, entity number and business key, which it uses to find the node's
	 * bill summary number. A missing number, or no cached configuration that matches the bill
	 * type, the number and the flowchart scene, ends with an error notification. Otherwise the
	 * configured template decides the form that opens.
	 */
	private void initBillSummaryInfo(JSONObject map, FormShowParameter formShowParameter) {
		Long historicActivityInstanceId = map.getLong("historicActivityInstanceId");
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		DynamicObject dynamicobject = BusinessDataServiceHelper.loadSingle(historicActivityInstanceId, "wf_hiactinst");
		Long procdefId = dynamicobject.getLong("processDefinitionId");
		Long procInstId = dynamicobject.getLong("processInstanceId");
		String cellId = dynamicobject.getString("activityId");
		String entityNumber = dynamicobject.getString("entitynumber");
		String businessKey = dynamicobject.getString("businessKey");
		BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(procdefId, procInstId);
		FlowElement flowElement = bpmnModel.getFlowElement(cellId);
		String bizFlowBillSumary = ViewFlowchartUtil.getBizFlowBillSummary(bpmnModel, flowElement, entityNumber);
		if (WfUtils.isEmpty(bizFlowBillSumary)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("节点上的业务流侧边栏单据摘要未配置，请自行检查。", "WorkflowDesigner_0", "bos-wf-formplugin"));
			return;
		}
		QFilter billTypeFilter = new QFilter("billtype", "=", entityNumber);
		QFilter enableFilter = new QFilter("number", "=", bizFlowBillSumary);
		QFilter sceneFilter = new QFilter("scene", "=", BillSummaryType.flowchartSummary.name());
		DynamicObject billSummaryInfo = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
				new QFilter[] { billTypeFilter, enableFilter, sceneFilter });
		if (billSummaryInfo == null) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("节点上的业务流侧边栏单据摘要(%s)不存在或使用场景不匹配，请自行检查。", "WorkflowDesigner_10",
							"bos-wf-formplugin"), bizFlowBillSumary));
			return;
		}
		formShowParameter.setCustomParam("bizFlowBillSummary", bizFlowBillSumary);
		formShowParameter.setCustomParam("businessKey", businessKey);
		formShowParameter.setCustomParam("entityNumber", entityNumber);
		formShowParameter.setFormId(billSummaryInfo.getString("summarytplnum"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Only UserTask and CallActivity nodes with a float-layer summary set can show a layer. At
	 * least one historical activity of the node must have an entity number in the filter list and
	 * pass WfUtils.exist for its entity and business key; when none does, nothing is shown. The
	 * tooltip uses a fixed height of 260 and a fixed template form.
	 */
	private void showFloatLayerPage(FormShowParameter formShowParameter, HashMap<String, String> custParam,
			JSONObject map) {
		String cellId = map.getString("cellId");
		String procInstId = map.getString("procInstId");
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(null, Long.valueOf(procInstId));
		FlowElement flowElement = bpmnModel.getFlowElement(cellId);
		String floatLayerBillSummary = null;
		if (flowElement instanceof UserTask) {
			floatLayerBillSummary = ((UserTask) flowElement).getFloatLayerBillSummary();
		} else if (flowElement instanceof CallActivity) {
			floatLayerBillSummary = ((CallActivity) flowElement).getFloatLayerBillSummary();
		}
		if (WfUtils.isEmpty(floatLayerBillSummary)) {
			return;
		}
		List<HistoricActivityInstanceEntity> historicActivityInstanceEntities =
				wfService.getHistoryService().getHistoricActivityByProcessInstanceIdAndActivityId(Long.valueOf(procInstId), cellId);
		if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
			List<String> filterEntityNumbers = ViewFlowchartUtil.getFilterEntityNumbers(Long.valueOf(procInstId), cellId);
			boolean needShowFlowFloatLayer = false;
			for (HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
				if (filterEntityNumbers.contains(historicActivityInstanceEntity.getEntityNumber())) {
					if (WfUtils.exist(historicActivityInstanceEntity.getEntityNumber(), historicActivityInstanceEntity.getBusinessKey())) {
						needShowFlowFloatLayer = true;
						break;
					}
				}
			}
			if (needShowFlowFloatLayer) {
				OpenStyle style = new OpenStyle();
				StyleCss cssStyle = new StyleCss();
				cssStyle.setHeight(String.valueOf(260));
				style.setInlineStyleCss(cssStyle);
				style.setShowType(ShowType.ToolTips);
				formShowParameter.setOpenStyle(style);
				formShowParameter.getOpenStyle().setCustParam(custParam);
				formShowParameter.getOpenStyle().setTargetKey(getKey());
				formShowParameter.setFormId("bpm_floatlayertpl_default");
				this.getView().showForm(formShowParameter);
			}

		}
	}

	/**
	 * Passes the map unchanged to the client's showBillSummaryInfo method as its only argument.
	 */
	public void showBillSummaryInfo(Map<String, Object> data) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "showBillSummaryInfo", new Object[] { data });

	}
}
