package kd.bos.workflow.bizflow.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class BizFlowUtil {

    /**
     * Removes the task's to-do message for every user linked to the task; nothing for an empty
     * task id or a task without users.
     */
    public static void deleteToDoMsg(CommandContext commandContext, Long taskId) {
        if (WfUtils.isEmpty(taskId)) {
            return;
        }
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
        List<Long> userIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            userIds.add(identityLink.getUserId());
        }
        if (!userIds.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, userIds);
        }
    }

    /** Ends the activity instance of the execution's current node, keeping its execution type. */
    public static HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext, ExecutionEntity execution) {
        return makeEndActInst(commandContext, execution, null);
    }

    /**
     * Ends the activity instance of the execution's current node (the latest unfinished one, else
     * the latest one): end time now, duration from its creation, and the given execution type.
     */
    public static HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext, ExecutionEntity execution,
            String executionType) {
        HistoricActivityInstanceEntityManager actInstManager = commandContext.getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> unfinished = actInstManager
                .findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(execution.getId(), execution.getCurrentActivityId());
        HistoricActivityInstanceEntity actInst = (unfinished == null || unfinished.isEmpty())
                ? actInstManager.findLatestActivityByExecution(execution) : unfinished.get(unfinished.size() - 1);
        if (actInst == null) {
            return null;
        }
        Date endTime = WfUtils.now();
        actInst.setEndTime(endTime);
        if (actInst.getCreateDate() != null) {
            actInst.setDurationInMillis(endTime.getTime() - actInst.getCreateDate().getTime());
        }
        if (WfUtils.isNotEmpty(executionType)) {
            actInst.setExecutionType(executionType);
        }
        actInstManager.update(actInst);
        return actInst;
    }

    /**
     * Removes the bill's records from the business flow's trace (its circulate relations), for a
     * bill that no longer exists.
     */
    public static void deleteBizRelationData(CommandContext commandContext, String businessKey) {
        if (WfUtils.isEmpty(businessKey)) {
            return;
        }
        commandContext.getCirculateRelationEntityManager().deleteByFilters(
                new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", businessKey));
    }
}
