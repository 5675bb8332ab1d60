/*
 * Rebuilds a user's task-center counts from the workflow tables. Each data type runs its own
 * queries and tallies rows into an insertion-ordered map. The map is keyed by bill type, or by
 * folder id, message type or a fixed key. One QuantitySummaryInfo per key is then appended to the
 * caller's list. The all-types entry loops over DATATYPES. The per-type entry also accepts
 * "userAvatarBadge", which expands to the to-handle and message counts. Nothing is written back.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.model.QuantitySummaryInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Counts a user's task-center numbers again from the business data (tasks, participants,
 * instances, handle logs, folders, messages), one entry per data type and bill type.
 */
public class MessageQuantitySummaryCorrectUtils {

    /**
     * This order is the order in which the all-types call appends entries; "userAvatarBadge" is
     * not listed, so that call adds no badge pass of its own.
     */
    private static final String[] DATATYPES = {"tohandle", "handled", "toapply", "applyed", "delegate", "transfer",
        "custom", "msg"};

    private MessageQuantitySummaryCorrectUtils() {
    }

    /**
     * Appends to the given list and never clears it, so calling this twice with one list adds
     * every entry twice.
     */
    public static void getMessageQuantitySummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos) {
        for (String dataType : DATATYPES) {
            getMessageQuantitySummary(userId, dataType, quantitySummaryInfos);
        }
    }

    /** The user's counts of one data type; the avatar badge takes the to-handle and message counts. */
    public static void getMessageQuantitySummary(Long userId, String dataType,
            List<QuantitySummaryInfo> quantitySummaryInfos) {
        // Badge entries come out tagged "tohandle" and "msg", because the recursive calls pass
        // those data types rather than "userAvatarBadge".
        if ("userAvatarBadge".equals(dataType)) {
            getMessageQuantitySummary(userId, "tohandle", quantitySummaryInfos);
            getMessageQuantitySummary(userId, "msg", quantitySummaryInfos);
            return;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        switch (dataType) {
            case "tohandle":
                countToHandle(userId, counts);
                break;
            case "handled":
                for (DynamicObject task : QueryServiceHelper.query("wf_hitaskinst", "billtype,executiontype,endtime",
                        new QFilter[] {new QFilter("assigneeid", "=", userId)})) {
                    String executionType = task.getString("executiontype");
                    // Only finished history tasks that were not closed by byAuto or byExpireAuto
                    // count. For example, three rows for bill A with endtime set, one of them
                    // byAuto, give A:2.
                    if (task.get("endtime") != null && !"byAuto".equals(executionType)
                            && !"byExpireAuto".equals(executionType)) {
                        add(counts, task.getString("billtype"));
                    }
                }
                break;
            case "toapply":
                for (DynamicObject execution : QueryServiceHelper.query("wf_execution", "id,billtype,isscope,parentid",
                        new QFilter[] {new QFilter("creatorid", "=", userId)})) {
                    // Only executions flagged isscope whose parentid is 0 count; executions that
                    // have a parent are skipped.
                    if (execution.getBoolean("isscope") && execution.getLong("parentid") == 0L) {
                        add(counts, execution.getString("billtype"));
                    }
                }
                break;
            case "applyed":
                for (DynamicObject procInst : QueryServiceHelper.query("wf_hiprocinst", "billtype,endtime,deletereason",
                        new QFilter[] {new QFilter("creatorid", "=", userId)})) {
                    // Ended history instances count unless their delete reason is "process
                    // instance withdraw", compared ignoring case.
                    if (procInst.get("endtime") != null
                            && !"process instance withdraw".equalsIgnoreCase(procInst.getString("deletereason"))) {
                        add(counts, procInst.getString("billtype"));
                    }
                }
                break;
            case "delegate":
                for (DynamicObject participant : QueryServiceHelper.query("wf_participant", "delegateid",
                        new QFilter[] {new QFilter("ownerid", "=", userId)})) {
                    // One count per participant row that has a delegate set, all under the single
                    // key "delegate" instead of a bill type.
                    if (participant.getLong("delegateid") != 0L) {
                        add(counts, "delegate");
                    }
                }
                break;
            case "transfer":
                countTransfer(userId, counts);
                break;
            case "custom":
                for (DynamicObject relation : QueryServiceHelper.query("wf_ruletaskrelation", "ruleid",
                        new QFilter[] {new QFilter("userid", "=", userId), new QFilter("ruletype", "=", "folder")})) {
                    // One count per folder relation, keyed by the rule id as text: three relations
                    // to rule 1001 give "1001":3.
                    add(counts, String.valueOf(relation.getLong("ruleid")));
                }
                break;
            case "msg":
                countUnreadMessages(userId, counts);
                break;
            // An unknown data type returns before anything is appended, leaving the list as it
            // was.
            default:
                return;
        }
        // A data type with no matching rows adds no entries at all, not a zero count.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            quantitySummaryInfos.add(new QuantitySummaryInfo(userId, dataType, entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Collects task ids into a set, so a user who is a participant twice on one task counts it
     * once. Rows without a positive task id, or with a composite task id, are skipped.
     */
    private static void countToHandle(Long userId, Map<String, Integer> counts) {
        Set<Long> taskIds = new HashSet<>();
        for (DynamicObject participant : QueryServiceHelper.query("wf_participant", "taskid,compositetaskid",
                new QFilter[] {new QFilter("userid", "=", userId)})) {
            if (participant.getLong("taskid") > 0 && participant.getLong("compositetaskid") == 0L) {
                taskIds.add(participant.getLong("taskid"));
            }
        }
        // Returns early so the task query never runs with an empty id list.
        if (taskIds.isEmpty()) {
            return;
        }
        for (DynamicObject task : QueryServiceHelper.query("wf_task", "billtype,isdisplay",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(taskIds))})) {
            if (task.getBoolean("isdisplay")) {
                add(counts, task.getString("billtype"));
            }
        }
    }

    /**
     * Each transfer log by this user counts once, except admin forwards, as long as its task is
     * still found in wf_task.
     */
    private static void countTransfer(Long userId, Map<String, Integer> counts) {
        Set<Long> taskIds = new HashSet<>();
        List<Long> logTaskIds = new ArrayList<>();
        for (DynamicObject handleLog : QueryServiceHelper.query("wf_taskhandlelog", "taskid,isadminforward",
                new QFilter[] {new QFilter("ownerid", "=", userId), new QFilter("type", "=", "transfer")})) {
            if (!handleLog.getBoolean("isadminforward")) {
                logTaskIds.add(handleLog.getLong("taskid"));
            }
        }
        if (logTaskIds.isEmpty()) {
            return;
        }
        // Only transfers of tasks still open are counted.
        for (DynamicObject task : QueryServiceHelper.query("wf_task", "id",
                new QFilter[] {new QFilter("id", "in", logTaskIds)})) {
            taskIds.add(task.getLong("id"));
        }
        // Walks the log list rather than the set, so repeated transfers of one open task each
        // count. For example, logs for tasks 5, 5 and 7, with only task 5 still present, give
        // transfer:2.
        for (Long taskId : logTaskIds) {
            if (taskIds.contains(taskId)) {
                add(counts, "transfer");
            }
        }
    }

    /**
     * Unread receiver rows give the message ids. Each message's type id is then mapped to a type
     * number, and counts are keyed by that number.
     */
    private static void countUnreadMessages(Long userId, Map<String, Integer> counts) {
        List<Long> messageIds = new ArrayList<>();
        for (DynamicObject receiver : QueryServiceHelper.query("wf_msg_receiver", "messageid",
                new QFilter[] {new QFilter("receiverid", "=", userId), new QFilter("readstate", "=", "unread")})) {
            messageIds.add(receiver.getLong("messageid"));
        }
        if (messageIds.isEmpty()) {
            return;
        }
        Map<Long, String> typeNumbers = new HashMap<>();
        // Reads every msg_type row, with no filter, to build the id-to-number map.
        for (DynamicObject type : QueryServiceHelper.query("msg_type", "id,number", null)) {
            typeNumbers.put(type.getLong("id"), type.getString("number"));
        }
        for (DynamicObject message : QueryServiceHelper.query("wf_msg_message", "type",
                new QFilter[] {new QFilter("id", "in", messageIds)})) {
            Long typeId = message.getLong("type");
            String number = typeNumbers.get(typeId);
            // A type id with no matching msg_type row is counted under its id as text.
            add(counts, number != null ? number : String.valueOf(typeId));
        }
    }

    private static void add(Map<String, Integer> counts, String billType) {
        // A null bill type is counted under the empty string; a key that is already present gains
        // one.
        counts.merge(billType == null ? "" : billType, 1, Integer::sum);
    }
}
