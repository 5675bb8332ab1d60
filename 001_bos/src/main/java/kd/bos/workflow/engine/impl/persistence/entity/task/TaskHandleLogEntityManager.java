/*
 * Declares store access for task handle logs. It adds a lookup by task and type to the shared
 * operations. Its default method builds on the shared query to find, for each task, the latest
 * transfer made by a given user.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.List;

public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {

    /**
     * For each task id (mapped to the user of its record), the latest "transfer" log of the task
     * in which that user handed the task on; keyed by the task id as text. Tasks without such a
     * log are left out.
     */
    default Map<String, TaskHandleLogEntity> getTasksLatestTransferLogs(Map<Long, Long> taskUserIds) {
        Map<String, TaskHandleLogEntity> latestLogs = new HashMap<>();
        // A null or empty map ends here with an empty, modifiable map and no query.
        if (taskUserIds == null || taskUserIds.isEmpty()) {
            return latestLogs;
        }
        QFilter[] filters = {new QFilter("type", "=", "transfer"),
                new QFilter("taskid", "in", new ArrayList<>(taskUserIds.keySet()))};
        // Rows come newest first, so the first matching log met for a task is its latest. Example:
        // the map is 101→7 and 102→8, and the rows are (101, owner 9), (101, owner 7, newer),
        // (101, owner 7, older), (102, owner 5). The result is only "101" mapped to the newer
        // owner-7 log.
        for (TaskHandleLogEntity log : findByQueryFilters(filters, "id,type,taskid,ownerid,createdate", "createdate desc")) {
            String taskId = String.valueOf(log.getTaskId());
            Long userId = taskUserIds.get(log.getTaskId());
            if (!latestLogs.containsKey(taskId) && userId != null && userId.equals(log.getOwnerId())) {
                latestLogs.put(taskId, log);
            }
        }
        return latestLogs;
    }

    List<TaskHandleLogEntity> findEntitiesByTaskIdAndType(Long taskId, String type);

}
