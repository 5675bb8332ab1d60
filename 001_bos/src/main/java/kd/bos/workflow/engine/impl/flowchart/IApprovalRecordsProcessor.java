package kd.bos.workflow.engine.impl.flowchart;

import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;

/** Picks and completes the approval records of one kind of node for the view asked for. */
public interface IApprovalRecordsProcessor {

    /** The latest record of each approver in the current round. */
    List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> records);

    /** The latest record of each approver. */
    List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> records);

    /** All records. */
    List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> records);

    /** All records of the current round. */
    List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> records);

    /** Whether the record read is left out, given the records accepted so far. */
    boolean filter(List<IApprovalRecordItem> accepted, IApprovalRecordItem record);
}
