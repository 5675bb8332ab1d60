/*
 * Declares the task-center counter operations without implementing them. Each gather method takes
 * one change plus a QuantitySummary and returns QuantitySummaryInfo entries; a change is messages
 * to users for a bill type, an execution, a task with its target users, or a folder relation. The
 * update methods take such lists. getMsgQuantitySummary reads a user's entries, optionally
 * narrowed to one data type, and getQuantitySummaryCount picks a count out of a list by data type
 * and bill type.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.List;
import java.util.Set;

import kd.bos.message.channel.model.QuantitySummaryInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Keeps the per-user counters of the task center (to handle, handled, to apply, applied, messages,
 * custom folders, delegated): gathers the changes a task or process brings and applies them.
 */
public interface MessageQuantitySummaryServcie {
    List<QuantitySummaryInfo> gatherQuantitySummaryOfMessage(List<Long> userIds, String billType, QuantitySummary qs);

    List<QuantitySummaryInfo> gatherQuantitySummaryOfToApply(ExecutionEntity executionEntity, QuantitySummary qs);

    List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(ExecutionEntity executionEntity, String deleteReason, QuantitySummary qs);

    /**
     * Two overloads for custom folders: one works from a task and a list of users, the other from
     * a single rule-task relation.
     */
    List<QuantitySummaryInfo> gatherQuantitySummaryOfCustomFile(TaskEntity taskEntity, QuantitySummary qs, List<Long> userIds);

    List<QuantitySummaryInfo> gatherQuantitySummaryOfCustomFile(RuleTaskRelationEntity ruleTaskRelationEntity, QuantitySummary qs);

    List<QuantitySummaryInfo> gatherQuantitySummaryOfTohandle(TaskEntity taskEntity, QuantitySummary qs, List<Long> targetUserIds);

    List<QuantitySummaryInfo> gatherQuantitySummaryOfHandle(TaskEntity taskEntity, QuantitySummary qs, List<Long> targetUserIds);

    List<QuantitySummaryInfo> gatherQuantitySummaryOfDelegate(TaskEntity taskEntity, QuantitySummary qs, List<Long> targetUserIds);

    List<QuantitySummaryInfo> gatherQuantitySummaryOfTransfer(TaskEntity taskEntity, QuantitySummary qs, List<Long> targetUserIds);

    void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos);

    void dealConcurrentQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos);

    List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId);

    List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String dataType);

    int getQuantitySummaryCount(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, String billType);

    void updateQuantitySummaryDB(List<QuantitySummaryInfo> quantitySummaryInfos);

    void correctQuantitySummaryFromBizData(List<Long> userIds);

    /**
     * Takes a set, unlike the list-typed user ids elsewhere in this interface, so duplicate ids
     * cannot be passed.
     */
    void updateUserAvatarBadge(Set<Long> userIds);
}
