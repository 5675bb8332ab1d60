/*
 * Two static helpers for the approval record view. One hands a record item to the formatter plugin
 * configured on its node. The other reads the attachments of one approval comment from the
 * workflow database and collects their details through CoordinateRecordUtil. Neither keeps state
 * between calls.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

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
        // The node is found by the item's activity id; elements that are not activities never get
        // a formatter.
        FlowElement element = process.getFlowElement(item.getActivityId());
        if (element instanceof Activity && WfUtils.isNotEmpty(((Activity) element).getFlowRecordFormatter())) {
            ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORD,
                    ((Activity) element).getFlowRecordFormatter(), item);
        }
    }

    /**
     * The attachments of one approval comment of the task: "attachmentIds" (the ids joined with
     * commas, newest first) and "attachments" (their details); an empty map when it has none.
     */
    public static Map<String, Object> getProcessAttachmentInfo(Long procInstId, Long taskId, String commentId) {
        Map<String, Object> info = new HashMap<>(2);
        // Only an all-digit comment id is accepted, since it is bound as a Long; anything else
        // gives an empty map without querying.
        if (commentId == null || !commentId.matches("^\\d+$")) {
            return info;
        }
        StringBuilder sql = new StringBuilder("select a.furlid attachmentId from t_wf_hiattachment a ");
        sql.append("where a.fprocinstid = ? and a.fcontentid = ? and a.fuserid != 1 ");
        List<Object> params = new ArrayList<>(3);
        params.add(procInstId);
        params.add(Long.valueOf(commentId));
        // The task condition is added only when a task id is given, so without one every
        // attachment of the comment in the instance is returned. Parameters are appended in the
        // same order as the placeholders.
        if (WfUtils.isNotEmpty(taskId)) {
            sql.append("and a.ftaskid = ? ");
            params.add(taskId);
        }
        // Newest first fixes the order of both the id text and the list passed on for details.
        sql.append("order by a.fcreatedate desc");
        List<Long> attachmentIds = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("getProcessAttachmentInfo", DBRoute.workflow, sql.toString(),
                params.toArray())) {
            for (Row row : ds) {
                Long attachmentId = row.getLong("attachmentId");
                // Rows whose url id is null are skipped.
                if (attachmentId != null) {
                    attachmentIds.add(attachmentId);
                }
            }
        }
        if (attachmentIds.isEmpty()) {
            return info;
        }
        StringBuilder ids = new StringBuilder();
        // The ids are joined with commas and no spaces; for example ids 9 and 4 give "9,4".
        for (Long id : attachmentIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        info.put("attachmentIds", ids.toString());
        info.put("attachments", CoordinateRecordUtil.getApprovalAttachments(attachmentIds));
        return info;
    }
}
