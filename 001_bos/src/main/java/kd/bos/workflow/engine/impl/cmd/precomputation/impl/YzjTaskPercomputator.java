/*
 * Precomputes how an approval node of the YunzhijiaTask kind would be handled during
 * process-instance precomputation: automatically by people who already agreed, or by hand by the
 * participants. doApprove tries its rules in a fixed order: no-need-countersign, then repeat
 * approver (isYZJRepeater), then the starter being a participant (isStarterSameAsYzjAuditor), then
 * a general auto-approve check. The first rule that holds records a "byAuto" result through
 * setApprovalResult and returns. Otherwise the participants are recorded as "byHand" and the
 * precomputation stops at this node. The list autoApprovePersonCollection is shared by these steps
 * and grows as each rule finds someone who already agreed.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class YzjTaskPercomputator extends AuditTaskPercomputator {

    public YzjTaskPercomputator(Long procinstId) {
        super(procinstId);
    }

    /**
     * Each early return has already written the result through setApprovalResult, so no later rule
     * is evaluated; process, commandContext and logger are inherited from AuditTaskPercomputator.
     */
    @Override
    public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution, List<Long> participants, DecisionOption approveDecision) {
        List<Long> autoApprovePersonCollection = new ArrayList<>();
        YunzhijiaTask yzjTask = (YunzhijiaTask) userTask;
        DecisionOption defaultDecision = WfUtils.getDefaultDecision(yzjTask);
        String executionType = "byHand";
        boolean isAutoAuditWhenSamePerson = process.getAutoAuditWhenSamePerson();
        boolean isNoNeedCountersign = yzjTask.isNoNeedCountersign();
        List<Long> assigneeIds = new ArrayList<>();
        if (isNoNeedCountersign) {
            // Loads the people who already approved this node earlier in the same process
            // instance; this happens only with no-need-countersign on, otherwise the collection
            // starts empty.
            autoApprovePersonCollection = new GetLastAuditParticipantsCmd(execution.getProcessInstanceId(),
                    yzjTask.getId(), "approve", null).execute(commandContext);
            // When this rule holds, the earlier approvers become the assignees and the node's
            // default decision is recorded.
            if (AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution, yzjTask, participants.size(),
                    commandContext, null)) {
                executionType = "byAuto";
                assigneeIds = autoApprovePersonCollection;
                logger.info(String.format("节点%s符合同意无需再次回迁，处理人%s，决策项%s，执行类型%s",
                        yzjTask.getId(), participants, defaultDecision.getNumber(), executionType));
                setApprovalResult(yzjTask, participants, assigneeIds, defaultDecision, executionType,
                        execution);
                return;
            }
        }
        // isYZJRepeater may add people to autoApprovePersonCollection even when it returns false,
        // and those additions still count in isAutoApprove below.
        if (isYZJRepeater(yzjTask, task, participants, execution, approveDecision, autoApprovePersonCollection)) {
            executionType = "byAuto";
            // Forces an approving decision with number "Consent", the same result number
            // isYZJRepeater matched on.
            defaultDecision.setAuditType("approve");
            defaultDecision.setNumber("Consent");
            logger.info(String.format("节点%s符合重复审批人，处理人%s，决策项%s，执行类型%s", yzjTask.getId(), "TODO",
                    "approve", executionType));
            assigneeIds = autoApprovePersonCollection;
            setApprovalResult(yzjTask, participants, assigneeIds, defaultDecision, executionType,
                    execution);
            return;
        }
        // The starter rule applies only when the default decision approves; otherwise the caller's
        // approveDecision is used for the rest of the method.
        if ("approve".equals(defaultDecision.getAuditType())) {
            if (isAutoAuditWhenSamePerson
                    && WfUtils.isNotEmptyForCollection(participants)
                    && WfUtils.isNotEmpty(execution.getStartUserId())
                    && participants.contains(execution.getStartUserId())) {
                // Adds the starter without duplicating, so isAutoApprove below counts the starter
                // as having agreed.
                if (!autoApprovePersonCollection.contains(execution.getStartUserId())) {
                    autoApprovePersonCollection.add(execution.getStartUserId());
                }
                // If the starter's single vote would settle the node under its business model, the
                // starter alone becomes the assignee.
                if (isStarterSameAsYzjAuditor(execution.getStartUserId(), yzjTask, defaultDecision, participants)) {
                    executionType = "byAuto";
                    assigneeIds = new ArrayList<>();
                    assigneeIds.add(execution.getStartUserId());
                    logger.info(String.format("节点%s符合业务提单人相同自动审批，处理人%s，决策项%s，执行类型%s",
                            yzjTask.getId(), task.getStarterId(), defaultDecision.getNumber(), executionType));
                    setApprovalResult(yzjTask, participants, assigneeIds, defaultDecision, executionType,
                            execution);
                    return;
                } else {
                    // Stops the precomputation, but the method still evaluates isAutoApprove and
                    // records a result below.
                    this.stopCalculator(userTask);
                }
            }
        } else {
            defaultDecision = approveDecision;
        }
        if (isAutoApprove(execution, yzjTask, participants, autoApprovePersonCollection)) {
            executionType = "byAuto";
            logger.info(String.format("节点%s符合自动审批条件，处理人%s，决策项%s，执行类型%s", yzjTask.getId(), task.getStarterId(), defaultDecision.getNumber(), executionType));
            assigneeIds = autoApprovePersonCollection;
        } else {
            // Without an automatic pass, every participant is an assignee.
            assigneeIds = participants;
        }
        setApprovalResult(yzjTask, participants, assigneeIds, defaultDecision, executionType, execution);
        if (!"byAuto".equals(executionType)) {
            this.stopCalculator(yzjTask);
        }
    }

    /**
     * Passes the collected list and its size as the count of people who agreed. For example, 3
     * participants with 2 collected is decided by the utility as 2 of 3.
     */
    private boolean isAutoApprove(ExecutionEntity execution, YunzhijiaTask yzjTask, List<Long> participants,
                                  List<Long> autoApprovePersonCollection) {
        return AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(autoApprovePersonCollection,
                execution, yzjTask, participants.size(), commandContext,
                autoApprovePersonCollection.size(), true, null);
    }

    /**
     * 重复审批：重复审批人中存在已同意的审批人时，计入自动同意的人员。
     *
     * @param: [yzjTask, task, userIds, execution, approveDecision, autoApprovePersonCollection]
     * @return: boolean
     */
    private boolean isYZJRepeater(YunzhijiaTask yzjTask, TaskEntity task, List<Long> userIds,
                                  ExecutionEntity execution, DecisionOption approveDecision, List<Long> autoApprovePersonCollection) {
        // Repeat-approver detection runs only with the repeater switch on and the repeater model
        // "auto"; with both off, countForAudit stays 0 and only the earlier-collected people
        // count.
        boolean result = false;
        String handleWey = yzjTask.getRepeaterModel();

        boolean isRepeaterbtn = yzjTask.isRepeaterbtn();
        int countForAudit = 0;
        if (isRepeaterbtn && "auto".equals(handleWey)) {
            for (Long userId : userIds) {
                boolean canCount = false;
                // Looks up repeat records one participant at a time, so each record can be matched
                // against that single user.
                List<Long> userIdList = new ArrayList<>(1);
                userIdList.add(userId);
                List<Map<String, String>> repeaterInfos = PercomputatorUtils.getRepeaterInfo(yzjTask, task, userIdList, execution);
                String resultNumber, assigneeId;
                for (Map<String, String> repeaterInfo : repeaterInfos) {
                    resultNumber = repeaterInfo.get("resultNumber");
                    assigneeId = repeaterInfo.get("assigneeId");
                    // A participant counts once, on the first record whose result is "Consent" and
                    // whose assignee id string equals the participant's id. countForAudit
                    // therefore counts participants, not records.
                    if ("Consent".equals(resultNumber) && StringUtils.equals(String.valueOf(userId), assigneeId)) {
                        if (!autoApprovePersonCollection.contains(Long.valueOf(assigneeId))) {
                            autoApprovePersonCollection.add(Long.valueOf(assigneeId));
                        }
                        canCount = true;
                        break;
                    }
                }
                if (canCount) {
                    countForAudit++;
                }
            }
        }
        // With no participants the result stays false without calling the utility.
        if (WfUtils.isNotEmptyForCollection(userIds)) {
            result = AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(autoApprovePersonCollection,
                    execution, yzjTask, userIds.size(), commandContext, countForAudit, true, null);
        }
        return result;
    }

    /**
     * Decides whether one vote, the starter's, would settle the node under its business model.
     * passByOne always passes; oneVoteVeto and allVote pass only with a single participant,
     * allVote also needing an approving decision. The two proportion models test 1 of n, for
     * example 1 of 4 is a quarter. Any other model gives false.
     */
    private boolean isStarterSameAsYzjAuditor(
            Long starterId,
            YunzhijiaTask yzjTask,
            DecisionOption decision,
            List<Long> userIds) {
        switch (yzjTask.getBusinessModel()) {
            case "passByOne":
                return true;
            case "oneVoteVeto":
                if (userIds.size() == 1) {
                    // 一人否决：只有一个参与者
                    return true;
                }
                break;
            case "voteOnProportion":
                // 投票比例通过：按单个人[1/n]计算比例
                return AuditRuleForYzjUtil.isThroughVotePercentage(
                        1,
                        userIds.size(),
                        yzjTask,
                        decision.getAuditType());
            case "allVote":
                if (userIds.size() == 1 && "approve".equals(decision.getAuditType())) {
                    return true;
                }
                break;
            case "voteByPassProportion":
                return AuditRuleForYzjUtil.isThroughPassPercent(
                        1,
                        userIds.size(),
                        yzjTask,
                        decision.getAuditType());
        }
        return false;
    }

}
