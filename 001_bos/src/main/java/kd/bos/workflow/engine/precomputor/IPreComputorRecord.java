package kd.bos.workflow.engine.precomputor;

import java.util.List;

/** The result of a pre-computation: the nodes a process instance (or a bill) will pass, in order. */
public interface IPreComputorRecord {

    List<IPreComputorRecordItem> getPcrData();
}
