package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    /**
     * Opens the flowchart form, modal, with the parameters the caller set (the process instance
     * id among them).
     */
    public static void showFlowchart(IFormView view, FormShowParameter parameter) {
        parameter.setFormId("wf_viewflowchart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * Whether the process instance was started by an automatic testing plan.
     */
    public static boolean isAutoTestVersion(Long processInstanceId) {
        DynamicObject procInst = QueryServiceHelper.queryOne("wf_hiprocinst", "testingplanid",
                new QFilter[] {new QFilter("id", "=", processInstanceId)});
        long planId = procInst == null ? 0L : procInst.getLong("testingplanid");
        if (planId == 0L) {
            return false;
        }
        DynamicObject plan = QueryServiceHelper.queryOne("wf_testingplan", "autotest",
                new QFilter[] {new QFilter("id", "=", planId)});
        return plan != null && plan.getBoolean("autotest");
    }
}
