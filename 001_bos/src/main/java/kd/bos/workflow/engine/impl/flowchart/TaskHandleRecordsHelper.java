/*
 * Loads one task's handle-log rows through BusinessDataServiceHelper and wraps each row as a
 * TaskHandleLogEntityImpl. The task id is fixed per instance, and every query filters on it.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;

/** The handle records (wf_taskhandlelog) of one task. */
public class TaskHandleRecordsHelper {

    private static final String FIELDS = "id,type,taskid,processinstanceid,activityid,activityname,ownerid,owner,"
            + "ownerformat,assigneeid,assignee,assigneeformat,note,opinion,createdate";

    private final Long taskId;

    public TaskHandleRecordsHelper(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * The coordination hand-overs of the task that the user gave or received (a coordinator passing
     * the coordination on is logged as a transfer), newest first.
     */
    public List<TaskHandleLogEntity> getUserCoordinateTransferRecord(Long userId) {
        // The filter reads as taskid AND type transfer AND (ownerid OR assigneeid equals the
        // user), because the or is built inside the last and and so only widens the user match.
        // For example, user 5 gets both the transfers 5 gave and those 5 received.
        QFilter filter = new QFilter("taskid", "=", taskId).and(new QFilter("type", "=", "transfer"))
                .and(new QFilter("ownerid", "=", userId).or(new QFilter("assigneeid", "=", userId)));
        List<TaskHandleLogEntity> records = new ArrayList<>();
        // When no row matches, the result is an empty list, never null.
        for (DynamicObject row : BusinessDataServiceHelper.load("wf_taskhandlelog", FIELDS, new QFilter[] {filter},
                "createdate desc")) {
            records.add(new TaskHandleLogEntityImpl(row));
        }
        return records;
    }
}
