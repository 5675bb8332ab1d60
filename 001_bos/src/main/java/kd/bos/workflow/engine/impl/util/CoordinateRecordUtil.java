/*
 * Answers questions about who takes part in a workflow task, and builds the coordination records
 * shown for it. It queries current participant rows, history participant rows, handle logs,
 * comments and attachments. Every method is a stateless query, and most return false or empty on
 * null ids. User ids usually arrive as text and are parsed with Long.valueOf, so non-numeric text
 * throws NumberFormatException. getCoordinateRecords combines finished replies from the comment
 * history, with attachments resolved through getApprovalAttachments, and pending coordinators from
 * the participant rows. Both kinds of record are built by newRecord.
 */
package kd.bos.workflow.engine.impl.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * Who takes part in a task and how, read from the task's participant rows (wf_participant: user
 * and type, such as "participant" for the handlers and "coordinate" for the coordinators).
 */
public class CoordinateRecordUtil {

    /**
     * Entity of the current participant rows, shared by most queries here; the history rows are
     * read from wf_hiparticipant instead.
     */
    private static final String PARTICIPANT = "wf_participant";

    private CoordinateRecordUtil() {
    }

    /** True if the user has a participant row of the given type on the task. */
    public static boolean isParticipant(Long taskId, String userId, String type) {
        // Guarding here returns false before Long.valueOf, which throws NumberFormatException on a
        // null string.
        if (taskId == null || userId == null) {
            return false;
        }
        // The three filters must all match; the userId text must parse as a long.
        return QueryServiceHelper.exists(PARTICIPANT, new QFilter[] {new QFilter("taskid", "=", taskId),
                new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("type", "=", type)});
    }

    /** True if the user has a row of one of the types on the task in the given participant entity. */
    public static boolean isParticipant(Long taskId, String userId, String[] types, String entityName) {
        if (taskId == null || userId == null) {
            return false;
        }
        // The "in" filter matches any of the given types, and entityName lets the same check run
        // against another participant entity.
        return QueryServiceHelper.exists(entityName, new QFilter[] {new QFilter("taskid", "=", taskId),
                new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("type", "in", types)});
    }

    /** The users taking part in the task, each with its participant type. */
    public static Map<Long, String> getParticipantsByTaskId(Long taskId) {
        // LinkedHashMap keeps the order of the query rows; a user with several rows keeps only the
        // type of the last row read, because put overwrites.
        Map<Long, String> participants = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(PARTICIPANT, "userid,type",
                new QFilter[] {new QFilter("taskid", "=", taskId)})) {
            participants.put(row.getLong("userid"), row.getString("type"));
        }
        return participants;
    }

    /** The users taking part in the tasks made under the given task. */
    public static List<Long> getParticipantsByParentTaskId(Long parentTaskId) {
        // Child task ids are collected first so that the participants of all children come from
        // one "in" query.
        List<Object> childTaskIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_task", "id",
                new QFilter[] {new QFilter("parenttaskid", "=", parentTaskId)})) {
            childTaskIds.add(row.getLong("id"));
        }
        List<Long> userIds = new ArrayList<>();
        // No child tasks means no participants, so the second query is skipped and an empty list
        // is returned.
        if (childTaskIds.isEmpty()) {
            return userIds;
        }
        for (DynamicObject row : QueryServiceHelper.query(PARTICIPANT, "userid",
                new QFilter[] {new QFilter("taskid", "in", childTaskIds)})) {
            Long userId = row.getLong("userid");
            // The contains check drops users who take part in several child tasks while keeping
            // first-seen order; it scans the list, so cost grows with rows times distinct users.
            if (!userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }

    /** True while the task still has a coordination under way (a participant row of type "coordinate"). */
    public static boolean coordinateRecoredIsExist(Long taskId) {
        // Matches a coordinate row of any user; a null id gives false without a query.
        return taskId != null && QueryServiceHelper.exists(PARTICIPANT,
                new QFilter[] {new QFilter("taskid", "=", taskId), new QFilter("type", "=", "coordinate")});
    }

    /** True if the user coordinates the task (a participant row of type "coordinate"). */
    public static boolean isCoordinateRecord(Long taskId, Long userId) {
        // The Long is turned into text to reuse the String overload, which parses it back.
        return userId != null && isParticipant(taskId, String.valueOf(userId), "coordinate");
    }

    /** True if the user coordinates the task; the user id as the request context gives it. */
    public static boolean isCoordinateRecord(Long taskId, String userId) {
        return userId != null && isParticipant(taskId, userId, "coordinate");
    }

    /** True if the user had a participant row of the given type on the task (wf_hiparticipant). */
    public static boolean isHiparticipant(Long taskId, String userId, String type) {
        if (taskId == null || userId == null) {
            return false;
        }
        return QueryServiceHelper.exists("wf_hiparticipant", new QFilter[] {new QFilter("taskid", "=", taskId),
                new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("type", "=", type)});
    }

    /** True if the user handed the task on to someone else (a "transfer" handle log of the user). */
    public static Boolean isTransfered(Long taskId, String userId) {
        if (taskId == null || userId == null) {
            return Boolean.FALSE;
        }
        // Filters on ownerid rather than userid, unlike the other checks here.
        return QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[] {new QFilter("taskid", "=", taskId),
                new QFilter("ownerid", "=", Long.valueOf(userId)), new QFilter("type", "=", "transfer")});
    }

    /** True if the user left a comment of the given type on the task. */
    public static boolean hasComment(Long taskId, String userId, String type) {
        if (taskId == null || userId == null) {
            return false;
        }
        return QueryServiceHelper.exists("wf_hicomment", new QFilter[] {new QFilter("taskid", "=", taskId),
                new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("type", "=", type)});
    }

    /** True if the current user coordinates one of the tasks. */
    public static boolean getIsContainCoordinateRecored(List<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return false;
        }
        // The current user comes from RequestContext, and its id text is parsed as a long.
        return QueryServiceHelper.exists(PARTICIPANT, new QFilter[] {new QFilter("taskid", "in", taskIds),
                new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId())),
                new QFilter("type", "=", "coordinate")});
    }

    /** True if one of the tasks still has a coordination under way. */
    public static boolean getIsExistUndoCoordinateRecord(List<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists(PARTICIPANT, new QFilter[] {new QFilter("taskid", "in", taskIds),
                new QFilter("type", "=", "coordinate")});
    }

    /** True if the task (id as text) still has a coordination under way. */
    public static boolean getIsExistUndoCoordinateRecord(String taskId) {
        // A null id gives false; any other non-numeric text throws NumberFormatException.
        return taskId != null && coordinateRecoredIsExist(Long.valueOf(taskId));
    }

    /** True if the user was made coordinator of the task by the node's automatic coordination. */
    public static boolean isAutoCoordinateRecord(Long taskId, Long userId) {
        return userId != null && isParticipant(taskId, String.valueOf(userId), "autocoordinate");
    }

    /** True if coordinators were added to the task (id as text) by the node's automatic coordination. */
    public static boolean isCanShowAutoCoordinateRecored(String groupId) {
        // groupId must be numeric text, since Long.valueOf throws NumberFormatException on null or
        // other text; the same filters are reused for both entities.
        QFilter[] filters = {new QFilter("taskid", "=", Long.valueOf(groupId)), new QFilter("type", "=", "autocoordinate")};
        // Current rows are checked first, and the history entity is queried only when none match.
        return QueryServiceHelper.exists(PARTICIPANT, filters) || QueryServiceHelper.exists("wf_hiparticipant", filters);
    }

    /**
     * Whether the coordination records of the task are shown to the user: to the task's handlers
     * and to those who coordinate it.
     */
    public static boolean isShowCoordinate(long taskId, long userId) {
        // Takes primitive longs, so there is no null case; the handler check runs before the
        // coordinator check, and both query wf_participant.
        return isParticipant(taskId, String.valueOf(userId), "participant") || isCoordinateRecord(taskId, userId);
    }

    /** The attachments with the given ids: id, file name and download address. */
    public static List<ApprovalAttachmentInfo> getApprovalAttachments(List<Long> attachmentIds) {
        List<ApprovalAttachmentInfo> attachments = new ArrayList<>();
        // Null or empty input gives an empty list, never null, and no load is made.
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return attachments;
        }
        // Only the name and file id are loaded; the result follows the load's row order, not the
        // order of attachmentIds.
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_attachment", "FATTACHMENTNAME,FFILEID",
                new QFilter[] {new QFilter("id", "in", attachmentIds)});
        for (DynamicObject row : rows) {
            ApprovalAttachmentInfo attachment = new ApprovalAttachmentInfo();
            // The id is the row's primary key as text.
            attachment.setId(String.valueOf(row.getPkValue()));
            attachment.setName(row.getString("FATTACHMENTNAME"));
            String fileId = row.getString("FFILEID");
            // An attachment without a file id is still added, with no url set.
            if (fileId != null) {
                try {
                    // The version part is stripped from the file id, the rest is URL-encoded as
                    // UTF-8 and then turned into a full address.
                    attachment.setUrl(UrlService.getAttachmentFullUrl(URLEncoder.encode(
                            AttachmentServiceHelper.removeUrlVersion(fileId), StandardCharsets.UTF_8.name())));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a standard charset every JVM must support, so this branch is not
                    // expected; it is wrapped unchecked so the method declares no checked
                    // exception.
                    throw new IllegalStateException(e);
                }
            }
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * The coordination records of a task: one per coordinate reply (wf_hicomment of type
     * "coordinate", with its attachments), then one per coordinator not yet replied (wf_participant),
     * whose name is marked " 正在协办". Coordinators added automatically count only if asked for.
     */
    public static List<IApprovalRecordItem> getCoordinateRecords(String taskId, boolean containAutoCoordinate) {
        List<IApprovalRecordItem> records = new ArrayList<>();
        // Returns an empty list before Long.valueOf is reached when WfUtils.isEmpty accepts the
        // id.
        if (WfUtils.isEmpty(taskId)) {
            return records;
        }
        Long id = Long.valueOf(taskId);
        // Replies are sorted by time ascending, so the earliest reply comes first.
        for (DynamicObject row : QueryServiceHelper.query("wf_hicomment",
                "id,userid,assignee,message,time,ownerid,coordinviteopinion",
                new QFilter[] {new QFilter("taskid", "=", id), new QFilter("type", "=", "coordinate")}, "time")) {
            ApprovalRecordItem item = newRecord(taskId, row.getLong("userid"), row.getLong("ownerid"));
            item.setAssignee(row.getString("assignee"));
            item.setMessage(row.getString("message"));
            item.setCoordInviteOpinion(row.getString("coordinviteopinion"));
            item.setTime(WfUtils.parseToUserZoneDateString(row.getDate("time")));
            List<Long> attachmentIds = new ArrayList<>();
            // One attachment query per reply, linked through the reply's comment id in contentid,
            // so N replies cost N attachment queries and N loads.
            for (DynamicObject att : QueryServiceHelper.query("wf_hiattachment", "urlid", new QFilter[] {
                    new QFilter("contentid", "=", row.getLong("id")), new QFilter("type", "=", "coordinate")})) {
                attachmentIds.add(att.getLong("urlid"));
            }
            item.setAttachments(getApprovalAttachments(attachmentIds));
            records.add(item);
        }
        // Only "coordinate" rows are listed unless automatically added coordinators are asked for
        // as well.
        List<String> types = containAutoCoordinate ? Arrays.asList("coordinate", "autocoordinate")
                : Arrays.asList("coordinate");
        // A localised suffix, loaded once, is appended to each pending coordinator's name so that
        // pending entries differ from replied ones.
        String doing = ResManager.loadKDString(" 正在协办", "GetCoordinatorRecordCmd_1", "bos-wf-engine");
        for (DynamicObject row : QueryServiceHelper.query(PARTICIPANT, "userid,ownerid,username,transferopinion",
                new QFilter[] {new QFilter("taskid", "=", id), new QFilter("type", "in", types)})) {
            ApprovalRecordItem item = newRecord(taskId, row.getLong("userid"), row.getLong("ownerid"));
            item.setAssignee(row.getString("username") + doing);
            // Pending rows put transferopinion in the invite-opinion slot and carry no message,
            // time or attachments.
            item.setCoordInviteOpinion(row.getString("transferopinion"));
            records.add(item);
        }
        return records;
    }

    /**
     * Shared by both loops: marks the record as a coordination and resolves the owner's name
     * through a one-element id list.
     */
    private static ApprovalRecordItem newRecord(String taskId, Long userId, Long ownerId) {
        ApprovalRecordItem item = new ApprovalRecordItem();
        item.setTaskId(taskId);
        item.setCoordinate(true);
        item.setUserId(userId);
        item.setOwnerId(ownerId);
        item.setOwnerName(WfUtils.getUsersName(Arrays.asList(ownerId)));
        return item;
    }

    /** The user's last reply of the given type on the task (wf_hicomment message), or null. */
    public static String getCoordinateMsg(String taskId, String userId, String type) {
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
            return null;
        }
        // Sorted by time descending and limited to one row, so only the newest reply is read.
        List<DynamicObject> comments = QueryServiceHelper.query("wf_hicomment", "message", new QFilter[] {
                new QFilter("taskid", "=", Long.valueOf(taskId)), new QFilter("userid", "=", Long.valueOf(userId)),
                new QFilter("type", "=", type)}, "time desc", 1);
        // Null when the user left no such reply; otherwise the stored message, which may itself be
        // null.
        return comments.isEmpty() ? null : comments.get(0).getString("message");
    }

    /** The attachments (wf_hiattachment: urlid, name) the user added to coordinate replies on the task. */
    public static DynamicObject[] getCoordinateAttachmentDynamicObjects(String taskId, String userId) {
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
            return new DynamicObject[0];
        }
        // The type is fixed to "coordinate", and every matching row is returned, not only those of
        // the latest reply.
        return QueryServiceHelper.query("wf_hiattachment", "urlid,name", new QFilter[] {
                new QFilter("taskid", "=", Long.valueOf(taskId)), new QFilter("userid", "=", Long.valueOf(userId)),
                new QFilter("type", "=", "coordinate")}).toArray(new DynamicObject[0]);
    }

    /** Ids of the attachments the user added to coordinate replies on the task; null if none. */
    public static Object[] getCoordinateAttachments(String taskId, String userId) {
        DynamicObject[] rows = getCoordinateAttachmentDynamicObjects(taskId, userId);
        // Returns null rather than an empty array when there are none, so callers must check for
        // null.
        if (rows.length == 0) {
            return null;
        }
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // urlid values are passed on as stored, without conversion.
            ids[i] = rows[i].get("urlid");
        }
        return ids;
    }
}
