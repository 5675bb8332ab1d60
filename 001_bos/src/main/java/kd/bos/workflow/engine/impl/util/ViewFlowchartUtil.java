/*
 * Supplies the flowchart view. It reads instance facts (type, test mark, end, definition, bill
 * key) from wf_hiprocinst and definition types from wf_processdefinition, builds designer data by
 * encoding a BpmnModel to graph XML, optionally adds precomputed nodes from the task service, and
 * opens the chart form on PC or mobile. Every lookup goes through QueryServiceHelper.queryOne, so
 * an unknown id shows up as a null row, which each method turns into null, false or an empty map.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helpers of the flowchart view.
 */
public class ViewFlowchartUtil {

    private ViewFlowchartUtil() {
    }

    /**
     * The process type (audit flow, business flow, ...) of the process instance, or null when the
     * instance is unknown.
     */
    public static String getWorkFlowType(Long processInstanceId) {
        DynamicObject procInst = QueryServiceHelper.queryOne("wf_hiprocinst", "processtype",
                new QFilter[] {new QFilter("id", "=", processInstanceId)});
        return procInst == null ? null : procInst.getString("processtype");
    }

    /**
     * The process type of the process instance, or of its process definition when the instance
     * is unknown; null when neither is known.
     */
    public static String getWorkFlowType(Long processInstanceId, Long processDefinitionId) {
        // A null instance id skips the instance query, and the definition's "type" is read only
        // when the instance gave no type; for example, (null, 42) reads definition 42.
        String type = processInstanceId == null ? null : getWorkFlowType(processInstanceId);
        if (type == null && processDefinitionId != null) {
            DynamicObject procDef = QueryServiceHelper.queryOne("wf_processdefinition", "type",
                    new QFilter[] {new QFilter("id", "=", processDefinitionId)});
            type = procDef == null ? null : procDef.getString("type");
        }
        return type;
    }

    /**
     * Opens the flowchart form, modal, with the parameters the caller set (the process instance
     * id among them).
     */
    public static void showFlowchart(IFormView view, FormShowParameter parameter) {
        // The form id and the modal show type are set here and override whatever the caller put in
        // the parameter.
        parameter.setFormId("wf_viewflowchart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /** Whether the process instance was started by a testing plan (a test run, not a real one). */
    public static boolean isAutoTestVersion(Long processInstanceId) {
        DynamicObject procInst = QueryServiceHelper.queryOne("wf_hiprocinst", "testingplanid",
                new QFilter[] {new QFilter("id", "=", processInstanceId)});
        // A testingplanid of 0 counts as no testing plan, and an unknown instance is not a test.
        return procInst != null && procInst.getLong("testingplanid") != 0L;
    }

    /**
     * The nearest parent view (below the main console) that holds the main tab control, or null.
     */
    public static IFormView getTabControlView(IFormView view) {
        IFormView parentView = view;
        // The walk starts from the parent, so the given view itself is never checked; it stops
        // unchecked on reaching pc_main_console or the top of the chain.
        while ((parentView = parentView.getParentView()) != null
                && !"pc_main_console".equals(parentView.getFormShowParameter().getFormId())) {
            if (parentView.getControl("_submaintab_") != null) {
                return parentView;
            }
        }
        return null;
    }

    /** The entity numbers the node of the process instance's model works on (none for an unknown node). */
    public static List<String> getFilterEntityNumbers(Long processInstanceId, String activityId) {
        // The model is looked up by instance id, with no definition id given.
        BpmnModel model = ServiceFactory.getService(WorkflowService.class).getRepositoryService().getBpmnModel(null,
                processInstanceId);
        FlowElement element = model == null ? null : model.getFlowElement(activityId);
        // A new list is returned, so the caller may change it; no model or no such node gives an
        // empty list.
        return element == null ? new ArrayList<>() : new ArrayList<>(BpmnModelUtil.getTargetEntityNumber(element));
    }

    /**
     * The number of the bill summary the node shows in the business flow's side layer (set on
     * bill, user and call activity nodes); null when the node has none.
     */
    public static String getBizFlowBillSummary(BpmnModel bpmnModel, FlowElement element, String entityNumber) {
        // Only these three node types carry a bill summary; any other element, or null, gives
        // null.
        if (element instanceof BillTask) {
            return ((BillTask) element).getFloatLayerBillSummary();
        } else if (element instanceof UserTask) {
            return ((UserTask) element).getFloatLayerBillSummary();
        } else if (element instanceof CallActivity) {
            return ((CallActivity) element).getFloatLayerBillSummary();
        }
        return null;
    }

    /** Opens the flowchart of the process instance as a mobile form from the view. */
    public static void viewFlowChartOnMobile(IFormView view, String processInstanceId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(WorkflowFormService.VIEWFLOWCHART_FORMID);
        parameter.setCustomParam(WorkflowFormService.PROCINSTID, processInstanceId);
        // The chart opens as a floating mobile form, and the instance id travels as a custom
        // parameter under PROCINSTID.
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
    }

    /**
     * The designer data of the process instance's chart: the graph XML of its model (with its
     * process definition) and the flow type; empty when the instance is unknown.
     */
    public static Map<String, Object> getFlowchartInitData(Long processInstanceId) {
        Map<String, Object> data = new HashMap<>();
        // Only the definition id is read here; querying first makes an unknown instance return the
        // empty map before any model is loaded.
        DynamicObject procInst = QueryServiceHelper.queryOne("wf_hiprocinst", "processdefinitionid",
                new QFilter[] {new QFilter("id", "=", processInstanceId)});
        if (procInst == null) {
            return data;
        }
        BpmnModel bpmnModel = ServiceFactory.getService(WorkflowService.class).getRepositoryService().getBpmnModel(null,
                processInstanceId);
        GraphCodecContext ctx = new GraphCodecContext(bpmnModel);
        // The codec context gets the instance's definition id along with the model before the
        // graph is encoded.
        ctx.setProcessDefinitionId(procInst.getLong("processdefinitionid"));
        data.put("graph_xml", GraphCodecUtils.convertBpmnModelToNode(bpmnModel, ctx).asXML());
        // The flow type comes from the model's main process, so the model is expected to have one.
        data.put("flowType", bpmnModel.getMainProcess().getProcessType());
        return data;
    }

    /** The same mark as isAutoTestVersion: the instance is a test run of a testing plan. */
    public static boolean isAutoTest(Long processInstanceId) {
        return isAutoTestVersion(processInstanceId);
    }

    /** Whether the process instance has ended (an unknown instance counts as not ended). */
    public static boolean isTerminate(Long processInstanceId) {
        DynamicObject procInst = QueryServiceHelper.queryOne("wf_hiprocinst", "endtime",
                new QFilter[] {new QFilter("id", "=", processInstanceId)});
        return procInst != null && procInst.get("endtime") != null;
    }

    /**
     * The chart data of the instance; with isPreComputator the nodes still to come are added under
     * "precomputator": computed right now on the running instance when isImmediate, else the window
     * of passed and predicted nodes of its bill.
     */
    public static Map<String, Object> getFlowchartInitData(Long processInstanceId, Boolean isPreComputator,
            Boolean isImmediate) {
        Map<String, Object> data = getFlowchartInitData(processInstanceId);
        // Boolean.TRUE.equals treats a null flag as false, and an empty map means an unknown
        // instance, which gets no precomputed nodes.
        if (data.isEmpty() || !Boolean.TRUE.equals(isPreComputator)) {
            return data;
        }
        TaskService taskService = ServiceFactory.getService(WorkflowService.class).getTaskService();
        if (Boolean.TRUE.equals(isImmediate)) {
            // Immediate mode asks the task service by instance id.
            data.put("precomputator", taskService.getPreComputorRecord(processInstanceId));
        } else {
            // Otherwise the window is requested by the instance's bill key; the row exists,
            // because the first query already found this instance.
            DynamicObject procInst = QueryServiceHelper.queryOne("wf_hiprocinst", "businesskey",
                    new QFilter[] {new QFilter("id", "=", processInstanceId)});
            data.put("precomputator", taskService.getProcessWindow(procInst.getString("businesskey")));
        }
        return data;
    }

    /** The chart data (graph XML and flow type) of a process definition, no instance yet. */
    public static Map<String, Object> getFlowchartInitDataByprocDefId(Long procDefId) {
        Map<String, Object> data = new HashMap<>();
        BpmnModel bpmnModel = ServiceFactory.getService(WorkflowService.class).getRepositoryService().getBpmnModel(procDefId,
                null);
        // An unknown definition gives an empty map, which the overload below reads as nothing to
        // precompute.
        if (bpmnModel == null) {
            return data;
        }
        GraphCodecContext ctx = new GraphCodecContext(bpmnModel);
        ctx.setProcessDefinitionId(procDefId);
        data.put("graph_xml", GraphCodecUtils.convertBpmnModelToNode(bpmnModel, ctx).asXML());
        data.put("flowType", bpmnModel.getMainProcess().getProcessType());
        return data;
    }

    /**
     * The chart data of a process definition with, for a bill, the nodes the bill would pass
     * (precomputed) under "precomputator".
     */
    public static Map<String, Object> getFlowchartInitDataByprocDefId(Long procDefId, DynamicObject billObj) {
        Map<String, Object> data = getFlowchartInitDataByprocDefId(procDefId);
        // Precomputing needs both a known definition and a bill.
        if (!data.isEmpty() && billObj != null) {
            data.put("precomputator", ServiceFactory.getService(WorkflowService.class).getTaskService()
                    .getProcessWindow(procDefId, billObj));
        }
        return data;
    }
}
