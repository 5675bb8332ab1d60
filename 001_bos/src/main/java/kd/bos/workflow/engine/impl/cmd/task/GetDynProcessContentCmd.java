/*
 * Collects the dynamic resources recorded at a running task's node. The task gives the process
 * instance and the node key. The dynamic resource manager returns every resource of that node, and
 * those whose type matches dynResourceType are returned as IDynamicResourceItem. A null type
 * returns them all, and an unknown task returns an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * The dynamic changes of one type (add sign after, free flow, ...) made at the node of a task.
 */
public class GetDynProcessContentCmd implements Command<List<IDynamicResourceItem>>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private String dynResourceType;

    public GetDynProcessContentCmd(Long taskId, String dynResourceType) {
        this.taskId = taskId;
        this.dynResourceType = dynResourceType;
    }

    @Override
    public List<IDynamicResourceItem> execute(CommandContext commandContext) {
        List<IDynamicResourceItem> items = new ArrayList<>();
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            return items;
        }
        // The lookup is by process instance and node key, so it returns resources from any task at
        // the same node, not just this task.
        List<DynamicResourceEntity> resources = commandContext.getDynamicResourceEntityManager()
                .findByActivityId(task.getProcessInstanceId(), task.getTaskDefinitionKey());
        if (resources != null) {
            for (DynamicResourceEntity resource : resources) {
                // The type match is exact equality, and a resource with a null type is kept only
                // when no type is asked for.
                if (dynResourceType == null || dynResourceType.equals(resource.getType())) {
                    items.add(resource);
                }
            }
        }
        return items;
    }
}
