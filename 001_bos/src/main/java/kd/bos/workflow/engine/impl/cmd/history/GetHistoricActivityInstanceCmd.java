/*
 * Reads activity history from the historic activity instance manager, choosing the lookup by which
 * constructor built the command: a process instance id, or a business key with an entity number.
 * Only the fields of the chosen constructor are set; the others stay null.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import java.io.Serializable;

/**
 * The activity history of one process instance, or of every process instance of one bill.
 */
public class GetHistoricActivityInstanceCmd implements Command<List<HistoricActivityInstanceEntity>> {

    private Long processInstanceId;

    private String businessKey;

    private String entityNumber;

    public GetHistoricActivityInstanceCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public GetHistoricActivityInstanceCmd(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
        // The process instance id wins when it is set. The two-string constructor leaves it null,
        // so only that path reaches the business key lookup, which gets whatever strings were
        // passed, null included.
        if (processInstanceId != null) {
            return commandContext.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(processInstanceId);
        }
        return commandContext.getHistoricActivityInstanceEntityManager().findByBusinessKeyAndEntityNumber(businessKey,
                entityNumber);
    }

    private static final long serialVersionUID = 1L;

}
