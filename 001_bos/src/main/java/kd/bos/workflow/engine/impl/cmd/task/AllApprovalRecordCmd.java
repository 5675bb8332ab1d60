/*
 * Builds the approval history of a business bill as a list of ApprovalRecordItem. execute first
 * resolves a process instance id when only the business key is known. getOperateLogItems then
 * turns each operation-log entity for that key into one display item, pulling in opinions,
 * results, times, people and attachments. A KDException is logged and turned into an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;

/**
 * 查询业务单据的所有审批记录
 */
public class AllApprovalRecordCmd implements Command<List<ApprovalRecordItem>> {
    private Log logger = LogFactory.getLog(this.getClass());
    protected Long processInstanceId;
    protected String businesskey;

    public AllApprovalRecordCmd(Long processInstanceId,String businesskey) {
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
    }

	@Override
	public List<ApprovalRecordItem> execute(CommandContext commandContext) {
		this.logger.info("审批记录，businessKey：" + this.businesskey);
		try {
			// A lookup is needed only when a key is given without an instance id. The newest
			// historical instance for the key, by creation date descending, is taken. If there is
			// none, there is no history and the result is empty.
			if (WfUtils.isNotEmpty(this.businesskey) && WfUtils.isEmpty(this.processInstanceId)) {
				String sql = "select a.FPROCINSTID proinstid from t_wf_hiprocinst a where a.FBUSINESSKEY = ? order by a.fcreatedate desc";
				Object[] params = new Object[] {this.businesskey};
				// try-with-resources closes the DataSet on both the found path and the
				// empty-return path.
				try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo",
						DBRoute.workflow, sql, params)) {
					Iterator<Row> iter = ds.iterator();
					if (iter.hasNext()) {
						Row r = iter.next();
						this.processInstanceId = r.getLong("proinstid");
					}else {
						return Collections.emptyList();
					}
				}
			}
			return getOperateLogItems(commandContext);
		} catch (KDException e) {
			this.logger.info(e.getStackTraceMessage());
			return Collections.emptyList();
		}
	}

    /**
     * Log entries are filtered by business key alone, so records from every instance of the same
     * bill are returned. processInstanceId is used only for the attachment lookup. Results are
     * ordered by createdate, with step breaking ties between entries that share a time.
     */
    private List<ApprovalRecordItem> getOperateLogItems(CommandContext commandContext){
        String fields = commandContext.getOperationLogEntityManager().getSelectFields();
        QFilter qFilter = new QFilter("businesskey", "=", this.businesskey);
        List<OperationLogEntity> entities = commandContext.getOperationLogEntityManager().
                findByQueryFilters(new QFilter[]{qFilter}, fields, "createdate,step");
        ApprovalRecordItem item = null;
        ILocaleString opinion = null;
        List<ApprovalRecordItem> approvalRecordItems = new ArrayList<>(0);
        Long taskId;
        String commentId;
        for (OperationLogEntity entity : entities){
            item = new ApprovalRecordItem();
            item.setCommentId(String.valueOf(entity.getId()));
            item.setBizIdentifyKey(entity.getBizIdentifyKey());
            taskId = entity.getTaskId();
            // String.valueOf turns a null task id into the text "null".
            item.setTaskId(String.valueOf(taskId));
            // The N-prefixed opinion is used when it is not empty; otherwise the plain opinion is
            // used. The message stays unset if both are null.
            opinion = (WfUtils.isEmpty(entity.getNOpinion())) ? entity.getOpinion() : entity.getNOpinion();
            if (null != opinion){
                item.setMessage(opinion.getLocaleValue());
            }
            commentId = String.valueOf(entity.getCommentId());
            Map<String, Object> attachmentInfo = FlowRecordUtil.getProcessAttachmentInfo(this.processInstanceId, taskId, commentId);
            if (attachmentInfo != null && !attachmentInfo.isEmpty()) {
                // state carries the attachment id string returned under "attachmentIds".
                item.setState((String) attachmentInfo.get("attachmentIds"));
                item.setAttachments((List) attachmentInfo.get("attachments"));
            }
            item.setGroupDecisionType(entity.getResultNumber());
            item.setResult(entity.getResultName().getLocaleValue());
            item.setDecisionType(entity.getDecisionType());
            Date time = entity.getCreateDate();
            // All three time fields depend on a creation date being present. time is a user-zone
            // string, formatTime is the epoch milliseconds of the zone-shifted date, and
            // formatStrTime is that date as month/day hour:minute.
            if (time != null) {
              item.setTime(WfUtils.parseToUserZoneDateString(time));
              Date userZoneDate = WfUtils.getUserZoneDate(time);
              item.setFormatTime(userZoneDate.getTime());
              item.setFormatStrTime(new SimpleDateFormat("MM/dd HH:mm").format(userZoneDate));
            }
            item.setActivityId(entity.getActivityId());
            // Activity name, assignee, owner and result name are dereferenced with no null checks,
            // so each log entity must carry them.
            item.setActivityName(entity.getActivityName().getLocaleValue());
            String userid = entity.getAssigneeId();
            item.setUserStr(userid);
            item.setAssignee(entity.getAssignee().getLocaleValue());
            item.setOwnerId(entity.getOwnerId());
            item.setOwnerIdStr(String.valueOf(entity.getOwnerId()));
            item.setOwnerName(entity.getOwner().getLocaleValue());
            item.setType(entity.getType());
            // nodeType receives the activity id as well.
            item.setNodeType(entity.getActivityId());
            item.setTerminalWay(entity.getTerminalWay());
            item.setIsPublic(entity.getIsPublic());
            approvalRecordItems.add(item);
        }
        return approvalRecordItems;
    }

}
