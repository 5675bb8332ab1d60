/*
 * Collects the distinct bill-level executions that share one process instance's business trace
 * number. It loads the execution for the given id and queries all active, non-scope BizFlow
 * executions carrying that trace number. Each match is mapped through
 * BizFlowUtil.findBillExecution, and each non-null result is kept once.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class GetBillExecutionInBizFlowCmd implements Command<List<ExecutionEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long processInstanceId;

    public GetBillExecutionInBizFlowCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<ExecutionEntity> execute(CommandContext commandContext) {

        ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(processInstanceId);

        // The id must resolve to an execution, since its trace number is what the query filters
        // on.
        QFilter q1 = new QFilter("biztraceno", "=", executionEntity.getBizTraceNo());
        QFilter q2 = new QFilter("active", "=", '1');
        QFilter q3 = new QFilter("scope", "!=", '1');
        QFilter q4 = new QFilter("processtype", "=", ModelType.BizFlow.name());
        List<ExecutionEntity> execs = commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter[]{q1, q2, q3, q4});
        // A null query result and an empty one both yield an empty list, never null.
        List<ExecutionEntity> ret = new ArrayList<>(execs == null ? 0 : execs.size());
        if(execs == null || execs.isEmpty()){
            return ret;
        }
        for(ExecutionEntity exec : execs){
            ExecutionEntity tmp = BizFlowUtil.findBillExecution(exec);
            // Duplicates are dropped with contains, so executions that resolve to the same bill
            // execution add it once, in first-seen order.
            if(tmp != null && !ret.contains(tmp))
                ret.add(tmp);
        }
        return ret;
    }

}
