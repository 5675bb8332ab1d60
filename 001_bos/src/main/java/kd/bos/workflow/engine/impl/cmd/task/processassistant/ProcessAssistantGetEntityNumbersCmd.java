package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The bill types (entity name, entity number, bill type, business key) of one list of the mobile
 * home page: the user's to-do tasks, handled tasks, or own ended processes.
 */
public class ProcessAssistantGetEntityNumbersCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TODO = "todo";
    public static final String DONE = "done";
    public static final String MYDONE = "myDone";

    private Long userId;
    private String type;

    public ProcessAssistantGetEntityNumbersCmd(Long userId, String type) {
        this.userId = userId;
        this.type = type;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // Calling equals on the constant keeps a null type from throwing here; null falls through
        // to the exception instead.
        if (TODO.equals(type)) {
            return commandContext.getTaskEntityManager().getEntityByUser(userId);
        }
        if (DONE.equals(type)) {
            return commandContext.getHistoricTaskInstanceEntityManager().getEntityByUser(userId);
        }
        if (MYDONE.equals(type)) {
            return commandContext.getHistoricProcessInstanceEntityManager().getEntityByUser(userId);
        }
        // Any other value, null included, is rejected.
        throw new IllegalArgumentException("type: " + type);
    }
}
