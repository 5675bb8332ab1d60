/*
 * Declares only the four view constants, with no fields or methods.
 */
package kd.bos.workflow.engine.impl.flowchart;

/** Which approval records of a node are asked for: of the current round or all rounds, the latest per approver or all. */
public enum ApprovalRecordsStatus {
    CURRENT,
    LATEST,
    HISTORY,
    CURRENTHISTORY
}
