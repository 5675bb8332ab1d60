/*
 * Asks the execution manager for a running instance of the business key and returns it when found.
 * Otherwise it queries wf_hiprocinst for that key with superprocessinstanceid 0, newest createdate
 * first, limited to one row, and returns its id.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The process instance of the business object: the running one, else the latest top-level one
 * (super instance 0, not a process its call activity called) in the history (null when the object
 * never went through a process).
 */
public class GetProcInstIdByBusinessKeyCMD implements Command<Long> {

    private final String businessKey;

    public GetProcInstIdByBusinessKeyCMD(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        Long running = commandContext.getExecutionEntityManager().inProcess(businessKey);
        if (running != null) {
            return running;
        }
        // Ordering by createdate desc with a limit of 1 picks the most recently created top-level
        // instance when the object went through several.
        DynamicObjectCollection rows = QueryServiceHelper.query("wf_hiprocinst", "id",
                new QFilter[] {new QFilter("businesskey", "=", businessKey), new QFilter("superprocessinstanceid", "=", 0L)}, "createdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }
}
