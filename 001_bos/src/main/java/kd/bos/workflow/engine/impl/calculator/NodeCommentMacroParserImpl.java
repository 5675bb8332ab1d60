/*
 * Turns a "<activityId>Comment" macro into the approval comments recorded at that node. It takes
 * the first historic activity instance returned for the node and reads comments of type "comment"
 * from that instance's task. For a Yunzhijia node it reads them from the parent task and every
 * child task instead. The result is one string, empty when the node has no instance or no
 * comments.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class NodeCommentMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    private static Log logger = LogFactory.getLog(NodeCommentMacroParserImpl.class.getName());

    public NodeCommentMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {

        // Cuts the "Comment" suffix; for example, "UserTask2Comment" gives "UserTask2".
        String activityId = macro.substring(0, macro.length() - "Comment".length());
        logger.info("[NodeCommentMacroParserImpl] enter NodeCommentMacroParserImpl activity is " + activityId);
        HistoricActivityInstanceEntityManager actMgr =
            Context.getCommandContext().getHistoricActivityInstanceEntityManager();

        List<HistoricActivityInstanceEntity> entities =
            actMgr.findByActivityId(execution.getProcessInstanceId(), activityId);
        // Only the first instance returned is used, and the log below calls it the latest.
        HistoricActivityInstanceEntity actiInstance = entities != null && !entities.isEmpty() ? entities.get(0) : null;
        if (actiInstance != null) {
            logger.info(String.format("the lastest actInst of [%s] is [%s]", activityId, actiInstance.getId()));
            Long parentTaskId = null;
            QFilter commentfilter = null;
            StringBuilder sb = new StringBuilder();
            String result = "";
            // A Yunzhijia node spreads its comments over child tasks under one parent task, so all
            // of those tasks are queried together.
            if (actiInstance.getActivityType().equalsIgnoreCase("YunzhijiaTask")) {
                Long taskId = parentTaskId = actiInstance.getParentTaskId();
                QFilter filter = new QFilter("parentTaskId", "=", actiInstance.getParentTaskId());
                List<HistoricTaskInstanceEntity> tasks = Context.getCommandContext()
                    .getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[] {filter});
                List<Long> taskIds = new ArrayList<>(tasks.size());
                for (HistoricTaskInstanceEntity i : tasks) {
                    taskIds.add(i.getId());
                }
                // The parent task is included because its comment carries the final outcome.
                taskIds.add(taskId);
                commentfilter = new QFilter("taskId", "in", taskIds);
                commentfilter.and(new QFilter("type", "=", "comment"));
                List<CommentEntity> comments = Context.getCommandContext().getCommentEntityManager()
                    .findByQueryFilters(new QFilter[] {commentfilter});
                for (CommentEntity c : comments) {
                    // A comment on the parent task becomes the "final result" prefix, and if there
                    // are several the last one read wins; comments on child tasks are listed as
                    // "assignee：message；".
                    if (c.getTaskId().equals(parentTaskId)) {
                        result = String.format(
                            ResManager.loadKDString("最终结果：%s", "NodeCommentMacroParserImpl_0", "bos-wf-engine", new Object[0]),
                            c.getCommentMessage().getLocaleValue());
                    } else {
                        sb.append(c.getTaskAssignee().getLocaleValue()).append("：")
                            .append(c.getCommentMessage().getLocaleValue()).append("；");
                    }
                }
                StringBuilder sd = new StringBuilder();
                // The final result always comes before the per-person comments; with no parent
                // comment, only the child list is returned.
                sd.append(result).append(sb);
                return sd.toString();
            }
            // For other nodes, the comments of the node's own task are joined without separators;
            // with no task id nothing is queried, and an empty string is returned.
            Long taskId = actiInstance.getTaskId();
            if (WfUtils.isNotEmpty(taskId)) {
                commentfilter = new QFilter("taskId", "=", taskId);
                commentfilter.and(new QFilter("type", "=", "comment"));
                List<CommentEntity> comments = Context.getCommandContext().getCommentEntityManager()
                    .findByQueryFilters(new QFilter[] {commentfilter});
                for (CommentEntity c : comments) {
                    sb.append(c.getCommentMessage().getLocaleValue());
                }
            }
            StringBuilder sd = new StringBuilder();
            sd.append(result).append(sb);
            return sd.toString();
        }
        // Reached only when the node has no historic instance in this process.
        logger.info(String.format("the lastest actInst of [%s] is null", activityId));

        return "";
    }
}
