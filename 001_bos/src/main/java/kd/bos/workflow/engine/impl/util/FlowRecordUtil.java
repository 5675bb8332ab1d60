package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/** Helpers of the flow records (approval records) shown for a process instance. */
public class FlowRecordUtil {

    private FlowRecordUtil() {
    }

    /**
     * Lets the record formatter plugin of the item's node (its "flowRecordFormatter") change the
     * record in place; nodes without one leave the record as it is.
     */
    public static void executeFormatPlugin(Process process, IApprovalRecordItem item) {
        if (process == null || item == null || WfUtils.isEmpty(item.getActivityId())) {
            return;
        }
        FlowElement element = process.getFlowElement(item.getActivityId());
        if (element instanceof Activity && WfUtils.isNotEmpty(((Activity) element).getFlowRecordFormatter())) {
            ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORD,
                    ((Activity) element).getFlowRecordFormatter(), item);
        }
    }
}
