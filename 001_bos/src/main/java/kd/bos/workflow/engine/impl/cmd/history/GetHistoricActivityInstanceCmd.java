package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/** The history of the activities a process instance went through. */
public class GetHistoricActivityInstanceCmd implements Command<List<HistoricActivityInstanceEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long processInstanceId;

    public GetHistoricActivityInstanceCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
        return commandContext.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(processInstanceId);
    }
}
