/*
 * Declares how a pre-computation result hands out its per-node items as one list.
 */
package kd.bos.workflow.engine.precomputor;

import java.util.List;

/**
 * The result of a pre-computation of a process: one item for each node the process is expected to
 * pass.
 */
public interface IPreComputorRecord {

    List<IPreComputorRecordItem> getPcrData();
}
