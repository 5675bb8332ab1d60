/*
 * Walks the historic activity records of one process instance backwards. It first seeds a queue
 * with the unfinished records that are not flows, or, when there are none, with the records whose
 * type starts with "End". For each record taken from the queue, it looks up the records that
 * target it and queues their sources. A set of visited ids keeps a record reached by several flows
 * from appearing more than once, and the result lists records in the order they were reached from
 * the seeds.
 */
package kd.bos.workflow.engine.impl.cmd.procinst;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;

/**
 * The node instances of the process instance's current run: from the unfinished node instances
 * (or, for an ended instance, its end events) back along the taken sequence flows to the start.
 * Node instances left behind by a reject or a loop are not on this path.
 */
public class CalculateProcInstCycleCmd implements Command<List<HistoricActivityInstanceEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unfinished flow records are left out of the seeds; the comparison ignores case.
     */
    private static final String SEQUENCEFLOW = "SequenceFlow";

    private Long processInstanceId;

    public CalculateProcInstCycleCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
        HistoricActivityInstanceEntityManager manager = commandContext.getHistoricActivityInstanceEntityManager();
        Deque<HistoricActivityInstanceEntity> pending = new ArrayDeque<>();
        for (HistoricActivityInstanceEntity act : manager
                .findUnfinishedHistoricActivityInstancesByProcessInstanceId(processInstanceId)) {
            if (!SEQUENCEFLOW.equalsIgnoreCase(act.getActivityType())) {
                pending.add(act);
            }
        }
        // An ended instance has no unfinished records, so the walk starts from its end events
        // instead; with neither kind, the result is empty.
        if (pending.isEmpty()) {
            for (HistoricActivityInstanceEntity act : manager.findByProcessInstanceId(processInstanceId)) {
                // startsWith is case-sensitive, unlike the flow check above, and a record with a
                // null type is skipped.
                if (act.getActivityType() != null && act.getActivityType().startsWith("End")) {
                    pending.add(act);
                }
            }
        }
        List<HistoricActivityInstanceEntity> cycle = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        while (!pending.isEmpty()) {
            HistoricActivityInstanceEntity act = pending.poll();
            // A null entry (one that came from findById) is skipped. visited.add returns false for
            // an id already taken, and that stops the walk from going round a loop without end.
            if (act == null || !visited.add(act.getId())) {
                continue;
            }
            cycle.add(act);
            // For example, end E entered by a flow from task T, which is entered by a flow from
            // start S, gives [E, T, S]; the flow records themselves are never added.
            for (HistoricActivityInstanceEntity flow : manager.findByTargetId(processInstanceId, act.getId())) {
                if (flow.getSourceElementId() != null) {
                    pending.add(manager.findById(flow.getSourceElementId()));
                }
            }
        }
        return cycle;
    }
}
