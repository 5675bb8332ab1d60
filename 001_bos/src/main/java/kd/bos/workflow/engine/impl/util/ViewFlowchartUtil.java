package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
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
}
