package kd.bos.workflow.bizflow.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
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

    /**
     * Removes the bill's conversion records, as source and as target, so the bill drops out of the
     * relation trace; nothing for an empty key.
     */
    public static void deleteBizRelationData(CommandContext commandContext, String businessKey) {
        if (WfUtils.isEmpty(businessKey)) {
            return;
        }
        commandContext.getExeConversionEntityManager().deleteByFilters(new QFilter("srcbusinesskey", "=", businessKey));
        commandContext.getExeConversionEntityManager().deleteByFilters(new QFilter("tagbusinesskey", "=", businessKey));
    }

    public static HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext, ExecutionEntity execution) {
        return makeEndActInst(commandContext, execution, null);
    }

    /**
     * Ends the historic activity instance of the execution's current node (made when missing) and
     * records the execution type on it when one is given.
     */
    public static HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext, ExecutionEntity execution,
            String executionType) {
        HistoricActivityInstanceEntity actInst = commandContext.getHistoryManager().findActivityInstance(execution, true, false);
        if (actInst.getEndTime() == null) {
            Date endTime = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
            actInst.setEndTime(endTime);
            if (actInst.getCreateDate() != null) {
                actInst.setDurationInMillis(endTime.getTime() - actInst.getCreateDate().getTime());
            }
        }
        if (WfUtils.isNotEmpty(executionType)) {
            actInst.setExecutionType(executionType);
        }
        commandContext.getHistoricActivityInstanceEntityManager().update(actInst);
        return actInst;
    }
}
