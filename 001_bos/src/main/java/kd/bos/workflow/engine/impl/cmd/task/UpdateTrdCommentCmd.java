/*
 * Loads the third-party approval record by id, copies each non-empty value from the info onto it
 * and saves it with one update call. A missing id or a missing record ends in KDBizException
 * before anything is written.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * 更新第三方审批记录：the given fields of the record with the info's id replace the stored ones;
 * fields left empty keep their value.
 */
public class UpdateTrdCommentCmd implements Command<Void> {

    private ThirdCommentInfo info;

    public UpdateTrdCommentCmd(ThirdCommentInfo info) {
        this.info = info;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Null info and an empty id give the same error.
        if (info == null || WfUtils.isEmpty(info.getId())) {
            throw new KDBizException(ResManager.loadKDString("参数 id 不能为空。", "UpdateTrdCommentCmd_1", "bos-wf-engine"));
        }
        // The record is read by id from the TRDHICOMMENT entity; a null result means no such
        // record exists.
        DynamicObject comment = BusinessDataServiceHelper.loadSingle(info.getId(), EntityNumberConstant.TRDHICOMMENT);
        if (comment == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到 id: %s 对应的审批记录。",
                    "UpdateTrdCommentCmd_2", "bos-wf-engine"), info.getId()));
        }
        // Each field is set only when given, so an update never clears a stored value; for
        // example, info with only a message changes only "message".
        if (WfUtils.isNotEmpty(info.getUserId())) {
            comment.set("userid", info.getUserId());
        }
        if (WfUtils.isNotEmpty(info.getAssignee())) {
            comment.set("assignee", info.getAssignee());
        }
        if (WfUtils.isNotEmpty(info.getResultName())) {
            comment.set("resultname", info.getResultName());
        }
        if (WfUtils.isNotEmpty(info.getDecisionType())) {
            comment.set("decisiontype", info.getDecisionType());
        }
        if (WfUtils.isNotEmpty(info.getMessage())) {
            comment.set("message", info.getMessage());
        }
        // The time is tested only for null, not with isNotEmpty.
        if (info.getTime() != null) {
            comment.set("time", info.getTime());
        }
        // All changes reach storage in this single update, after every field has been set.
        SaveServiceHelper.update(comment);
        return null;
    }
}
