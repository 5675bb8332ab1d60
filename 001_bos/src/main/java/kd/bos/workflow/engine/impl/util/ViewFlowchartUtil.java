package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WorkflowFormService;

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
        String type = processInstanceId == null ? null : getWorkFlowType(processInstanceId);
        if (type == null && processDefinitionId != null) {
            DynamicObject procDef = QueryServiceHelper.queryOne("wf_processdefinition", "type",
                    new QFilter[] {new QFilter("id", "=", processDefinitionId)});
            type = procDef == null ? null : procDef.getString("type");
        }
        return type;
    }

    /** Opens the flowchart of the process instance as a mobile form from the view. */
    public static void viewFlowChartOnMobile(IFormView view, String processInstanceId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(WorkflowFormService.VIEWFLOWCHART_FORMID);
        parameter.setCustomParam(WorkflowFormService.PROCINSTID, processInstanceId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
    }
}
