/*
 * Decides whether a reject at a node inside a fork has to be held back. execute finds the node's
 * latest fork in the process's fork-join models. It takes the latest time that fork node was
 * entered from the fork node's historic activity instances. It then scans the process's comments
 * for a reject made at another node in that fork's branches no earlier than that entry, and a
 * missing model gives false.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Whether a reject must be held back at a node inside a fork: true when a node of another branch
 * of the same fork has rejected since the fork was last entered.
 */
public class JudgeForkTaskCanRejectCmd implements Command<Boolean> {

    private final Long processInstanceId;
    private final String elementId;

    public JudgeForkTaskCanRejectCmd(Long processInstanceId, String elementId) {
        this.processInstanceId = processInstanceId;
        this.elementId = elementId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        Map<String, NodeForkJoinModel> models = ProcessDefinitionUtil.getProcess(null, processInstanceId).getForkJoinModels();
        NodeForkJoinModel model = models.get(elementId);
        // A node outside any fork, or one whose fork has no model, is never held back.
        if (model == null || WfUtils.isEmpty(model.getLatestForkNode()) || models.get(model.getLatestForkNode()) == null) {
            return Boolean.FALSE;
        }
        String forkNodeId = model.getLatestForkNode();
        // the "$" keeps the prefix match to the fork's own branches
        String forkPath = models.get(forkNodeId).getForkStructure() + "$";
        Date forkEntered = null;
        // Keeps the latest create date over all entries of the fork node, so after the fork is
        // entered again only rejects since the last entry count. With no instances the date stays
        // null.
        for (HistoricActivityInstanceEntity actInst : commandContext.getHistoricActivityInstanceEntityManager()
                .findByActivityId(processInstanceId, forkNodeId)) {
            if (forkEntered == null || (actInst.getCreateDate() != null && actInst.getCreateDate().after(forkEntered))) {
                forkEntered = actInst.getCreateDate();
            }
        }
        List<CommentEntity> comments = commandContext.getCommentEntityManager().findCommentsByProcessInstanceId(processInstanceId);
        for (CommentEntity comment : comments) {
            // Only rejects count, and rejects made at this same node are ignored.
            if (!"reject".equals(comment.getDecisionType()) || elementId.equals(comment.getActivityId())) {
                continue;
            }
            NodeForkJoinModel other = models.get(comment.getActivityId());
            boolean sameFork = other != null && other.getForkStructure() != null && other.getForkStructure().startsWith(forkPath);
            // With no entry date every reject counts. Otherwise a reject with no time is ignored,
            // and one made at the moment of entry still counts.
            boolean afterEntered = forkEntered == null || (comment.getTime() != null && !comment.getTime().before(forkEntered));
            if (sameFork && afterEntered) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
