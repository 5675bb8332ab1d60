/*
 * Overrides only complete. Every view of CommonNodeProcessor ends in complete, so all four views
 * return a new empty list, while filter still drops duplicate rows as the base does.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;

/**
 * The approval records of a call activity: the node itself has none (its approvals are those of
 * the called process, shown with that process), so every view is empty.
 */
public class CallActivityNodeProcessor extends CommonNodeProcessor {

    public CallActivityNodeProcessor(SharedParameters parameters) {
        super(parameters);
    }

    @Override
    protected List<ApprovalHistoryRecord> complete(List<IApprovalRecordItem> records) {
        return new ArrayList<>();
    }
}
