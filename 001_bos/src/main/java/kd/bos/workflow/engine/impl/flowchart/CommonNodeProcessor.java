/*
 * The four views combine two selections, currentRound and latestPerApprover, and all end in
 * complete, which fills in approver data from the shared parameters. Subclasses change every view
 * at once by overriding complete. filter stands apart: callers pass the records accepted so far,
 * and it reports whether a new one repeats one of them.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;

/**
 * The approval records of an ordinary node: each record gets its approver's avatar and open id and
 * shows a transfer when its task was transferred; a round is the records of one task group (the
 * newest record's group is the current round); a row read twice is left out.
 */
public class CommonNodeProcessor implements IApprovalRecordsProcessor {

    /**
     * Supplies the user map and the latest-transfer map that complete reads.
     */
    protected final SharedParameters parameters;

    public CommonNodeProcessor(SharedParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> records) {
        // The round is narrowed first, and then each approver's newest record is taken within it.
        return latestPerApprover(currentRound(records));
    }

    @Override
    public List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> records) {
        return latestPerApprover(records);
    }

    @Override
    public List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> records) {
        return complete(records);
    }

    @Override
    public List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> records) {
        return complete(currentRound(records));
    }

    @Override
    public boolean filter(List<IApprovalRecordItem> accepted, IApprovalRecordItem record) {
        // A linear scan, so each call costs time in proportion to the accepted records. A match
        // needs all four fields equal, and two nulls count as equal.
        for (IApprovalRecordItem item : accepted) {
            if (Objects.equals(item.getTaskId(), record.getTaskId()) && Objects.equals(item.getUserId(), record.getUserId())
                    && Objects.equals(item.getTime(), record.getTime())
                    && Objects.equals(item.getCommentId(), record.getCommentId())) {
                return true;
            }
        }
        return false;
    }

    /** The records of the newest record's task group. */
    protected List<IApprovalRecordItem> currentRound(List<IApprovalRecordItem> records) {
        IApprovalRecordItem newest = null;
        for (IApprovalRecordItem record : records) {
            // Strictly greater, so among equal times the first record met stays newest. An empty
            // list leaves newest null and gives an empty round.
            if (newest == null || compareTime(record, newest) > 0) {
                newest = record;
            }
        }
        List<IApprovalRecordItem> round = new ArrayList<>();
        for (IApprovalRecordItem record : records) {
            // A null group id matches other null group ids when the newest record's group is null.
            if (newest != null && Objects.equals(record.getGroupId(), newest.getGroupId())) {
                round.add(record);
            }
        }
        return round;
    }

    /** The newest record of each approver, in the order the approvers first appear. */
    protected List<ApprovalHistoryRecord> latestPerApprover(List<IApprovalRecordItem> records) {
        Map<Long, IApprovalRecordItem> latest = new LinkedHashMap<>();
        for (IApprovalRecordItem record : records) {
            IApprovalRecordItem known = latest.get(record.getUserId());
            // Equal times keep the earlier record, and null user ids share one key. For example, A
            // at 10:00, B at 10:05 and A at 10:10 give [A at 10:10, B at 10:05], with A first
            // because it appeared first.
            if (known == null || compareTime(record, known) > 0) {
                latest.put(record.getUserId(), record);
            }
        }
        return complete(new ArrayList<>(latest.values()));
    }

    protected List<ApprovalHistoryRecord> complete(List<IApprovalRecordItem> records) {
        List<ApprovalHistoryRecord> result = new ArrayList<>(records.size());
        for (IApprovalRecordItem item : records) {
            // Items that are not ApprovalHistoryRecord are dropped. The kept records are changed
            // in place, not copied.
            if (!(item instanceof ApprovalHistoryRecord)) {
                continue;
            }
            ApprovalHistoryRecord record = (ApprovalHistoryRecord) item;
            ApproverInfo approver = parameters.getUserMap().get(record.getUserId());
            // A user missing from the map leaves the avatar and open id as they were.
            if (approver != null) {
                record.setAvatar(approver.getAvatar());
                record.setOpenId(approver.getOpenId());
            }
            // The transfer is shown only when the task id is a key of the latest-transfer map; a
            // null task id never shows it.
            if (record.getTaskId() != null && parameters.getLatestTransferLogMap().containsKey(record.getTaskId())) {
                record.setShowTransferRecord(true);
            }
            result.add(record);
        }
        return result;
    }

    /** Record times are "yyyy-MM-dd HH:mm:ss" texts, which compare in time order. */
    private int compareTime(IApprovalRecordItem a, IApprovalRecordItem b) {
        // A null time counts as the empty string, which sorts before any real time.
        String ta = a.getTime() == null ? "" : a.getTime();
        String tb = b.getTime() == null ? "" : b.getTime();
        return ta.compareTo(tb);
    }
}
