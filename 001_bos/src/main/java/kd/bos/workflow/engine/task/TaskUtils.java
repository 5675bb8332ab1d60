/*
 * Static task-center helpers built on query helpers, the workflow cache and the current command
 * context. They fetch a user's display info, test a task's suspension state, and insert or delete
 * the rule relations that file a task under a user. They also guard against a request being
 * handled twice and list a task's distinct participants. Two approval lookups feed repeat-approver
 * handling: one for the nodes feeding a given node, walking back through nodes passed without a
 * comment, and one for every node but the current one. Both share one query over history comments.
 * Methods using Context need an active command context.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import java.util.HashMap;
import java.util.Map;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Task helpers of the task center: whether a task is suspended, and the relations that file a task
 * under a user's views (delegated, passed, coordinated, folders, priorities).
 */
public class TaskUtils {

    /**
     * Static helpers only; not to be instantiated.
     */
    private TaskUtils() {
    }

    /** The user's name in the current language ("username") and avatar ("avatar"); null if there is no such user. */
    public static Map<String, Object> getUserInfo(Long userId) {
        // A null id returns before any service call.
        if (userId == null) {
            return null;
        }
        Map<String, Object> user = UserServiceHelper.getUserInfoByID(userId.longValue());
        if (user.isEmpty()) {
            return null;
        }
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("userid", userId);
        // Null when the user record has no name; otherwise its text form.
        userInfo.put("username", user.get("name") == null ? null : user.get("name").toString());
        // Asks for a single avatar and reads it back by the same id.
        String avatar = UserServiceHelper.getUserAvatarPath(java.util.Collections.singletonList(userId), true).get(userId);
        // An empty string, not null, when no avatar is found, so callers can use it directly.
        userInfo.put("avatar", avatar == null ? "" : avatar);
        return userInfo;
    }

    public static boolean isTaskSuspended(Long taskId) {
        // Reads only the suspensionstate column of the one task row.
        DynamicObject task = QueryServiceHelper.queryOne("wf_task", "suspensionstate",
                new QFilter[] {new QFilter("id", "=", taskId)});
        // A missing task counts as not suspended; the code comparison ignores case.
        return task != null
                && ManagementConstants.SUSPENDED.getStateCode().equalsIgnoreCase(task.getString("suspensionstate"));
    }

    public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String type) {
        // A null subject is passed on, taking the default subject.
        insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, type, null);
    }

    /**
     * Files the task under the user's view of the type; the subject defaults to the task's.
     */
    public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String type, ILocaleString currentSubject) {
        RuleTaskRelationEntityManager manager = commandContext.getRuleTaskRelationEntityManager();
        RuleTaskRelationEntity relation = manager.create();
        relation.setTaskid(taskId);
        relation.setUserid(userId);
        relation.setRuletype(type);
        relation.setCurrentSubject(currentSubject);
        // No check for an existing relation of the same task, user and type is made, so each call
        // inserts a new row.
        manager.insert(relation);
    }

    public static void deleteRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String type) {
        // The user id is passed in its string form.
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, type,
                String.valueOf(userId));
    }

    /**
     * Duplicate-request guard: true when the same request is already being handled; else the
     * request is marked as being handled and false is returned.
     */
    public static boolean handledRequest(String scene, String value) {
        // Check and mark are separate cache calls, and the mark stays until removeHandledRequest
        // is called with the same scene and value; a caller that returns without removing it keeps
        // later identical requests reported as handled.
        if (WfCacheHelper.isHandledRequest(scene, value)) {
            return true;
        }
        WfCacheHelper.setHandledRequest(scene, value);
        return false;
    }

    public static void removeHandledRequest(String scene, String value) {
        WfCacheHelper.removeHandledRequest(scene, value);
    }

    /**
     * The participants of a running task, each once; null when the task no longer exists.
     */
    public static List<Long> getParticipantIdsByTaskId(Long taskId) {
        // Needs an active command context; a deleted task gives null, while a task without
        // participants gives an empty list.
        if (Context.getCommandContext().getTaskEntityManager().findById(taskId) == null) {
            return null;
        }
        return getParticipantIdsByTaskIdWithoutYzj(taskId);
    }

    /**
     * The users who take part in the task, from the task's own participant links, each once.
     */
    public static List<Long> getParticipantIdsByTaskIdWithoutYzj(Long taskId) {
        List<Long> userIds = new ArrayList<>();
        List<IdentityLinkEntity> links = Context.getCommandContext().getIdentityLinkEntityManager()
                .findIdentityLinkByTaskIdAndType(taskId, "participant");
        for (IdentityLinkEntity link : links) {
            // Null user ids are skipped, and the list check keeps the first-seen order. Example:
            // links for users 5, 7, 5 and null give [5, 7].
            if (link.getUserId() != null && !userIds.contains(link.getUserId())) {
                userIds.add(link.getUserId());
            }
        }
        return userIds;
    }

    /**
     * The approvals the people gave in the process instance at the nodes leading straight into the
     * given node, latest first: comment id, node id and decision number of each. A node passed
     * without a comment (skipped for a repeat approver, or automatic) is looked through to the
     * nodes before it; a user node only where it was skipped (one handled by hand stays), and not
     * where it comes into a join.
     */
    public static List<Map<String, String>> getRepeaterAdjacentNodes(List<Long> userIds, Long processInstanceId,
            String activityId) {
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(processInstanceId);
        // An unknown instance or activity id, or an element that is not a flow node, leaves
        // sourceIds empty and returns an empty list.
        FlowElement element = process == null ? null : process.getFlowElement(activityId);
        List<String> sourceIds = new ArrayList<>();
        if (element instanceof FlowNode) {
            addSourceIds(process, (FlowNode) element, processInstanceId, sourceIds);
        }
        if (sourceIds.isEmpty()) {
            // Returns early so no "in" filter is built from an empty list.
            return new ArrayList<>();
        }
        // No comment-to-node map is wanted here, so null is passed.
        return queryApprovals(userIds, processInstanceId, new QFilter("activityid", "in", sourceIds), null);
    }

    private static void addSourceIds(kd.bos.workflow.bpmn.model.Process process, FlowNode node, Long processInstanceId,
            List<String> sourceIds) {
        for (SequenceFlow flow : node.getIncomingFlows()) {
            String sourceId = flow.getSourceRef();
            // sourceIds doubles as the visited set, so a cycle in the model or a source reached
            // twice is processed once.
            if (sourceIds.contains(sourceId)) {
                continue;
            }
            // Every direct source is added before deciding whether to look further back, so it is
            // always part of the query.
            sourceIds.add(sourceId);
            QFilter instance = new QFilter("processinstanceid", "=", processInstanceId);
            QFilter at = new QFilter("activityid", "=", sourceId);
            // A user task counts as passed only with a history row of type "skip"; any other node
            // needs a history row with an end time.
            QFilter passed = process.getFlowElement(sourceId) instanceof UserTask ? new QFilter("executiontype", "=", "skip")
                    : new QFilter("endtime", "is not null", null);
            // Looks further back only when the current node is not a join, the source has no
            // comment and it was passed. Example: U1 leads to automatic S, which leads to target
            // T. S has no comment and ended, so U1 is added; U1 has comments, so the walk stops
            // with [S, U1].
            if (!ForkJoinUtils.isJoinNode(node) && process.getFlowElement(sourceId) instanceof FlowNode
                    && !QueryServiceHelper.exists("wf_hicomment", new QFilter[] {instance, at})
                    && QueryServiceHelper.exists("wf_hiactinst", new QFilter[] {instance, at, passed})) {
                addSourceIds(process, (FlowNode) process.getFlowElement(sourceId), processInstanceId, sourceIds);
            }
        }
    }

    /**
     * The approvals the people gave anywhere else in the process instance, latest first: comment
     * id, node id and decision number of each; the node of each comment is also put into
     * remainSourceIdKeyMap by comment id.
     */
    public static List<Map<String, String>> getRepeaterApprovalAllNumber(List<Long> userIds, Long processInstanceId,
            Long processDefinitionId, ExecutionEntity execution, Map<String, String> remainSourceIdKeyMap) {
        // Excludes only the execution's current activity; every other node of the instance with
        // matching approvals is returned.
        return queryApprovals(userIds, processInstanceId,
                new QFilter("activityid", "!=", execution.getCurrentActivityId()), remainSourceIdKeyMap);
    }

    private static List<Map<String, String>> queryApprovals(List<Long> userIds, Long processInstanceId,
            QFilter nodeFilter, Map<String, String> nodeByComment) {
        List<Map<String, String>> infos = new ArrayList<>();
        // No users means no query and an empty list.
        if (userIds == null || userIds.isEmpty()) {
            return infos;
        }
        // Only comments of type "approve" by the given users in this instance count, plus the
        // caller's node filter.
        QFilter[] filters = {new QFilter("procinstid", "=", processInstanceId), new QFilter("userid", "in", userIds),
                new QFilter("decisiontype", "=", "approve"), nodeFilter};
        for (DynamicObject row : QueryServiceHelper.query("wf_hicomment", "id,activityid,userid,resultnumber",
                filters, "time desc")) {
            Map<String, String> info = new HashMap<>(4);
            info.put("commentId", row.getString("id"));
            info.put("nodeId", row.getString("activityid"));
            // Each map also carries assigneeId, the commenting user's id as text.
            info.put("assigneeId", row.getString("userid"));
            info.put("resultNumber", row.getString("resultnumber"));
            infos.add(info);
            if (nodeByComment != null) {
                // Keyed by comment id, so each row adds its own entry without overwriting another
                // row's.
                nodeByComment.put(row.getString("id"), row.getString("activityid"));
            }
        }
        return infos;
    }

}
