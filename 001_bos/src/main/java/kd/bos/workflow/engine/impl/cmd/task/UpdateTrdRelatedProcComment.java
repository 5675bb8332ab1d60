/*
 * Updates the stored approval comment tied to an external process relation of type "rpa". execute
 * checks both inputs, finds relations by relationValue and loads the comment named by the first
 * relation. It copies each non-empty field of the given Comment onto that comment, saves it and
 * records an operation log. Every check throws KDBizException before any write.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.engine.task.Comment;

/**
 * 更新第三方关联流程的审批意见
 */
public class UpdateTrdRelatedProcComment implements Command<Void>{

    /**
     * Value matched together with type "rpa"; it must be non-empty.
     */
    private String relationValue;
    /**
     * Source of the new values; its empty fields leave the stored values unchanged, except the
     * time.
     */
    private Comment comment;
    private Log log = LogFactory.getLog(this.getClass());

    public UpdateTrdRelatedProcComment(String relationValue, Comment comment) {
        this.relationValue = relationValue;
        this.comment = comment;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        //参数校验
        if (WfUtils.isEmpty(relationValue)) {
            throw new KDBizException(ResManager.loadKDString("参数 relationValue 不能为空。", "UpdateTrdRelatedProcComment_1", "bos-wf-engine", new Object[0]));
        }
        if (comment == null) {
            throw new KDBizException(ResManager.loadKDString("参数 comment 不能为空。", "UpdateTrdRelatedProcComment_2", "bos-wf-engine", new Object[0]));
        }

        //根据relationValue 查询出对应的 commentEntity
        List<TrdProcRelationEntity> relations = commandContext.getTrdProcRelationEntityManager().findTrdProcRelationByRelationValAndType(relationValue, "rpa");
        // Fails when no relation matches; when several match, only the first is used.
        if (relations == null || relations.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到 relationValue: %1$s 对应的流程信息。", "UpdateTrdRelatedProcComment_3", "bos-wf-engine", new Object[0]), this.relationValue));
        }
        log.info(String.format("UpdateRPACommentCmd--relationValue: %s, message: %s", this.relationValue, comment.getMessage()));

        TrdProcRelationEntity relation = relations.get(0);
        CommentEntityManager commentManager = commandContext.getCommentEntityManager();
        // The comment is found through the relation's comment id, not by relationValue directly.
        CommentEntity commentEntity = commentManager.findById(relation.getCommentId());

        // 更新审批信息 包括任务处理人、审批结果、意见内容、办理时间、意见类型、外部入口
        if (WfUtils.isNotEmpty(comment.getTaskAssignee())) {
            commentEntity.setAssignee(comment.getTaskAssignee());
        }
        if (WfUtils.isNotEmpty(comment.getCommentResult())) {
            commentEntity.setResultName(comment.getCommentResult());
        }
        if (WfUtils.isNotEmpty(comment.getCommentMessage())) {
            commentEntity.setMessage(comment.getCommentMessage());
        }
        // The time is always written: the given time, or the current time when none is given.
        if (comment.getTime() != null) {
            commentEntity.setTime(comment.getTime());
        }else{
            commentEntity.setTime(WfUtils.now());
        }
        if (WfUtils.isNotEmpty(comment.getType())) {
            commentEntity.setType(comment.getType());
        }
        if (WfUtils.isNotEmpty(comment.getTerminalWay())) {
            commentEntity.setTerminalWay(comment.getTerminalWay());
        }

        //更新审批信息
        commentManager.update(commentEntity);
        //记录操作日志
        RPAUtil.recordOperationLog(commandContext, commentEntity);

        return null;
    }

}
