/*
 * A task listener whose notify does nothing. Its work is the static markOtherBranchsEnd, used when
 * a jump, reject or boundary entry leaves a fork branch. It cancels every unfinished activity in
 * the other branches under the relevant fork: it deletes their tasks, to-do messages, jobs and
 * timer jobs, ends their historic and user-activity records, deactivates their executions, and
 * resets fork/join cycle keys. It then strips the cancelled node ids and names from the process
 * instance's comma-separated current-activity fields. Branch membership comes from the process
 * definition's NodeForkJoinModel map, keyed by node id, whose fork-structure strings are compared
 * by prefix.
 */
package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ForkNodeRejectListener implements TaskListener {

    private static final long serialVersionUID = 1L;

    /**
     * Entry-type values passed as markOtherBranchsEnd's type; of these, only ENTERTYPE_REJECT is
     * compared in this code.
     */
    public static final String ENTERTYPE_JUMP = "jump";
    public static final String ENTERTYPE_REJECT = "reject";
    public static final String ENTERTYPE_BOUNDARY = "boundary";
    public static final String ENTERTYPE_INSET = "inset";

    @Override
    public void notify(AgentTask entity) {
    }


    /**
     * 将其他分支的任务、执行实例全部失效
     */
    public static void markOtherBranchsEnd(CommandContext commandContext, ExecutionEntity destExecution, Long proinstanceId, String srcNodeId, String destNodeId, String boundaryEnterMainNodeId, String type) {
        // Unfinished historic activities to cancel, kept free of duplicates by the contains check
        // below.
        List<HistoricActivityInstanceEntity> willDoActInsts = new ArrayList<>();
        HistoricActivityInstanceEntityManager hisActMgr = commandContext.getHistoricActivityInstanceEntityManager();

        //1、获取流程定义上所有相关的分支结构
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(destExecution.getProcessDefinitionId(), proinstanceId);
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        //如果源、目标节点分支结构相同，不需要执行如下逻辑
        if (WfUtils.isNotEmpty(srcNodeId) && models.get(srcNodeId) != null && WfUtils.isNotEmpty(destNodeId) && models.get(destNodeId) != null) {
            if (models.get(srcNodeId).getForkStructure().equals(models.get(destNodeId).getForkStructure())) {
                return;
            }
        }
        //如果源节点有边界事件，不处理
        if (WfUtils.isNotEmpty(process.getBoundaryEventId(srcNodeId))) {
            return;
        }
        ExecutionEntity proinst = destExecution.getProcessInstance();
        //2边界事件内触发获取入口主线节点
        String forkNodeId;
        // A boundary entry names its main-line entry node, which takes the fork's place; otherwise
        // the fork is the source node's latest fork node.
        if (WfUtils.isNotEmpty(boundaryEnterMainNodeId)) {
            forkNodeId = boundaryEnterMainNodeId;
        } else {
            forkNodeId = models.get(srcNodeId).getLatestForkNode();
        }
        // No fork-join model for the fork node means there is no branch structure to cancel.
        if (models.get(forkNodeId) == null){
            return;
        }
        // With "$" appended, startsWith matches only structures that continue past this fork at a
        // separator. For example, "f1$" matches "f1$x" but not "f10".
        String forkPath = models.get(forkNodeId).getForkStructure() + "$";
        //3、找出非自身分支的同级分支所有未完成的活动
        List<Long> executionIds = new ArrayList<>();
        List<HistoricActivityInstanceEntity> allHisActInsts = hisActMgr.findByProcessInstanceId(proinstanceId);
        NodeForkJoinModel tm;
        for (HistoricActivityInstanceEntity i : allHisActInsts) {
            // Finished activities and the source node itself are never cancelled.
            if (i.getEndTime() == null && !(srcNodeId.equals(i.getActivityId()))) {
                tm = models.get(i.getActivityId());
                if (tm != null) {
                    // Besides nodes nested under the fork, the node paired with this fork (its
                    // join) is also collected.
                    if (tm.getForkStructure().startsWith(forkPath) || forkNodeId.equals(tm.getPairForkNodeId())) {
                        executionIds.add(i.getExecutionId());
                        if (!willDoActInsts.contains(i)) {
                            willDoActInsts.add(i);
                        }
                    }
                }
            }
        }
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        //有目标节点时，将目标执行的当前任务设置为不可撤回
        if (WfUtils.isNotEmpty(destNodeId)) {
            // The target execution's current task id is appended to the comma-separated
            // "canNotWithdrawTasks" instance variable. For example, "11" plus task 22 becomes
            // "11,22", and an empty value becomes just "22".
            String canNotWithdrawTasks = String.valueOf(destExecution.getCurrentTaskId());
            if (WfUtils.isNotEmptyString(proinst.getVariableLocal("canNotWithdrawTasks"))) {
                canNotWithdrawTasks = proinst.getVariableLocal("canNotWithdrawTasks") + "," + canNotWithdrawTasks;
            }
            proinst.setVariableLocal("canNotWithdrawTasks", canNotWithdrawTasks);
        }
        //4 遍历需要取消的活动
        Set<String> otherBranchsActId = new HashSet<>();
        Set<ILocaleString> otherBranchsActName = new HashSet<>();
        //入口主线节点重置周期
        if (!ENTERTYPE_REJECT.equals(type)) {
            int c = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
            if (c > 0) {
                ForkJoinUtils.removeJoinNodeRejectKey(forkNodeId, c, proinst);
            }
        }
        List<Long> parentTaskIds = new ArrayList<>();
        for (HistoricActivityInstanceEntity willDo : willDoActInsts) {
            //重置所在分支最近一步fork的join处计数
            String actIdt = willDo.getActivityId();
            NodeForkJoinModel m = models.get(actIdt);

            // An activity whose own nearest fork differs from the entry fork also has that fork's
            // join reject key for its current cycle cleared.
            String lastFork = m.getLatestForkNode();
            if (!forkNodeId.equals(lastFork)) {
                int c = ForkJoinUtils.getEnterForkCycle(lastFork, proinst);
                if (c > 0) {
                    ForkJoinUtils.removeJoinNodeRejectKey(lastFork, c, proinst);
                }
            }

            //存在父任务时，删除父任务并取消其下所有子活动
            if (WfUtils.isNotEmpty(willDo.getParentTaskId())) {
                // Each parent task is handled once. Its execution is recorded and the task
                // deleted, and every historic activity with that parent task id is ended as
                // "cancel", with its execution, id and name recorded.
                if (!parentTaskIds.contains(willDo.getParentTaskId())) {
                    parentTaskIds.add(willDo.getParentTaskId());
                    executionIds.add(commandContext.getTaskEntityManager().findById(willDo.getParentTaskId()).getExecutionId());
                    commandContext.getTaskHelper().deleteTask(willDo.getParentTaskId(), "fork_jumpOrReject", false);
                    QFilter parentf = new QFilter("parentTaskId", "=", willDo.getParentTaskId());
                    List<HistoricActivityInstanceEntity> yzjActInsts = hisActMgr.findByQueryFilters(new QFilter[]{parentf});
                    for (HistoricActivityInstanceEntity yzjActInst : yzjActInsts) {
                        yzjActInst.setEndTime(WfUtils.now());
                        yzjActInst.setExecutionType("cancel");
                        hisActMgr.update(yzjActInst);
                        executionIds.add(yzjActInst.getExecutionId());
                        otherBranchsActId.add(yzjActInst.getActivityId());
                        otherBranchsActName.add(yzjActInst.getActivityName());
                    }
                }
            } else if (willDo.getTaskId() != null) {
                // To-do messages are removed before the task is deleted. The activity is then
                // ended as "cancel", and its execution, id and name are recorded for later
                // cleanup.
                deleteToDoMsg(commandContext,willDo.getTaskId());
                commandContext.getTaskHelper().deleteTask(willDo.getTaskId(), "fork_jumpOrReject", false);
                willDo.setEndTime(WfUtils.now());
                willDo.setExecutionType("cancel");
                hisActMgr.update(willDo);
                executionIds.add(willDo.getExecutionId());
                otherBranchsActId.add(willDo.getActivityId());
                otherBranchsActName.add(willDo.getActivityName());
            } else {
                // Activities without a task are only ended as "cancel"; their ids and names stay
                // in the instance's current-activity fields.
                willDo.setEndTime(WfUtils.now());
                willDo.setExecutionType("cancel");
                hisActMgr.update(willDo);
            }
            // Jobs and timer jobs bound to this execution and element are deleted so the cancelled
            // branch cannot resume.
            QFilter exeQf = new QFilter("executionId", "=", willDo.getExecutionId());
            QFilter actQf = new QFilter("elementId", "=", willDo.getActivityId());
            commandContext.getJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
            commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
            //移除驳回到分支内并跳过的标记
            String vk = String.format("%s_%s", actIdt, "rejectToForkInnerAndSkip");
            destExecution.getProcessInstance().removeVariable(vk);
        }
        // 5 删除源节点所在fork节点其他后向节点的异步作业
        NodeForkJoinModel srcModel = models.get(srcNodeId);
        FlowNode forkNode = (FlowNode) process.getFlowElement(srcModel.getLatestForkNode());
        Set<String> forkNodeNextNodes = new HashSet<>(16);
        for (SequenceFlow f : forkNode.getOutgoingFlows()) {
            String nid = f.getTargetFlowElement().getId();
            if (!srcNodeId.equals(nid)) {
                forkNodeNextNodes.add(nid);
            }
        }
        QFilter procInstFilter = new QFilter("processInstanceId", "=", proinstanceId);
        // Only "async-continuation" and "multi-async-continuation" jobs are deleted, from the job,
        // timer job and suspended job stores alike.
        QFilter jtFilter = new QFilter("jobHandlerType", "in", new String[]{"async-continuation", "multi-async-continuation"});
        QFilter eleFilter = new QFilter("elementId", "in", forkNodeNextNodes);

        commandContext.getJobEntityManager().deleteByFilters(new QFilter[]{procInstFilter, jtFilter, eleFilter});
        commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[]{procInstFilter, jtFilter, eleFilter});
        commandContext.getSuspendedJobEntityManager().deleteByFilters(new QFilter[]{procInstFilter, jtFilter, eleFilter});
        //失效相关的子执行实例
        List<ExecutionEntity> es = executionMgr.findChildExecutionsByProcessInstanceId(proinstanceId);
        // Only child executions whose id was collected above are set inactive.
        for (ExecutionEntity e : es) {
            if (executionIds.contains(e.getId())) {
                e.setActive(false);
                executionMgr.update(e);
            }
        }
        //标记所有等待中的节点为结束
        QFilter pFilter = new QFilter("currentExecutionId", "in", executionIds);
        QFilter ef = new QFilter("proInstId", "=", proinstanceId);
        QFilter endTimeF = new QFilter("endTime", "is null", null);
        List<HiUserActInstEntity> hiUserInsts = commandContext.getHiUserActInstEntityManager().findByQueryFilters(new QFilter[]{pFilter, ef, endTimeF});
        for (HiUserActInstEntity i : hiUserInsts) {
            i.setEndTime(WfUtils.now());
            i.setEndType("forkJumpOrReject");
            commandContext.getHiUserActInstEntityManager().update(i);
        }
        String allActIds = proinst.getActivityId();
        //移除所有已经取消的
        if (allActIds.contains(",")) {
            String newIds = "";
            StringBuilder sb = new StringBuilder();
            for (String s : allActIds.split(",")) {
                if (!otherBranchsActId.contains(s)) {
                    newIds = sb.append(s).append(',').toString();
                }
            }
            if (newIds.endsWith(",")) {
                newIds = newIds.substring(0, newIds.length() - 1);
                proinst.setActivityId(newIds);
            }
        }
        ILocaleString allActNames = proinst.getActivityName();
        ILocaleString newNames = new LocaleString();
        // Each locale's comma-separated names are filtered the same way, with matches checked per
        // language through isSetContains.
        for (String key : allActNames.keySet()) {
            String localeActNames = allActNames.get(key);
            if (localeActNames.contains(",")) {
                String localeNewNames = "";
                StringBuilder sb = new StringBuilder();
                for (String s : localeActNames.split(",")) {
                    if (!isSetContains(otherBranchsActName, key, s)) {
                        localeNewNames = sb.append(s).append(',').toString();
                    }
                }
                if (localeNewNames.endsWith(",")) {
                    localeNewNames = localeNewNames.substring(0, localeNewNames.length() - 1);
                }
                newNames.put(key, localeNewNames);
            }
        }
        proinst.setActivityName(newNames);
        executionMgr.update(proinst);
    }

    /**
     * Returns true when any name in the set has, for this language, exactly this value; entries
     * without that language are skipped.
     */
    private static boolean isSetContains(Set<ILocaleString> set, String lang, String value) {
        for (ILocaleString element : set) {
            String val = element.get(lang);
            if (val != null) {
                if (val.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No task id means nothing to delete. Otherwise the user ids of all the task's identity links
     * are collected and their to-do entries removed in one call, which is skipped when there are
     * no links.
     */
    public static void deleteToDoMsg(CommandContext commandContext,Long taskId) {
        if (WfUtils.isEmpty(taskId)) {
            return;
        }
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);

        List<Long> userIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity iden : identityLinks) {
            userIds.add(iden.getUserId());
        }
        if (!userIds.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, userIds);
        }
    }
}
