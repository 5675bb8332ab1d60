/*
 * Builds a dynamic object of the third-party comment entity and copies every field of the
 * ThirdCommentInfo onto it. It then saves the object with SaveServiceHelper and returns its
 * primary key.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * 新增第三方审批记录：stores the info as a new third-party approval record (the counterpart of
 * {@link UpdateTrdCommentCmd}); the time defaults to now. Returns the new record's id.
 */
public class AddTrdCommentCmd implements Command<Long> {

    private final ThirdCommentInfo info;

    public AddTrdCommentCmd(ThirdCommentInfo info) {
        this.info = info;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        DynamicObject comment = BusinessDataServiceHelper.newDynamicObject(EntityNumberConstant.TRDHICOMMENT);
        // A caller-given id is kept only when WfUtils.isNotEmpty accepts it; otherwise the id is
        // left for the save to fill.
        if (WfUtils.isNotEmpty(info.getId())) {
            comment.set("id", info.getId());
        }
        comment.set("taskid", info.getTaskId());
        comment.set("procinstid", info.getProcessInstanceId());
        comment.set("businesskey", info.getBusinessKey());
        comment.set("entitynumber", info.getEntityNumber());
        comment.set("activityid", info.getActivityId());
        comment.set("userid", info.getUserId());
        comment.set("assignee", info.getAssignee());
        comment.set("resultname", info.getResultName());
        comment.set("decisiontype", info.getDecisionType());
        comment.set("message", info.getMessage());
        // A null time is replaced by the current time, so the record always has one.
        comment.set("time", info.getTime() == null ? new Date() : info.getTime());
        SaveServiceHelper.save(new DynamicObject[] {comment});
        // The key is read after the save, so it also covers an id the save assigned.
        return (Long) comment.getPkValue();
    }
}
