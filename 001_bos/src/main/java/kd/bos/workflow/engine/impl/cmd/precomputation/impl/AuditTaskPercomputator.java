package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.LastAssigneeMacroParserImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class AuditTaskPercomputator extends UserTaskPercomputator {

    private final static String RESULTNUMBER = "resultNumber";

    public AuditTaskPercomputator(Long procinstId) {
        super(procinstId);
    }

    /**
     * 推演审批节点
     */
    @Override
    public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution,
                          List<Long> participants, DecisionOption approveDecision) {
        AuditTask auditTask = (AuditTask) userTask;

        // 标识是否适应于重复处理人
        boolean isRepeater = false;
        // 执行类型
        String executionType = "byHand";
        DecisionOption adapterDecision = approveDecision;
        // 处理人列表
        List<Long> assigneeIds = new ArrayList<>();

        // 业务提单人在参与人中时自动审批
        if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson()) &&
                participants != null &&
                WfUtils.isNotEmpty(task.getStarterId()) &&
                participants.contains(task.getStarterId())) {
            // 业务提单人自动审批，优先级最高，判断该审批节点的默认决策项是否为通过
            DecisionOption defaultOption = WfUtils.getDefaultDecision(auditTask);
            // The starter rule wins only when the default decision is approve-type; otherwise
            // nothing is set and the later branches are not tried, leaving a manual result for all
            // participants.
            if ("approve".equals(defaultOption.getAuditType())) {
                executionType = "byAuto";
                assigneeIds.add(task.getStarterId());
                adapterDecision = defaultOption;
                logger.info(String.format("\u8282\u70b9%s\u7b26\u5408\u4e1a\u52a1\u63d0\u5355\u4eba\u76f8\u540c\u81ea\u52a8\u5ba1\u6279\uff0c\u5904\u7406\u4eba%s\uff0c\u51b3\u7b56\u9879%s\uff0c\u6267\u884c\u7c7b\u578b%s",
                        auditTask.getId(), task.getStarterId(), adapterDecision.getNumber(),
                        executionType));
            }
        } else if (isAutoAuditTask(auditTask, task, execution)) {
            // 自动审核，优先级第二
            String autoDecision = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
            for (DecisionOption option : auditTask.getDecisionOptions()) {
                if (autoDecision.equals(option.getNumber()) && "approve".equals(option.getAuditType())) {
                    Boolean isAutoAuditor = auditTask.getAutoAudit().getParticipantAsAutoAuditor();
                    if (isAutoAuditor != null && isAutoAuditor) {
                        // The participants list itself is used, not a copy; when the participant
                        // flag is off, assigneeIds stays empty and the result carries no handler.
                        assigneeIds = participants == null ? new ArrayList<>() : participants;
                    }
                    executionType = "byAuto";
                    adapterDecision = WfUtils.getDecisionOption(auditTask, autoDecision);
                    logger.info(String.format("\u8282\u70b9%s\u7b26\u5408\u4e1a\u52a1\u63d0\u5355\u4eba\u76f8\u540c\u81ea\u52a8\u5ba1\u6279\uff0c\u5904\u7406\u4eba%s\uff0c\u51b3\u7b56\u9879%s\uff0c\u6267\u884c\u7c7b\u578b%s",
                            auditTask.getId(), "[]", adapterDecision.getNumber(),
                            executionType));
                    // Only the first option matching both the configured number and the approve
                    // type is applied; if none matches, the defaults stay and the node is treated
                    // as manual.
                    break;
                }
            }
        } else {
            //重复处理人有处理的，直接return
            isRepeater = isRepeater(auditTask, task, participants, execution, approveDecision);
            // Reached only when neither auto-approval branch applied; participants must be
            // non-null here, since addAll on null throws and isRepeater already builds a HashSet
            // from it.
            assigneeIds.addAll(participants);
        }

        // A repeater hit already recorded a skip or approval result inside isRepeater, so
        // recording again here would duplicate the node result.
        if (!isRepeater) {
            this.setApprovalResult(auditTask, participants, assigneeIds, adapterDecision, executionType, execution);
            // Only a manual outcome halts the projection at this node; auto-approved nodes let the
            // calculation continue to later nodes.
            if (!"byAuto".equals(executionType)) {
                stopCalculator(auditTask);
            }
        }

    }

    boolean isRepeater(AuditTask auditTask, TaskEntity task, List<Long> participants, ExecutionEntity execution, DecisionOption approveDecision) {
        // 是否命中重复处理人
        boolean isRepeater = false;
        // 是否允许重复审批，重复处理人
        boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(participants);
        // Under the "afteraudit" model, when after-audit applies to these participants, repeater
        // handling is bypassed entirely and the node falls through to normal approval.
        Boolean canDoAfterAudit = WfAfterAuditUtil.canDoAfterAudit(new HashSet<>(participants), process);
        if ("afteraudit".equals(this.model) && canDoAfterAudit) {
            return isRepeater;
        }
        if (allowRepeaters && auditTask.isRepeaterbtn() && CollectionUtil.isNotEmpty(participants)) {
            // 重复处理人不为空，处理逻辑，查询重复处理人中是否有处理结果
            List<Map<String, String>> repeaterInfos = PercomputatorUtils.getRepeaterInfo(auditTask, task, participants, execution);
            boolean isRepeaterAndApproval = !repeaterInfos.isEmpty();
            if (isRepeaterAndApproval) {
                // 重复处理人处理过
                if ("skip".equals(auditTask.getRepeaterModel())) {
                    logger.info(String.format("\u8282\u70b9%s\u7b26\u5408\u91cd\u590d\u5ba1\u6279\u4eba\u8df3\u8fc7\uff01", auditTask.getId()));
                    // With exactly one prior record, the node counts as a repeater only when its
                    // nodeId is null or does not contain "UserTask"; with several records it
                    // always counts, while the skip result is recorded in both cases.
                    if (CollectionUtil.isNotEmpty(repeaterInfos) && repeaterInfos.size() == 1) {
                        String nodeId = repeaterInfos.get(0).get("nodeId");
                        isRepeater = nodeId == null || !nodeId.contains("UserTask");
                    } else {
                        isRepeater = true;
                    }
                    this.setSkipResult(auditTask, participants, execution);
                } else if ("auto".equals(auditTask.getRepeaterModel())) {
                    Set<String> approvalNumbers = new HashSet<>();
                    List<DecisionOption> options = auditTask.getDecisionOptions();
                    String auditNumber = null;
                    Map<String, DecisionOption> optionMap = new HashMap<>();
                    for (DecisionOption o : options) {
                        if ("approve".equals(o.getAuditType())) {
                            approvalNumbers.add(auditNumber = o.getNumber());
                            optionMap.put(auditNumber, o);
                        }
                    }
                    // 判断重复处理人的处理结果是否为审批通过的决策项
                    for (Map<String, String> tmp : repeaterInfos) {
                        auditNumber = tmp.get(RESULTNUMBER);
                        // Assignment inside the condition: isRepeater becomes true at the first
                        // record whose result number is non-empty and belongs to an approve-type
                        // option, and auditNumber keeps that number for the loop below.
                        if (isRepeater = approvalNumbers.contains(auditNumber) && WfUtils.isNotEmpty(auditNumber)) {
                            break;
                        }
                    }
                    if (isRepeater) {
                        /**
                         * 如果之前的重复处理人存在处理决策项在同意决策项列表中（通过）
                         * 并且该重复处理人在重复处理人列表中，若命中（通过）则进行自动审核
                         */
                        for (Map<String, String> tmp : repeaterInfos) {
                            String assigneeId = tmp.get("assigneeId");
                            List<Long> assigneeIdList = new ArrayList<>(1);
                            assigneeIdList.add(Long.valueOf(assigneeId));
                            logger.info(String.format("\u8282\u70b9%s\u7b26\u5408\u91cd\u590d\u5ba1\u6279\u4eba\u81ea\u52a8\u5ba1\u6279\uff0c\u5904\u7406\u4eba%s\uff0c\u51b3\u7b56\u9879%s\uff01",
                                    auditTask.getId(),
                                    assigneeId, auditNumber));
                            // One result is recorded per prior repeater record, all using the
                            // first approving decision found above, even for records whose own
                            // result was not approving.
                            this.setApprovalResult(auditTask, participants, assigneeIdList,
                                    optionMap.get(auditNumber), "byAuto", execution);
                        }
                    }
                }
            }
            if (isRepeater) {
                return isRepeater;
            }

            // 获取最近的处理人
            String lastAssigeeId = PercomputatorUtils.getLastAssignee(auditTask.getId(), execution);
            if (WfUtils.isEmpty(lastAssigeeId)) {
                // Falls back to the last-assignee macro when no earlier assignee for this node was
                // found from the execution.
                LastAssigneeMacroParserImpl calculator = new LastAssigneeMacroParserImpl("lastAssignee");
                lastAssigeeId = (String) calculator.parseMacro(execution);
            }
            // Only the first participant is compared with the last assignee, so a match by any
            // later participant is not detected here; lastAssigeeId must be non-null at this point
            // or equals throws.
            if (lastAssigeeId.equals(String.valueOf(participants.get(0)))) {
                if ("skip".equals(process.getProcessMode())) {
                    // 配置的跳过
                    isRepeater = true;
                    this.setSkipResult(auditTask, participants, execution);
                } else if ("auto".equals(process.getProcessMode())) {
                    // 配置的自动审批
                    this.setApprovalResult(auditTask, participants, participants, approveDecision,
                            "byAuto", execution);
                }
            }
        }
        return isRepeater;
    }


    /**
     * 判断一个节点是否为自动审批的节点
     */

    protected boolean isAutoAuditTask(AuditTask auditTask, TaskEntity task, ExecutionEntity execution) {
        boolean autoAudit = false;
        // Without a task or auto-audit settings the node can never auto-approve.
        if (task == null || auditTask.getAutoAudit() == null) {
            return autoAudit;
        }

        ConditionalRuleEntityImpl rule = auditTask.getAutoAudit().getAutoAuditCondition();

        if (auditTask.getAutoAudit().isAutoAuditWhenMatch()
                && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoDecisionWhenMatch())
                && rule != null) {
            String expression = rule.getExpression();
            if ("afteraudit".equals(this.model) && WfUtils.isNotEmpty(expression)) {
                // Any after-audit property in the condition stops further projection and reports
                // an error for the node, but the condition is still evaluated below.
                for (String autoExpression : afterAuditNodeSet) {
                    if (expression.contains(autoExpression)) {
                        // 表达式中包含后审单据属性，置标志位，停止流程向后推演
                        this.stopContinue();
                        ILocaleString lString = WfUtils.getPromptWordLocaleString(String.format("\u8282\u70b9%1$s(%2$s)\u81ea\u52a8\u5ba1\u6279\u6761\u4ef6\u5e94\u7528\u4e86\u540e\u5ba1\u8282\u70b9\u7684\u6d41\u7a0b\u5c5e\u6027\uff1a%3$s\u3002",
                                auditTask.getName(), auditTask.getNumber(), autoExpression),
                                "AuditTaskPercomputator_1", "bos-wf-engine");
                        this.addErrNodeResult(auditTask, "afteraudit", lString, "");
                        logger.info(lString.getLocaleValue());
                        break;
                    }
                }
            }
            // An expression condition is checked against the task; a plugin condition is used only
            // when no expression is set.
            if (WfUtils.isNotEmpty(rule.getExpression()) && ConditionUtil.hasTrueCondition(rule.getExpression(), task, null)) {
                return true;
            }
            if (WfUtils.isEmpty(expression)
                    && WfUtils.isNotEmpty(rule.getPlugin())
                    && ConditionUtil.hasTrueCondition(rule, execution, "percomputator-isAutoAuditTask")) {
                return true;
            }
        }
        return autoAudit;
    }

    @Override
    protected DecisionOption getApproveDecision(UserTask userTask) {
        // Returns the default approve-type decision when one exists, else the first approve-type
        // option, else null; for options A(approve), B(approve, default), B is returned.
        List<DecisionOption> options = userTask.getDecisionOptions();
        // 暂存了类型为审核的第一个决策项
        DecisionOption approveDecision = null;
        for (DecisionOption d : options) {
            if ("approve".equals(d.getAuditType())) {
                if (approveDecision == null) {
                    approveDecision = d;
                }
                if (d.isDefaultDecision()) {
                    // 优先返回默认决策项
                    return d;
                }
            }
        }
        return approveDecision;
    }

}
