/*
 * Reads a user's historic identity link on a task and returns three facts from the first matching
 * row. The link type goes under mapKeyForIdentityLinkType, the task id under realTaskId, and under
 * isDelegte whether the link has a delegate id. A missing input or no matching row gives an empty
 * map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

/**
 * The user's identity link to a task: its type, the task id and whether it is a delegation; empty
 * when the user has no link to the task.
 */
public class GetParticipantInfoByTaskIdAndUserIdCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long taskId;
    private Long userId;

    public GetParticipantInfoByTaskIdAndUserIdCmd(Long taskId, Long userId) {
        this.taskId = taskId;
        this.userId = userId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> participantInfo = new HashMap<>(3);
        if (taskId == null || userId == null) {
            return participantInfo;
        }
        // Both filters go into one query, matching rows where the task id and the user id both
        // match.
        QFilter filter = new QFilter("taskid", "=", taskId);
        QFilter filter2 = new QFilter("userid", "=", userId);
        List<HistoricIdentityLinkEntity> infos = commandContext.getHistoricIdentityLinkEntityManager()
                .findByQueryFilters(new QFilter[]{filter, filter2});
        // When several rows match, only the first returned is read, so which row that is depends
        // on the query's order.
        if (infos == null || infos.isEmpty() || infos.get(0) == null) {
            return participantInfo;
        }
        HistoricIdentityLinkEntity info = infos.get(0);
        participantInfo.put("mapKeyForIdentityLinkType", info.getType());
        participantInfo.put("realTaskId", info.getTaskId());
        // True when the delegate id is not empty.
        participantInfo.put("isDelegte", WfUtils.isNotEmpty(info.getDelegateId()));
        return participantInfo;
    }
}
