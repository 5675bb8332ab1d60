/*
 * For each business key, finds its latest historic process instance and returns the comments
 * carrying the highest step number among that instance's comments. Keys are handled one by one,
 * and each key that has a process costs two queries.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.task.Comment;

/**
 * The comments of the last handled step of each bill's latest process instance, keyed by
 * business key; a bill without a process or comments gets an empty list.
 */
public class GetLastNodesCommentsCmd implements Command<Map<String, List<Comment>>> {

    private List<String> businessKeys;

    public GetLastNodesCommentsCmd(List<String> businessKeys) {
        this.businessKeys = businessKeys;
    }

    @Override
    public Map<String, List<Comment>> execute(CommandContext commandContext) {
        // businessKeys must be non-null, and its size presizes the map.
        Map<String, List<Comment>> result = new HashMap<>(businessKeys.size());
        for (String businessKey : businessKeys) {
            List<Comment> lastComments = new ArrayList<>();
            HistoricProcessInstanceEntity procInst = (HistoricProcessInstanceEntity) commandContext.getHistoricProcessInstanceEntityManager()
                    .findLatestHistoricProcessInstanceByBusinessKey(businessKey);
            if (procInst != null) {
                List<CommentEntity> comments = commandContext.getCommentEntityManager()
                        .findCommentsByProcessInstanceId(procInst.getProcessInstanceId());
                // This works in two passes: the first finds the highest step, and the second keeps
                // every comment at that step. Example: comments at steps 1, 2, 3 and 3 give the
                // two comments of step 3. With no comments, lastStep stays Integer.MIN_VALUE and
                // nothing is picked.
                int lastStep = Integer.MIN_VALUE;
                for (CommentEntity comment : comments) {
                    lastStep = Math.max(lastStep, comment.getStep());
                }
                for (CommentEntity comment : comments) {
                    if (comment.getStep() == lastStep) {
                        lastComments.add(comment);
                    }
                }
            }
            // Every key gets an entry, even one without a process. A repeated key is queried again
            // and its entry replaced.
            result.put(businessKey, lastComments);
        }
        return result;
    }
}
